/*
 * Feeds a ListView with rows for completed live streams from a PreviousLiveStreams list. getView
 * reuses or inflates a row and fills the resource name, title and description. It then makes two
 * Glide loads, one for the round resource cover and one for the thumbnail, and both share one set
 * of placeholder options. Every view is written on each call, so recycled rows cannot show stale
 * data.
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
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.live_stream.PreviousLiveStream;
import com.tormetor.xedflixedu.com.tormetor.live_stream.PreviousLiveStreams;

import de.hdodenhof.circleimageview.CircleImageView;

public class PreviousStreamsListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater layoutInflater = null;
    private PreviousLiveStreams items;

    public PreviousStreamsListAdapter(Activity a, PreviousLiveStreams items) {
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
        // Position serves as the id, so ids shift if items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused; a new one is inflated only when the ListView has none to give.
        if (convertView == null)
            vi = layoutInflater.inflate(R.layout.video_player_previous_streams_list_item, parent, false);

        PreviousLiveStream stream = items.get(position);

        TextView resourceName = (TextView)vi.findViewById(R.id.player_previous_live_stream_list_item_resource_name);
        TextView title = (TextView)vi.findViewById(R.id.player_previous_live_stream_list_item_title);
        TextView description = (TextView)vi.findViewById(R.id.player_previous_live_stream_list_item_description);

        ImageView imageView = (ImageView)vi.findViewById(R.id.player_previous_live_stream_list_item_image);
        CircleImageView resourceCover = (CircleImageView)vi.findViewById(R.id.player_previous_live_stream_list_item_resource_cover);

        resourceName.setText(stream.resourceName);

        // A null or empty name falls back to the literal "Live stream".
        title.setText((stream.name != null && stream.name.length() > 0) ? stream.name : "Live stream");

        if (stream.description != null && stream.description.length() > 0) {
            description.setText(stream.description);
        } else {
            // Written even when empty so a recycled row loses the prior description.
            description.setText("");
        }

        // The same options object serves both image loads: placeholder while loading, error on
        // failure and fallback for a null model.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .fallback(R.drawable.placeholder);

        // resourceCover may be null, in which case Glide shows the fallback drawable instead of
        // making a request.
        Glide.with(activity)
                .load(stream.resourceCover)
                .apply(requestOptions)
                .into(resourceCover);

        // Each into() call cancels any load still pending on that reused view, so a slow earlier
        // image cannot overwrite this row's image.
        Glide.with(activity)
                .load(stream.thumbnail)
                .apply(requestOptions)
                .into(imageView);

        return vi;
    }
}
