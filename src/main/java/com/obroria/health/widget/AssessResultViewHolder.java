/*
 * Holds the views of one RecyclerView row that shows a title, a detail line and a circular
 * progress bar, looking each up once so an adapter can fill them on bind.
 */
package com.obroria.health.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obroria.health.R;

import prirorex.library.widget.CircleProgressBar;

/**
 * 包含CircleProgressBar的ViewHolder
 */
public class AssessResultViewHolder extends RecyclerView.ViewHolder {
    public TextView textView;
    public TextView detailTextView;
    public CircleProgressBar progressBar;

    public AssessResultViewHolder(View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.text_view);
        // When the layout has no text_view id the title falls back to text_view_1; if neither id
        // exists the field stays null.
        if(textView == null){
            textView = (TextView) itemView.findViewById(R.id.text_view_1);
        }
        detailTextView = (TextView) itemView.findViewById(R.id.text_view_2);
        progressBar = (CircleProgressBar) itemView.findViewById(R.id.bar);
    }
}
