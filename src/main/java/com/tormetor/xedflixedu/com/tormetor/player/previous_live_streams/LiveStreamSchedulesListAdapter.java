/*
 * Feeds a ListView with rows for scheduled streams, one row per LiveStreamSchedule. getView reuses
 * or inflates a row and sets the title and description. It parses scheduledAt, shifts it by
 * TimeUtils.getTimezoneOffset() and shows it with a localized "starts on" string, then loads the
 * thumbnail with Glide. Every row field is set on every call, so recycled rows never keep text
 * from an earlier item.
 */
package com.tormetor.xedflixedu.com.tormetor.player.previous_live_streams;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tormetor.apm.Apm;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStreamSchedule;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStreamSchedules;
import com.tormetor.xedflixedu.com.tormetor.utils.TimeUtils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LiveStreamSchedulesListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater layoutInflater = null;
    private LiveStreamSchedules items;

    public LiveStreamSchedulesListAdapter(Activity a, LiveStreamSchedules items) {
        activity = a;
        layoutInflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the row id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Reuses a row the ListView recycled; only a new row is inflated.
        if (convertView == null)
            vi = layoutInflater.inflate(R.layout.video_player_schedule_list_item, parent, false);

        LiveStreamSchedule liveStream = items.get(position);

        TextView title = (TextView)vi.findViewById(R.id.player_schedule_list_item_title);
        TextView description = (TextView)vi.findViewById(R.id.player_schedule_list_item_description);
        TextView scheduledAt = (TextView)vi.findViewById(R.id.player_schedules_list_item_schedules_at);

        ImageView imageView = (ImageView)vi.findViewById(R.id.player_schedule_list_item_image);

        // A null or empty name shows the literal "Live stream".
        title.setText((liveStream.name != null && liveStream.name.length() > 0) ? liveStream.name : "Live stream");

        if (liveStream.description != null && !liveStream.description.isEmpty()) {
            description.setText(liveStream.description);
        } else {
            // Cleared explicitly because a recycled row may still hold the previous item's
            // description.
            description.setText("");
        }

        try {
            // The pattern requires milliseconds, so a value without the ".SSS" part throws
            // ParseException and ends up in the catch below.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            Date parsedDate = simpleDateFormat.parse(liveStream.scheduledAt);

            Timestamp timestamp = new Timestamp(parsedDate.getTime());

            // The parsed time is read in the device's default zone, then
            // TimeUtils.getTimezoneOffset() milliseconds are added before it is formatted.
            long timestampApplied = timestamp.getTime() + TimeUtils.getTimezoneOffset();
            Date date = new Date(timestampApplied);

            // Output is an abbreviated month, day, 12-hour time and AM/PM marker.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, hh:mm a", Locale.getDefault());

            scheduledAt.setText(activity.getString(R.string.live_stream_starts_on, dateFormat.format(date)));
        } catch (ParseException e) {
            e.printStackTrace();
            Apm.reportException(e);
            // Clears the date so a recycled row does not show another stream's time.
            scheduledAt.setText("");
        }

        // The placeholder shows while loading, when the thumbnail is null (fallback) and when
        // loading fails (error).
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.placeholder)
                .fallback(R.drawable.placeholder)
                .error(R.drawable.placeholder);

        // Glide.with(activity) ties the load to the activity's lifecycle, and into() replaces any
        // load still pending on this reused ImageView.
        Glide.with(activity)
                .load(liveStream.thumbnail)
                .apply(requestOptions)
                .into(imageView);

        return vi;
    }
}
