/*
 * Lists an assessment's detail records, each row showing the record's description, its short
 * creation date and an icon for its result. The constructor adds the given records to the
 * inherited data array and installs a source whose callbacks create DefaultStyleViewHolder rows
 * and bind them by position.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obroria.common.Global;
import com.obroria.health.R;
import com.obroria.health.bean.WRAssessDetail;
import com.obroria.health.widget.DefaultStyleViewHolder;

import java.util.List;

/**
 * 体检评估各模块情况的适配器
 */
public class ProgressAssessDetailAdapter extends CommonAdapter<WRAssessDetail> {

    /**
     * Indexed by the ordinal of a detail's result, so the order fail, pass, excellent must follow
     * the declaration order of that result type; an ordinal above 2 would throw.
     */
    final int resultImageArray[] = new int[] {
            R.mipmap.well_assess_state_fail,
            R.mipmap.well_assess_state_pass,
            R.mipmap.well_assess_state_excellent
    };

    public ProgressAssessDetailAdapter(final Context context, List<WRAssessDetail> assessDetails) {
        super(context, R.layout.item_list_style_3);
        getDataArray().addAll(assessDetails);
        this.setSource(new WRAdapterSource() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                WRAssessDetail assessDetail = getDataArray().get(position);
                DefaultStyleViewHolder viewHolder = (DefaultStyleViewHolder) holder;
                viewHolder.textView.setText(assessDetail.desc(context));
                viewHolder.detailTextView.setText(Global.shortDateString(assessDetail.createTime));
                viewHolder.imageView.setImageResource(resultImageArray[assessDetail.getResult().ordinal()]);
            }

            @Override
            public RecyclerView.ViewHolder createViewHolder(View contentView) {
                return new DefaultStyleViewHolder(contentView);
            }
        });
    }

}
