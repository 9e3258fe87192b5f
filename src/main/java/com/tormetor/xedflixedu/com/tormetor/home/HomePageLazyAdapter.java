/*
 * Supplies home-page rows from a HomePageListItems list to a list widget. Each row is a live
 * stream, a previous live stream, or one of three prompts: register, WhatsApp share and Facebook
 * share. getItemViewType reads the row's HomePageListItemType number, and getView maps it back to
 * the enum, inflates the matching layout and binds it. Prompts get click or share handlers; stream
 * rows get text and Glide image loads. updateList appends to the same list object passed to the
 * constructor, so that list changes over time.
 */
package com.tormetor.xedflixedu.com.tormetor.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStream;
import com.tormetor.xedflixedu.com.tormetor.live_stream.PreviousLiveStream;
import com.tormetor.xedflixedu.com.tormetor.user.RegisterActivity;

import de.hdodenhof.circleimageview.CircleImageView;

public class HomePageLazyAdapter extends BaseAdapter {

    private static final String TAG = "HomePageLazyAdapter";

    private Activity activity;

    private LayoutInflater layoutInflater = null;

    private HomePageListItems items;

    /**
     * Static, so every adapter instance shares it; each constructor rebuilds it with the same
     * placeholder for the loading, error and null-model cases.
     */
    private static RequestOptions requestOptions;

    /**
     * The Activity supplies the inflater, the scope for Glide loads and the context used to start
     * other screens; the list is kept by reference, not copied.
     */
    public HomePageLazyAdapter(Activity a, HomePageListItems homePageListItems) {
        activity = a;
        layoutInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = homePageListItems;
        requestOptions = new RequestOptions()
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .fallback(R.drawable.placeholder);
    }

    /**
     * Appends rather than replaces: with 10 rows shown and 5 passed in, getCount then returns 15.
     * notifyDataSetChanged makes the widget query getCount and getView again.
     */
    public void updateList(HomePageListItems homePageListItems) {
        items.addAll(homePageListItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        HomePageListItem item = items.get(position);
        // Returns the enum's own number (1 to 5), not an index; getView turns it back into the
        // enum through HomePageListItemType.get.
        return item.type.getType();
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new layout is inflated on every call. The incoming view is returned unchanged only
        // when the number maps to no type, because get then returns null and no branch matches.
        HomePageListItemType type = HomePageListItemType.get(getItemViewType(i));
        if (type == HomePageListItemType.LIVE_STREAM
                || type == HomePageListItemType.PREVIOUS_LIVE_STREAM) {
            view = layoutInflater.inflate(R.layout.home_page_list_item, viewGroup, false);
        } else if (type == HomePageListItemType.WHATSAPP_SHARE_NUDGE) {
            view = layoutInflater.inflate(R.layout.whatsapp_share_nudge, viewGroup, false);
        } else if (type == HomePageListItemType.REGISTER_NUDGE) {
            view = layoutInflater.inflate(R.layout.signup_nudge, viewGroup, false);
        } else if (type == HomePageListItemType.FB_SHARE_NUDGE) {
            view = layoutInflater.inflate(R.layout.fb_share_nudge, viewGroup, false);
        }

        HomePageListItem item = items.get(i);

        if (item.type == HomePageListItemType.FB_SHARE_NUDGE) {
            // Gives the Facebook share button link-only content pointing at the app's store page;
            // the tap itself is handled by the SDK button.
            ShareButton shareButton = view.findViewById(R.id.fb_share_button);
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(
                            "https://play.google.com/store/apps/details?id=com.example.sampleapp")
                    )
                    .build();
            shareButton.setShareContent(content);
        }

        if (item.type == HomePageListItemType.REGISTER_NUDGE) {
            Button button = view.findViewById(R.id.register_button);
            // Opens the registration screen on top of the hosting activity.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(
                        activity,
                            RegisterActivity.class
                    );
                    activity.startActivity(intent);
                }
            });
        }

        if (item.type == HomePageListItemType.WHATSAPP_SHARE_NUDGE) {
            Button button = view.findViewById(R.id.share_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Builds a plain-text send intent whose subject is a fixed title and whose
                        // text is a greeting line followed by the store link.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        String shareBodyText = "https://play.google.com/store/apps/details?id=com.example.sampleapp";
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sample Academy");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n" + "Hey, check this app out!" + "\n" + shareBodyText);
                        // Limits the intent to the WhatsApp package. If that app is not installed,
                        // startActivity throws, the catch below absorbs the exception, and the tap
                        // has no visible effect.
                        shareIntent.setPackage("com.whatsapp");
                        activity.startActivity(shareIntent);
                    } catch (Exception e){
                    }
                }
            });
        }

        if (item.type == HomePageListItemType.LIVE_STREAM
        || item.type == HomePageListItemType.PREVIOUS_LIVE_STREAM) {
            TextView name = (TextView) view.findViewById(R.id.live_stream_name);
            TextView resourceName = (TextView) view.findViewById(R.id.live_stream_resource_name);
            TextView viewCount = (TextView) view.findViewById(R.id.live_stream_view_count);
            ImageView thumbnail = (ImageView) view.findViewById(R.id.live_stream_resource_thumbnail);
            CircleImageView resourceCover = (CircleImageView) view.findViewById(R.id.live_stream_resource_cover);
            TextView statusTextView = view.findViewById(R.id.live_stream_list_item_status);
            // Hidden first and shown again only in the live-stream branch, so previous-stream rows
            // never show the status label.
            statusTextView.setVisibility(View.GONE);
            if (item.type == HomePageListItemType.LIVE_STREAM) {
                // item.item must be a LiveStream for this type; any other object throws
                // ClassCastException.
                LiveStream liveStream = (LiveStream) item.item;
                statusTextView.setVisibility(View.VISIBLE);
                Glide
                        .with(this.activity)
                        .load(liveStream.resourceCover)
                        .apply(this.requestOptions)
                        .into(resourceCover);
                Glide
                        .with(this.activity)
                        .load(liveStream.thumbnail)
                        .apply(this.requestOptions)
                        .into(thumbnail);
                // A null or empty name sets the view to GONE, so the row collapses instead of
                // keeping a blank line.
                if (liveStream.name != null && !liveStream.name.isEmpty()) {
                    name.setText(liveStream.name);
                    name.setVisibility(View.VISIBLE);
                } else {
                    name.setVisibility(View.GONE);
                }
                // Formats resourceName into the is_live_now_suffix string resource; previous
                // streams show the bare resourceName instead.
                resourceName.setText(
                    this.activity.getString(
                        R.string.is_live_now_suffix,
                        liveStream.resourceName
                    )
                );
                // Same rule as the name: the count shows only when it is non-null and non-empty.
                if (liveStream.viewCount != null && !liveStream.viewCount.isEmpty()) {
                    viewCount.setText(liveStream.viewCount);
                    viewCount.setVisibility(View.VISIBLE);
                } else {
                    viewCount.setVisibility(View.GONE);
                }
            }

            if (item.type == HomePageListItemType.PREVIOUS_LIVE_STREAM) {
                // item.item must be a PreviousLiveStream for this type, or the cast throws.
                PreviousLiveStream liveStream = (PreviousLiveStream) item.item;
                statusTextView.setVisibility(View.GONE);
                Glide
                        .with(this.activity)
                        .load(liveStream.resourceCover)
                        .apply(this.requestOptions)
                        .into(resourceCover);
                Glide
                        .with(this.activity)
                        .load(liveStream.thumbnail)
                        .apply(this.requestOptions)
                        .into(thumbnail);
                if (liveStream.name != null && !liveStream.name.isEmpty()) {
                    name.setText(liveStream.name);
                    name.setVisibility(View.VISIBLE);
                } else {
                    name.setVisibility(View.GONE);
                }
                resourceName.setText(liveStream.resourceName);
                if (liveStream.viewCount != null && !liveStream.viewCount.isEmpty()) {
                    viewCount.setText(liveStream.viewCount);
                    viewCount.setVisibility(View.VISIBLE);
                } else {
                    viewCount.setVisibility(View.GONE);
                }
            }
        }
        // Every branch above binds into this same view before it goes back to the widget.
        return view;
    }
}
