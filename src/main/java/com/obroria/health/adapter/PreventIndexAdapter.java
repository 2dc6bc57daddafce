/*
 * Lays out a two-section grid from one PreventIndexData: a header row, the assess projects, a
 * second header, then the training entries. Positions are computed from the sizes of the assess
 * and training lists, and isHeader decides the view type. onBindViewHolder tags each item row with
 * its data object, so the shared click listener can open an assessment or rehab screen after a
 * login check. fetchData loads the data from the server and swaps it in through setData, which
 * redraws the whole list.
 */
package com.obroria.health.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obroria.common.WRCallBack;
import com.obroria.health.R;
import com.obroria.health.activities.BaseActivity;
import com.obroria.health.bean.PreventIndexData;
import com.obroria.health.bean.WRAssessProject;
import com.obroria.health.bean.WRTreatDisease;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.UrlType;
import com.obroria.health.widget.DefaultStyleViewHolder;

import prirorex.library.network.ObjectRequest;

public class PreventIndexAdapter extends RecyclerView.Adapter<DefaultStyleViewHolder> {
    protected final Context context;
    PreventIndexData data;

    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 1;

    /**
     * Shared by header and item views. Only a tag holding a WRAssessProject or a Training leads
     * anywhere, and then only when authorLogin returns true.
     */
    final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            BaseActivity activity = (BaseActivity) context;
            if (object != null) {
                if (object instanceof WRAssessProject) {
                    if (activity.authorLogin()) {
                        WRAssessProject project = (WRAssessProject) object;
                        activity.showAssessWithProject(project);
                    }
                } else if (object instanceof PreventIndexData.Training) {
                    if (activity.authorLogin()) {
                        activity.showRehabWithDisease((WRTreatDisease) object, false);
                    }
                }
            }
        }
    };


    public PreventIndexAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the whole data set and redraws every row. Passing null empties the list, because
     * getItemCount then returns 0.
     */
    public void setData(PreventIndexData data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    /**
     * With A assess projects, the headers sit at 0 and A + 1. For example, A = 3 puts them at 0
     * and 4.
     */
    public boolean isHeader(int position) {
        if (this.data != null) {
            return position == 0 || position == (this.data.getAssess().size() + 1);
        } else {
            return false;
        }
    }

    @Override
    public DefaultStyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = null;
        if (viewType == ITEM_VIEW_TYPE_HEADER) {
            // Header rows are inflated through the context cast to Activity, so the context must
            // be an Activity.
            Activity activity = (Activity) context;
            itemView = activity.getLayoutInflater().inflate(R.layout.ui_header_index, null);
        } else {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_grid_style_4_3, viewGroup, false);
        }


        itemView.setOnClickListener(onClickListener);
        DefaultStyleViewHolder viewHolder = new DefaultStyleViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(DefaultStyleViewHolder holder, int i) {
        if (isHeader(i)) {
            if (i == 0) {
                holder.textView.setText(R.string.main_well_assess);
                holder.imageView.setImageResource(R.mipmap.index_icon_assess);
            } else {
                holder.textView.setText(R.string.main_prevent_disease);
                holder.imageView.setImageResource(R.mipmap.index_icon_prevent);
            }

        } else {
            // Positions 1 to A are assess projects, read at i - 1.
            if (i <= data.getAssess().size()) {
                WRAssessProject project = data.getAssess().get(i - 1);
                holder.textView.setText(project.description);
                SimpleDraweeView drawView = (SimpleDraweeView) holder.imageView;
                drawView.setImageURI(Uri.parse(project.logoImgUrl));

                // onBindViewHolder tags the root view only for item rows; the click listener reads
                // this tag.
                holder.rootView.setTag(project);
            } else {
                // Training rows start after both headers and all A projects. With A = 3, position
                // 5 gives index 0.
                int index = i - (data.getAssess().size() + 2);
                PreventIndexData.Training object = data.getTraining().get(index);
                holder.textView.setText(object.getDiseaseName());
                SimpleDraweeView drawView = (SimpleDraweeView) holder.imageView;
                drawView.setImageURI(Uri.parse(object.getImageUrl()));

                holder.rootView.setTag(object);
            }

            // Item rows hide the detail text; header rows keep it as inflated.
            holder.detailTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Two header rows plus both lists. For example, 3 projects and 2 trainings give 7 rows.
        return this.data == null ? 0 : this.data.getAssess().size() + 2 + this.data.getTraining().size();
    }

    public void fetchData(final WRCallBack.OnFinished callback) {
        String url = NetworkService.GetFormatUrl(UrlType.urlPreventIndex);
        ObjectRequest request = new ObjectRequest(PreventIndexData.class);
        request.request(context, url, new ObjectRequest.ObjectRequestFinished() {
            @Override
            public void onFinished(Object object, String errorMessage) {
                // The result replaces the current data even when the request yields null, which
                // empties the list. The caller's callback, if given, then receives the same
                // object.
                setData((PreventIndexData) object);
                if (callback != null) {
                    callback.OnFinished(object);
                }
            }
        });
    }
}
