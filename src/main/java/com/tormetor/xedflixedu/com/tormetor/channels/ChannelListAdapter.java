/*
 * Shows a ChannelList in a RecyclerView, one inflated channel_list_item row per channel, with its
 * title and its cover image loaded through Glide. Unlike CarouselAdapter, it leaves the row and
 * image size to the layout. Row clicks go to an optional ItemClickListener as an adapter position,
 * which the caller uses to index the same ChannelList.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tormetor.xedflixedu.R;

public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ViewHolder> {
    /**
     * Indexed by adapter position through get and size; the adapter reads it live and never copies
     * it.
     */
    private ChannelList channelList;
    private LayoutInflater layoutInflater;
    private ItemClickListener clickListener;
    private static final String TAG = "ChannelListAdapter";
    private Context context;


    public ChannelListAdapter(Context context, ChannelList channelList) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.channelList = channelList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.channel_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The same placeholder is used while loading, on a failed load, and when the cover URL is
        // null.
        final RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .fallback(R.drawable.placeholder);
        final Channel channel = channelList.get(position);
        holder.titleView.setText(channel.getTitle());
        // The cover URL, not the hero URL, goes into the view with the hero_image id. A recycled
        // holder's earlier request for that view is replaced.
        Glide.with(this.context).load(channel.getCover()).apply(options).into(holder.heroImageView);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView heroImageView;
        TextView titleView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.heroImageView = itemView.findViewById(R.id.hero_image);
            this.titleView = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        /**
         * Clicks during removal or a pending layout report NO_POSITION and are dropped rather than
         * sent to the listener.
         */
        public void onClick(View view) {
            final int adapterPosition = getAdapterPosition();
            if (clickListener == null || adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            clickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * The listener can be replaced at any time; while it is null, clicks do nothing.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    @Override
    public int getItemCount() {
        // The size is read live from channelList, so changes to the list need the adapter's notify
        // calls to show up.
        return this.channelList.size();
    }
}
