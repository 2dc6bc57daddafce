/*
 * Builds a fixed menu of five rows, each with an icon and a title, taken from two parallel
 * resource arrays. The rows are created once in the constructor and bound through the
 * CommonAdapter source, which reads the model back by position.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obroria.health.R;
import com.obroria.health.widget.DefaultStyleViewHolder;

public class MainAdapter extends CommonAdapter<Object> {
    /**
     * Entry i here pairs with icons[i]. The constructor loops over this array's length and indexes
     * icons with it, so both arrays need the same length.
     */
    final int[] titleStringIds= {
            R.string.main_well_assess,
            R.string.main_well_treat,
            R.string.main_well_pro_treat,
            R.string.main_well_progress,
            R.string.main_well_faq};
    final int[] icons={
            R.mipmap.well_main_assess,
            R.mipmap.well_main_treat,
            R.mipmap.well_main_pro_treat,
            R.mipmap.well_main_progress,
            R.mipmap.well_main_faq};
    /**
     * Row model: a drawable resource id and a title that is already resolved.
     */
    class HolderData{
        int imageId;
        String title;
    }
    public MainAdapter(final Context context){
        super(context,R.layout.item_list_main);
        for(int i=0;i<titleStringIds.length;i++){
            HolderData data=new HolderData();
            data.imageId=icons[i];
            // Titles are resolved once here, so they follow the locale that was active at
            // construction.
            data.title=context.getString(titleStringIds[i]);
            this.getDataArray().add(data);
        }
        this.setSource(new WRAdapterSource() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                HolderData data=(HolderData) getDataArray().get(position);

                DefaultStyleViewHolder h=(DefaultStyleViewHolder) holder;
                h.textView.setText(data.title);
                Resources resources=context.getResources();
                // The drawable is looked up from its id on every bind.
                Drawable drawable= resources.getDrawable(data.imageId);
                h.imageView.setImageDrawable(drawable);
            }

            @Override
            public RecyclerView.ViewHolder createViewHolder(View v) {
                return new DefaultStyleViewHolder(v);
            }
        });
    }
}
