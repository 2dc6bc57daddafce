/*
 * Caches a row's root view, title text, main image and indicator image, found once when the
 * RecyclerView creates the holder, so an adapter can bind them without repeated lookups.
 */
package com.obroria.health.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroria.health.R;

public class BindViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public TextView textView;
    public ImageView imageView;
    public ImageView indicator;
    Context context;
    public BindViewHolder(View view) {
        super(view);
        rootView = view;
        textView = (TextView) view.findViewById(R.id.text_view_1);
        // Here text_view_1 is tried before text_view, the reverse of the other holders in this
        // package, so a layout holding both ids binds text_view_1.
        if(textView == null){
            textView = (TextView) view.findViewById(R.id.text_view);
        }
        indicator = (ImageView) view.findViewById(R.id.indicator);
        imageView = (ImageView) view.findViewById(R.id.image_view);
    }

}
