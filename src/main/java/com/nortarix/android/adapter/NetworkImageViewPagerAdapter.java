/*
 * Pages through a list of image URLs in a ViewPager. The constructor builds one image view per URL
 * up front and keeps it for the adapter's lifetime. With more than one image, getCount reports
 * Integer.MAX_VALUE so the pager can keep scrolling, and every raw position maps back to a view by
 * taking it modulo the list size. Because many raw positions share one view, instantiateItem moves
 * the view into the container and records which raw position owns it, and destroyItem only removes
 * a view its own position still owns.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.cache.VolleyTool;

import java.util.ArrayList;
import java.util.List;

public class NetworkImageViewPagerAdapter extends PagerAdapter {
    public List<String> items;
    private List<ImageView> imageViews =  new ArrayList<ImageView>();
    // Last pager position each shared view was added for, index-aligned with imageViews.
    private int[] boundPositions;

    private Context context;

    public NetworkImageViewPagerAdapter(Context c, List<String> data) {
        this.context = c;
        this.items = data;
        picToViews();
        boundPositions = new int[imageViews.size()];
    }

    /**
     * Runs once from the constructor; later changes to items do not rebuild the views.
     */
    private void picToViews() {
        if (context == null || items == null) {
            return;
        }

        for (String url : items) {
            ImageView imageView = null;

            // An empty URL or the "no_sticker" marker gets a plain transparent ImageView, so that
            // page still exists but shows nothing.
            if (TextUtils.isEmpty(url) || url.equals("no_sticker")) {
                imageView = new ImageView(context);
                imageView.setBackgroundResource(R.color.transparent);
            } else {
                imageView = new NetworkImageView(context);
                ((NetworkImageView)imageView).setImageUrl(url, VolleyTool.getInstance(SameApplication.sameApp).getmImageLoader());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each loaded image view is drawn in a software layer.
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            }

            imageViews.add(imageView);
        }

    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        // more than one page loops endlessly
        return items.size() <= 1 ? items.size() : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the view itself as the page key, so comparing identities is
        // enough.
        return arg0 == arg1;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (items == null) {
            return null;
        }

        int rawPosition = position;
        // With 3 URLs, raw positions 2, 5 and 8 all map to view 2.
        position %= items.size();

        if (position < imageViews.size()) {
            ViewGroup vp = (ViewGroup) imageViews.get(position).getParent();

            // A shared view can still be attached under a different raw position, and it must be
            // detached before it is added again.
            if (vp != null) {
                vp.removeView(imageViews.get(position));
            }

            // -1, -1 is MATCH_PARENT for both the width and the height.
            container.addView(imageViews.get(position), -1, -1);
            // Records the owning raw position so that a later destroyItem for an older position
            // leaves this view alone.
            boundPositions[position] = rawPosition;

            return imageViews.get(position);
        }

        return null;
    }

    public String getItem(int pos) {
        if (items == null || items.size() <= 0) {
            return null;
        }
        int len = items.size();
        // Wraps the position the same way instantiateItem does, so the URL matches the page shown.
        pos = pos % len;
        return  items.get(pos);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (items == null || imageViews == null || container == null) {
            return;
        }

        int rawPosition = position;
        position %= items.size();

        // With 3 URLs, if raw 5 is instantiated before raw 2 is destroyed, boundPositions[2] is 5,
        // so destroying raw 2 leaves the view that now shows page 5 in place.
        if (position < imageViews.size() && boundPositions[position] == rawPosition) {
            container.removeView(imageViews.get(position));
        }

    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

}
