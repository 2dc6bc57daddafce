/*
 * Caches a RecyclerView row's root, image, title, detail and Banner views, plus an inner
 * LinearLayout for the scroll-view row layout, each found once at construction.
 */
package com.obroria.health.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroria.health.R;
import com.youth.banner.Banner;

public class TreatBannerViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public ImageView imageView;
    public TextView textView;
    public TextView detailTextView;
    public Banner banner;
    public LinearLayout scrollContentView;

    public TreatBannerViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        // root_view is looked up only when the inflated root's own id is list_item_scroll_view, so
        // scrollContentView stays null for every other row layout.
        if(itemView.getId() == R.id.list_item_scroll_view){
            scrollContentView = (LinearLayout) itemView.findViewById(R.id.root_view);
        }
        textView = (TextView) itemView.findViewById(R.id.text_view);
        // The title falls back to text_view_1 when text_view is absent; ids missing from the
        // layout leave their fields null.
        if(textView == null){
            textView = (TextView) itemView.findViewById(R.id.text_view_1);
        }
        detailTextView = (TextView) itemView.findViewById(R.id.text_view_2);
        imageView = (ImageView) itemView.findViewById(R.id.image_view);
        banner = (Banner) itemView.findViewById(R.id.banner_scroll_view);
    }
}
