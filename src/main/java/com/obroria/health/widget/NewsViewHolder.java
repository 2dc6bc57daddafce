/*
 * Caches the title, date, detail text and image views of a news row so a RecyclerView adapter can
 * bind them without repeated lookups.
 */
package com.obroria.health.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obroria.health.R;

public class NewsViewHolder extends RecyclerView.ViewHolder {
    public SimpleDraweeView imageView;
    public TextView titleView;
    public TextView dateTextView;
    public TextView detailTextView;
    public View bottomView;
    public int position;
    public NewsViewHolder(View view) {
        super(view);
        titleView = (TextView) view.findViewById(R.id.title_text_view);
        dateTextView = (TextView) view.findViewById(R.id.date_text_view);
        detailTextView = (TextView) view.findViewById(R.id.detail_text_view);
        // The image is a Fresco SimpleDraweeView, so callers hand it an image URI to load rather
        // than setting a drawable directly.
        imageView = (SimpleDraweeView) view.findViewById(R.id.image_view);
    }
}
