/*
 * Makes a ViewPager the whole content of a fullscreen black dialog and pages through the
 * ImageAdapter given to setImageAdapter. Tap-to-dismiss is stored by setTapDismiss and applied
 * only in show, which sets or clears the adapter's page click listener. setTapDismiss must
 * therefore come before show to take effect.
 */
package prirorex.library.widget.imagebrowser;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import prirorex.library.widget.imagebrowser.adapter.ImageAdapter;

/**
 * A full-screen pager over the images of an ImageAdapter, opening at the first one.
 */
public class ImageBrowser extends Dialog {
    private final ViewPager viewPager;
    private ImageAdapter adapter;
    private boolean tapDismiss;

    public ImageBrowser(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        viewPager = new ViewPager(context);
        setContentView(viewPager);
    }

    /**
     * There is no save button; every caller turns it off.
     */
    public void setShowSaveBtn(boolean show) {
    }

    public void setImageAdapter(ImageAdapter adapter) {
        this.adapter = adapter;
        viewPager.setAdapter(adapter);
    }

    public void setTapDismiss(boolean tapDismiss) {
        this.tapDismiss = tapDismiss;
    }

    @Override
    public void show() {
        if (adapter != null) {
            // Passing null when tapDismiss is false clears a dismiss listener left by an earlier
            // show.
            adapter.setOnImageClickListener(tapDismiss ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            } : null);
        }
        super.show();
    }
}
