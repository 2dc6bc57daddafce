/*
 * Caches the root, image, title and detail views of a plain list row so an adapter can bind them
 * without repeated lookups.
 */
package com.obroria.health.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroria.health.R;

public class DefaultStyleViewHolder extends RecyclerView.ViewHolder {
    public View rootView;
    public ImageView imageView;
    public TextView textView;
    public TextView detailTextView;

    public DefaultStyleViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        textView = (TextView) itemView.findViewById(R.id.text_view);
        // text_view is preferred and text_view_1 is the fallback; any id missing from the inflated
        // layout leaves its field null, so binding code must check before use.
        if(textView == null){
            textView = (TextView) itemView.findViewById(R.id.text_view_1);
        }
        detailTextView = (TextView) itemView.findViewById(R.id.text_view_2);
        imageView = (ImageView) itemView.findViewById(R.id.image_view);
    }
}
