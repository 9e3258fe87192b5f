/*
 * Shows a CarouselList in a RecyclerView, one inflated channel_carousel_item row per entry, with
 * its title and its hero image URL loaded through Glide. The constructor works out a single image
 * size from the display metrics, and each ViewHolder applies that size to its image view when it
 * is created. Row clicks go to an optional ItemClickListener as an adapter position, which the
 * caller uses to index the same list.
 */
package com.tormetor.xedflixedu.com.tormetor.channels;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tormetor.xedflixedu.R;

public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.ViewHolder> {
    private static final String TAG = "CarouselAdapter";
    private CarouselList carouselItems;
    private LayoutInflater layoutInflater;
    private ItemClickListener clickListener;
    private Context context;

    private int itemHeight;
    private int itemWidth;

    public CarouselAdapter(Context context, CarouselList carouselItems) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.carouselItems = carouselItems;
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float scaleDpToPx =  metrics.density;
        // Width in dp: pixels divided by density, so 1080 px at density 3.0 gives 360 dp.
        final float screenWidth = metrics.widthPixels/scaleDpToPx;
        // Hero image fills the screen width with a 4:3 aspect ratio
        this.itemHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, ((int) screenWidth * 3)/4, metrics);

        // The dp width is converted back to pixels, so itemWidth is about widthPixels (360 dp
        // gives 1080 px). The height above truncates the dp width to int before taking three
        // quarters: 360 * 3 / 4 = 270 dp, which is 810 px.
        this.itemWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, screenWidth, metrics);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.channel_carousel_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // One placeholder covers three cases: while the image loads, when the load fails, and when
        // the hero image URL is null.
        final RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .fallback(R.drawable.placeholder);
        // RecyclerView only asks for positions below getItemCount(), so this index is within the
        // list.
        final CarouselItem carouselItem = carouselItems.get(position);
        holder.titleView.setText(carouselItem.getTitle());
        // The request is tied to the adapter's context. Calling into() on a recycled holder
        // replaces the earlier request for that image view, so an old image does not land in a
        // reused row.
        Glide.with(this.context).load(carouselItem.getHeroImage()).apply(options).into(holder.heroImageView);
    }
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView heroImageView;
        TextView titleView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.heroImageView = itemView.findViewById(R.id.hero_image);
            // These params replace the ones from the XML layout, fixing every hero image at the
            // computed width and height. The view's parent in the layout has to be a
            // ConstraintLayout for this params type.
            final ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    itemWidth, itemHeight );
            this.heroImageView.setLayoutParams(params);
            this.titleView = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        public void onClick(View view) {
            // NO_POSITION is returned while the item is being removed or a layout is pending.
            // Clicks in that state are ignored rather than sent with an invalid index.
            final int adapterPosition = getAdapterPosition();
            if (clickListener == null || adapterPosition == RecyclerView.NO_POSITION) {
                return;
            }
            clickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * The listener can be set or replaced at any time; while it is null, clicks do nothing.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * The count is read live from the list, so changes to the list need the adapter's notify calls
     * before the view sees them.
     */
    @Override
    public int getItemCount() {
        return this.carouselItems.size();
    }
}
