/*
 * Caches a row's title, main image and indicator image, looked up once when the RecyclerView
 * creates the holder.
 */
package com.obroria.health.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroria.health.R;

public class IndicatorStyleViewHolder extends RecyclerView.ViewHolder {
    public TextView textView;
    public ImageView indicatorImageView;
    public ImageView imageView;

    public IndicatorStyleViewHolder(View view) {
        super(view);
        textView = (TextView) view.findViewById(R.id.text_view);
        // text_view is tried first and text_view_1 after it, so layouts may use either id for the
        // title.
        if(textView == null){
            textView = (TextView) view.findViewById(R.id.text_view_1);
        }
        imageView = (ImageView) view.findViewById(R.id.image_view);
        indicatorImageView = (ImageView) view.findViewById(R.id.indicator);
    }
}
