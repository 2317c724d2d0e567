/*
 * Shows a list of slides one at a time, advancing every 3000 ms by posting itself as a Runnable on
 * the view's queue. position indexes the current item, and a tap opens that item's link.
 */
package com.meldelin.myapplication.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import advertising.SlideItem;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

// The dashboard's slider: shows its items' pictures in turn; a clickable item opens its link.
public class SlideView extends ImageView implements Runnable {

    public List<SlideItem> items = new ArrayList<>();
    public int position = 0;

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> openCurrent());
    }

    public final void setSliderItems(List<SlideItem> sliderItems) {
        items = sliderItems;
        position = 0;
        showCurrent();
    }

    public final void startAutoSlide() {
        stopAutoSlide();
        // Removing first keeps a single pending advance, so calling start twice does not double
        // the speed.
        postDelayed(this, 3000);
    }

    public final void stopAutoSlide() {
        removeCallbacks(this);
    }

    @Override
    public void run() {
        if (!items.isEmpty()) {
            // Wraps around: with three items, position 2 becomes (2+1) % 3 = 0.
            position = (position + 1) % items.size();
            showCurrent();
        }
        // Reposted even with no items, so the loop keeps running until stopAutoSlide removes it.
        postDelayed(this, 3000);
    }

    final void showCurrent() {
        // An empty address leaves the previous picture in place.
        if (!items.isEmpty() && !items.get(position).imageUrl.isEmpty()) {
            Picasso.get().load(items.get(position).imageUrl).into(this);
        }
    }

    final void openCurrent() {
        if (items.isEmpty()) return;
        SlideItem item = items.get(position);
        if (item.isClickable && !item.gotoLink.isEmpty()) {
            // FLAG_ACTIVITY_NEW_TASK lets the start work when the view's context is not an
            // activity.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.gotoLink))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
