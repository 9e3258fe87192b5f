/*
 * Renders a mixed home feed in a RecyclerView, where each HomePageListItem carries a type and a
 * payload. getItemViewType turns an item's type into an int, onCreateViewHolder maps that int back
 * to a type and inflates the matching layout, and onBindViewHolder casts the payload and the
 * holder by that same type. Stream rows load two images each through Glide and pass row taps to
 * the registered ItemClickListener. Nudge rows instead wire their buttons to registration, a
 * Facebook share dialog or a WhatsApp share intent, logging an analytics event first.
 */
package com.tormetor.xedflixedu.com.tormetor.home;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tormetor.xedflixedu.R;
import com.tormetor.xedflixedu.com.tormetor.live_stream.LiveStream;
import com.tormetor.xedflixedu.com.tormetor.live_stream.PreviousLiveStream;
import com.tormetor.xedflixedu.com.tormetor.user.RegisterActivity;

import de.hdodenhof.circleimageview.CircleImageView;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared by every image load: the placeholder drawable shows while loading, when a load fails,
     * and when the URL is null.
     */
    private static final RequestOptions requestOptions = new RequestOptions()
            .placeholder(R.drawable.placeholder)
            .error(R.drawable.placeholder)
            .fallback(R.drawable.placeholder);
    /**
     * Static, so all adapters share one field; each constructor call reassigns it from its own
     * activity.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    /**
     * The caller's list object itself is kept, so updateList adds to the caller's list, and
     * changes made elsewhere to that list show up here too.
     */
    private HomePageListItems items;
    private LayoutInflater layoutInflater;
    private Activity activity;
    private ItemClickListener itemClickListener;

    public FeedAdapter(Activity activity, HomePageListItems items) {
        this.activity = activity;
        this.items = items;
        // Inflates with the application context, so rows take the app theme rather than the
        // activity's.
        this.layoutInflater = LayoutInflater.from(activity.getApplicationContext());
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

    }

    /**
     * Appends rather than replaces: the new items go after the existing ones, and
     * notifyDataSetChanged rebinds every visible row.
     */
    public void updateList(HomePageListItems items) {
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder vh = null;
        // Reverses getItemViewType: the int from type.getType() is turned back into its
        // HomePageListItemType, and each type gets its own layout and holder class.
        HomePageListItemType itemType = HomePageListItemType.get(type);
        switch (itemType) {
            case PREVIOUS_LIVE_STREAM:
                View previousLiveStreamListItem = layoutInflater.inflate(R.layout.feed_previous_stream_list_item, viewGroup, false);
                vh = new PreviousStreamViewHolder(previousLiveStreamListItem);
                break;
            case LIVE_STREAM:
                View liveStreamListItem = layoutInflater.inflate(R.layout.feed_live_stream_list_item, viewGroup, false);
                vh = new LiveStreamViewHolder(liveStreamListItem);
                break;
            case REGISTER_NUDGE:
                View registerNudge = layoutInflater.inflate(R.layout.signup_nudge, viewGroup, false);
                vh = new RegisterNudgeViewHolder(registerNudge);
                break;
            case FB_SHARE_NUDGE:
                View fbShareNudge = layoutInflater.inflate(R.layout.fb_share_nudge, viewGroup, false);
                vh = new FacebookShareNudgeViewHolder(fbShareNudge);
                break;
            case WHATSAPP_SHARE_NUDGE:
                View whatsappShareNudge = layoutInflater.inflate(R.layout.whatsapp_share_nudge, viewGroup, false);
                vh = new WhatsappNudgeViewHolder(whatsappShareNudge);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The holder was created for this position's own type through getItemViewType, so the
        // casts below match the item's payload.
        HomePageListItem item = items.get(i);
        HomePageListItemType type = item.type;
        switch (type) {
            case PREVIOUS_LIVE_STREAM:
                PreviousLiveStream previousLiveStream = (PreviousLiveStream) item.item;
                PreviousStreamViewHolder previousStreamViewHolder = (PreviousStreamViewHolder) viewHolder;
                previousStreamViewHolder.resourceName.setText(previousLiveStream.resourceName);
                previousStreamViewHolder.name.setText(previousLiveStream.name);
                // Glide.with(activity) ties these loads to the activity's lifecycle. Calling
                // into() on a recycled holder replaces any load still pending for the row it
                // showed before.
                Glide.with(activity)
                        .load(previousLiveStream.resourceCover)
                        .apply(requestOptions)
                        .into(previousStreamViewHolder.channelCover);
                Glide.with(activity)
                        .load(previousLiveStream.thumbnail)
                        .apply(requestOptions)
                        .into(previousStreamViewHolder.thumbnail);
                break;
            case LIVE_STREAM:
                LiveStreamViewHolder liveStreamViewHolder = (LiveStreamViewHolder) viewHolder;
                LiveStream liveStream = (LiveStream) item.item;
                liveStreamViewHolder.resourceName.setText(liveStream.resourceName);
                liveStreamViewHolder.name.setText(liveStream.name);
                // Made visible on every bind, whatever the layout's initial state.
                liveStreamViewHolder.liveStatusView.setVisibility(View.VISIBLE);
                Glide.with(activity)
                        .load(liveStream.resourceCover)
                        .apply(requestOptions)
                        .into(liveStreamViewHolder.channelCover);
                Glide.with(activity)
                        .load(liveStream.thumbnail)
                        .apply(requestOptions)
                        .into(liveStreamViewHolder.thumbnail);
                break;
            case REGISTER_NUDGE:
                RegisterNudgeViewHolder registerNudgeViewHolder = (RegisterNudgeViewHolder) viewHolder;
                // A new listener is set on each bind, replacing the one from the holder's previous
                // bind. The tap logs an event, then opens RegisterActivity.
                registerNudgeViewHolder.goToRegisterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        firebaseAnalytics.logEvent("click_nudge_register", null);
                        Intent intent = new Intent(activity, RegisterActivity.class);
                        activity.startActivity(intent);
                    }
                });
                break;
            case FB_SHARE_NUDGE:
                FacebookShareNudgeViewHolder facebookShareNudgeViewHolder = (FacebookShareNudgeViewHolder) viewHolder;
                facebookShareNudgeViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        firebaseAnalytics.logEvent("click_nudge_facebook", null);
                        // Shares a fixed store link through the Facebook dialog. Any exception
                        // while building or showing it becomes a short toast.
                        try {
                            ShareLinkContent content = new ShareLinkContent.Builder()
                                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.tormetor.xedflixlive"))
                                    .build();

                            ShareDialog.show(activity, content);
                        } catch (Exception e) {
                            Toast.makeText(activity.getApplicationContext(), "Could not share", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case WHATSAPP_SHARE_NUDGE:
                WhatsappNudgeViewHolder whatsappNudgeViewHolder = (WhatsappNudgeViewHolder) viewHolder;
                whatsappNudgeViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        firebaseAnalytics.logEvent("click_nudge_whatsapp", null);
                        try {
                            // setPackage limits the share intent to the WhatsApp package. If the
                            // activity cannot be started, the exception is caught and the tap has
                            // no visible effect.
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Tormetor Edu");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey, check this app out!\n" +
                                    "https://play.google.com/store/apps/details?id=com.tormetor.xedflixlive");
                            sendIntent.setPackage("com.whatsapp");
                            activity.startActivity(sendIntent);
                        } catch (Exception e) {
                        }
                    }
                });
        }
    }

    /**
     * Returns the int form of the item's type; onCreateViewHolder relies on
     * HomePageListItemType.get mapping it back to the same type.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type.getType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // RegisterNudgeViewHolder
    class RegisterNudgeViewHolder extends RecyclerView.ViewHolder {
        /**
         * Its click listener is set in onBindViewHolder, not in this holder.
         */
        Button goToRegisterButton;

        public RegisterNudgeViewHolder(View view) {
            super(view);
            goToRegisterButton = view.findViewById(R.id.register_button);
        }
    }

    class FacebookShareNudgeViewHolder extends RecyclerView.ViewHolder {
        Button shareButton;

        public FacebookShareNudgeViewHolder(View view) {
            super(view);
            shareButton = view.findViewById(R.id.fb_share_button);
        }
    }

    class WhatsappNudgeViewHolder extends RecyclerView.ViewHolder {
        Button shareButton;

        public WhatsappNudgeViewHolder(View view) {
            super(view);
            shareButton = view.findViewById(R.id.share_button);
        }
    }

    // LiveStreamViewHolder
    class LiveStreamViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        TextView resourceName;
        TextView viewCount;
        ImageView thumbnail;
        CircleImageView channelCover;
        /**
         * Only the live layout has this status view; apart from it, PreviousStreamViewHolder reads
         * the same ids from its own layout.
         */
        TextView liveStatusView;


        public LiveStreamViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.live_stream_name);
            resourceName = view.findViewById(R.id.live_stream_resource_name);
            viewCount = view.findViewById(R.id.live_stream_view_count);
            thumbnail = view.findViewById(R.id.live_stream_resource_thumbnail);
            channelCover = view.findViewById(R.id.live_stream_resource_cover);
            liveStatusView = view.findViewById(R.id.live_stream_list_item_status);
            // The whole row is clickable; taps go through onClick below to the adapter's listener.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or before an
            // update to it is laid out. Such taps, and taps made while no listener is set, are
            // dropped.
            int position = getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    // PreviousStreamViewHolder
    class PreviousStreamViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        TextView resourceName;
        TextView viewCount;
        ImageView thumbnail;
        CircleImageView channelCover;

        public PreviousStreamViewHolder(View view) {
            super(view);
            // Uses the live stream layout's view ids, so both stream layouts must define them;
            // this holder has no status view.
            name = (TextView) view.findViewById(R.id.live_stream_name);
            resourceName = (TextView) view.findViewById(R.id.live_stream_resource_name);
            viewCount = (TextView) view.findViewById(R.id.live_stream_view_count);
            thumbnail = (ImageView) view.findViewById(R.id.live_stream_resource_thumbnail);
            channelCover = (CircleImageView) view.findViewById(R.id.live_stream_resource_cover);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    // interface which would be used to handle item click in each view holder to navigate appropriately
    public interface ItemClickListener {
        /**
         * The position is the adapter position, an index into the feed items, but only the two
         * stream row types report taps.
         */
        void onItemClick(View view, int position);
    }

    // method to register the implemented interface
    public void setClickListener(ItemClickListener itemClickListener) {
        // Can be set or replaced at any time, since the holders read the adapter field on each
        // tap; setting null turns row taps off.
        this.itemClickListener = itemClickListener;
    }
}
