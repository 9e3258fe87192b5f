/*
 * RecyclerView adapter that binds each Trivia of a TriviaList to a row showing its name, formatted
 * reward and start time, plus a join section for live trivia. It keeps the list it was given and
 * reads it on every bind and count, so that list must not change without the adapter being
 * notified. Row clicks go from each view holder to the single listener set through
 * setOnItemClickListener, along with the adapter position.
 */
package com.tormetor.xedflixedu.com.tormetor.trivia;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TriviaListAdapter extends RecyclerView.Adapter<TriviaListAdapter.TriviaViewHolder> {
    private ItemClickListener clickListener;
    private Context context;
    private LayoutInflater layoutInflater;
    private TriviaList triviaList;

    private static final String TAG = "TriviaListAdapter";

    public TriviaListAdapter(TriviaList triviaList, Context context) {
        this.triviaList = triviaList;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Caches the row's child views once per inflated row, so binding does no lookups. The holder
     * itself acts as the row's click listener.
     */
    public class TriviaViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView name;
        TextView reward;
        TextView startsAt;
        LinearLayout joinWrapper;

        public TriviaViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.title);
            reward = itemView.findViewById(R.id.reward);
            startsAt = itemView.findViewById(R.id.starts_at);
            joinWrapper = itemView.findViewById(R.id.join_wrapper);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            if (clickListener != null) {
                // NO_POSITION is returned while the row is being removed or the layout is
                // pending. Clicks in that state are ignored.
                if (pos != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(view, getAdapterPosition());
                }
            }
        }
    }

    @NonNull
    @Override
    public TriviaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. parent still
        // supplies the layout params.
        View view = layoutInflater.inflate(R.layout.trivia_list_item, parent, false);
        return new TriviaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TriviaViewHolder holder, int position) {
        Trivia trivia = triviaList.get(position);
        holder.name.setText(trivia.getName());
        // The reward text comes from the trivia_reward string resource, with the reward as its
        // format argument.
        holder.reward.setText(context.getString(R.string.trivia_reward, trivia.getReward()));

        // Shift the start time (seconds) by the timezone offset, then convert to milliseconds
        long startsAtEpoch = Long.valueOf(trivia.getChannel().getStartsAt());
        // With starts_at "1600000000" and an offset of 7200000, this gives (1600000000 - 7200) *
        // 1000 = 1599992800000 ms. The default "-1" yields a time before the epoch. Text that is
        // not a number makes Long.valueOf throw NumberFormatException.
        startsAtEpoch = (startsAtEpoch - (TimeUtils.getTimezoneOffset() / 1000)) * 1000;

        Log.d(TAG, String.valueOf(startsAtEpoch));

        Date startsAtDate = new Date(startsAtEpoch);
        // Formats in the device's default locale and time zone as the month, the day and a 12-hour
        // time with an AM/PM marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, hh:mm a", Locale.getDefault());
        holder.startsAt.setText(dateFormat.format(startsAtDate));

        // The join section is shown only for live trivia, and hidden on a reused row otherwise.
        if (trivia.isLive()) {
            holder.joinWrapper.setVisibility(View.VISIBLE);
        } else {
            holder.joinWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return triviaList.size();
    }
    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        clickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
