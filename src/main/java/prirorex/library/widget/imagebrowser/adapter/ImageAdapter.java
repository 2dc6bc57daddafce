/*
 * Adapts a list of image URLs to a ViewPager. Each page is a view from createImageView, added full
 * size to the container, and the view itself serves as the page key, so isViewFromObject is an
 * identity check. The click listener is read when a page is created, so a change reaches only
 * pages created after it.
 */
package prirorex.library.widget.imagebrowser.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of images, one a URL. Subclasses make the view that loads each one.
 */
public abstract class ImageAdapter extends PagerAdapter {
    protected final List<String> imageUrls;
    private View.OnClickListener onImageClickListener;

    public ImageAdapter(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    protected abstract View createImageView(String url);

    /**
     * Called when a page is tapped; null for none.
     */
    public void setOnImageClickListener(View.OnClickListener listener) {
        onImageClickListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as no pages, so instantiateItem is never reached with it.
        return imageUrls == null ? 0 : imageUrls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createImageView(imageUrls.get(position));
        view.setOnClickListener(onImageClickListener);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key returned by instantiateItem is the view itself, so the cast always holds.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
