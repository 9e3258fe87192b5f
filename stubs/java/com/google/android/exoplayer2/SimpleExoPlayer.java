// Stand-in for ExoPlayer 2.8's SimpleExoPlayer: keeps the real player state (playback state,
// play-when-ready, window, position, repeat mode, listeners) but decodes nothing and opens no
// network connection. Listeners are told on the main thread through a Handler on the main Looper.
// prepare(source) resets to window 0 at position 0 (as 2.8's prepare(source) does, dropping an
// earlier seek; prepare(source, false, false) keeps the window and position of an earlier seek)
// and goes BUFFERING; then, posted: onTimelineChanged, onLoadingChanged(true),
// onTracksChanged (a new item began) and READY (ENDED for an empty source). The position runs on
// SystemClock while READY and playing. Stand-in only: getMediaSource() returns the prepared source,
// and playToEndOfWindow() acts as if the current item played to its end: the next window starts
// (wrapping to 0 with REPEAT_MODE_ALL, ENDED after the last with REPEAT_MODE_OFF) with
// onPositionDiscontinuity(PERIOD_TRANSITION) and onTracksChanged. release(): IDLE, no more callbacks.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource mediaSource;
    private int windowCount;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private int windowIndex;
    private long positionMs;
    private long positionSetAtMs = SystemClock.elapsedRealtime();
    private boolean released;

    SimpleExoPlayer() {
    }

    private abstract class Event implements Runnable {
        abstract void deliver(Player.EventListener listener);

        @Override
        public void run() {
            for (Player.EventListener listener : listeners) {
                if (!released) {
                    deliver(listener);
                }
            }
        }
    }

    private void post(Runnable event) {
        if (!released) {
            handler.post(event);
        }
    }

    private void setPlaybackState(int state) {
        syncPosition();
        playbackState = state;
        final boolean ready = playWhenReady;
        final int newState = state;
        post(new Event() {
            void deliver(Player.EventListener listener) {
                listener.onPlayerStateChanged(ready, newState);
            }
        });
    }

    private void syncPosition() {
        positionMs = getCurrentPosition();
        positionSetAtMs = SystemClock.elapsedRealtime();
    }

    private void startWindow(int index, long position, final int discontinuityReason) {
        windowIndex = index;
        positionMs = position;
        positionSetAtMs = SystemClock.elapsedRealtime();
        if (discontinuityReason >= 0) {
            post(new Event() {
                void deliver(Player.EventListener listener) {
                    listener.onPositionDiscontinuity(discontinuityReason);
                }
            });
        }
    }

    private void postTracksChanged() {
        post(new Event() {
            void deliver(Player.EventListener listener) {
                // Each track report here carries TrackGroupArray.EMPTY and an empty
                // TrackSelectionArray, unlike ExoPlayer, which passes the track groups and
                // selections it found in the media.
                listener.onTracksChanged(TrackGroupArray.EMPTY, new TrackSelectionArray());
            }
        });
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void prepare(final MediaSource source) {
        prepare(source, true, true);
    }

    public void prepare(final MediaSource source, boolean resetPosition, boolean resetState) {
        mediaSource = source;
        windowCount = source instanceof ConcatenatingMediaSource
                ? ((ConcatenatingMediaSource) source).getSize() : 1;
        startWindow(resetPosition ? 0 : windowIndex, resetPosition ? 0 : positionMs, -1);
        setPlaybackState(STATE_BUFFERING);
        post(new Runnable() {
            @Override
            public void run() {
                if (released || mediaSource != source) {
                    return;
                }
                syncPosition();
                playbackState = windowCount == 0 ? STATE_ENDED : STATE_READY;
                Timeline timeline = new Timeline(windowCount);
                for (Player.EventListener listener : listeners) {
                    if (released) {
                        return;
                    }
                    listener.onTimelineChanged(timeline, null, TIMELINE_CHANGE_REASON_PREPARED);
                    // In this stub, loading is reported as started but never as finished, while
                    // ExoPlayer calls onLoadingChanged(false) once it stops loading.
                    listener.onLoadingChanged(true);
                    if (windowCount > 0) {
                        listener.onTracksChanged(TrackGroupArray.EMPTY, new TrackSelectionArray());
                    }
                    listener.onPlayerStateChanged(playWhenReady, playbackState);
                }
            }
        });
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public void playToEndOfWindow() {
        if (playbackState != STATE_READY) {
            return;
        }
        int next = repeatMode == REPEAT_MODE_ONE ? windowIndex : windowIndex + 1;
        if (next >= windowCount) {
            if (repeatMode == REPEAT_MODE_OFF) {
                setPlaybackState(STATE_ENDED);
                return;
            }
            next = 0;
        }
        startWindow(next, 0, DISCONTINUITY_REASON_PERIOD_TRANSITION);
        postTracksChanged();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            syncPosition();
            this.playWhenReady = playWhenReady;
            // Told with the state at delivery, so a READY that prepare posted earlier is not undone.
            post(new Event() {
                void deliver(Player.EventListener listener) {
                    listener.onPlayerStateChanged(getPlayWhenReady(), getPlaybackState());
                }
            });
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void setRepeatMode(final int repeatMode) {
        if (this.repeatMode != repeatMode) {
            this.repeatMode = repeatMode;
            post(new Event() {
                void deliver(Player.EventListener listener) {
                    listener.onRepeatModeChanged(repeatMode);
                }
            });
        }
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    @Override
    public void seekTo(int windowIndex, long positionMs) {
        if (windowCount > 0 && (windowIndex < 0 || windowIndex >= windowCount)) {
            // This stub throws a plain IllegalStateException, while ExoPlayer throws
            // IllegalSeekPositionException, a subclass of it, so a catch of IllegalStateException
            // behaves the same with both.
            throw new IllegalStateException("Illegal seek to window " + windowIndex);
        }
        boolean newWindow = windowIndex != this.windowIndex;
        startWindow(windowIndex, positionMs, DISCONTINUITY_REASON_SEEK);
        if (playbackState != STATE_IDLE && windowCount > 0) {
            if (newWindow) {
                postTracksChanged();
            }
            if (playbackState == STATE_ENDED) {
                setPlaybackState(STATE_READY);
            }
        }
        post(new Event() {
            void deliver(Player.EventListener listener) {
                listener.onSeekProcessed();
            }
        });
    }

    @Override
    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public long getCurrentPosition() {
        if (playbackState == STATE_READY && playWhenReady) {
            // There is no duration here, so the position grows without bound and no item ends by
            // itself, unlike ExoPlayer, which stops at the end of the media and moves on.
            return positionMs + SystemClock.elapsedRealtime() - positionSetAtMs;
        }
        return positionMs;
    }

    @Override
    public long getContentPosition() {
        return getCurrentPosition();
    }

    public void release() {
        syncPosition();
        playbackState = STATE_IDLE;
        released = true;
        handler.removeCallbacksAndMessages(null);
    }
}
