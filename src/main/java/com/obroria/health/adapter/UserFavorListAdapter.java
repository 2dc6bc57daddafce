/*
 * Shows the user's favourites as one list that mixes WRNews articles and WRTreatDisease items,
 * each with its own layout. fetchData loads the list through DataRequest and replaces the
 * contents. getItemViewType picks each element's view type by its class, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it. onBindViewHolder also wires a click
 * that opens either the article or the rehab screen.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obroria.common.Global;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.activities.BaseActivity;
import com.obroria.health.activities.NewsDetailActivity;
import com.obroria.health.bean.WRNews;
import com.obroria.health.bean.WRTreatDisease;
import com.obroria.health.request.DataRequest;
import com.obroria.health.widget.DefaultStyleViewHolder;
import com.obroria.health.widget.NewsViewHolder;

import java.util.LinkedList;
import java.util.List;

public class UserFavorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context context;
    /**
     * Holds WRNews and WRTreatDisease objects; the casts below treat any element that is not a
     * WRNews as a WRTreatDisease.
     */
    protected List<Object> dataArray = new LinkedList<>();

    public UserFavorListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resource;
        RecyclerView.ViewHolder vh;
        // Any view type other than treat's ordinal gets the news layout; getItemViewType only ever
        // returns the treat or article ordinal.
        if (viewType == WREnum.FavorType.treat.ordinal()) {
            resource = R.layout.item_list_favor_treat;
            // Inflated against parent without attaching it, so the RecyclerView adds the view
            // itself and the root keeps layout params made for the parent.
            View rootView = LayoutInflater.from(context).inflate(resource, parent, false);
            vh = new DefaultStyleViewHolder(rootView);
        } else {
            resource = R.layout.item_list_news;
            View rootView = LayoutInflater.from(context).inflate(resource, parent, false);
            vh = new NewsViewHolder(rootView);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is stored on the recycled item view at every bind, so a click reads the row
        // the view shows now, not the row it was created for.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                Object obj = dataArray.get(position);
                if (obj instanceof WRNews) {
                    WRNews news = (WRNews) obj;
                    NewsDetailActivity.show(context, news);
                } else {
                    // Anything that is not a WRNews opens the rehab screen with the
                    // showRehabWithDisease flag set to true.
                    WRTreatDisease disease = (WRTreatDisease) obj;
                    ((BaseActivity)context).showRehabWithDisease(disease, true);
                }
            }
        });

        int viewType  = getItemViewType(position);
        if (viewType == WREnum.FavorType.treat.ordinal()) {
            DefaultStyleViewHolder vh = (DefaultStyleViewHolder) holder;
            SimpleDraweeView draweeView = (SimpleDraweeView) vh.imageView;

            // Safe to cast only because getItemViewType gave the treat type to this position,
            // which means the element is not a WRNews.
            WRTreatDisease disease = (WRTreatDisease) dataArray.get(position);
            draweeView.setImageURI(Uri.parse(disease.getImageUrl()));
            vh.textView.setText(disease.getDiseaseName());
            vh.detailTextView.setText(disease.getDiseaseDetail());
        } else {
            WRNews news = (WRNews) dataArray.get(position);
            NewsViewHolder vh = (NewsViewHolder) holder;
            vh.titleView.setText(news.title);
            vh.dateTextView.setText(Global.getDateString(news.createTime));
            vh.detailTextView.setText(news.subtitle);

            vh.imageView.setImageURI(Uri.parse(news.imageUrl));
        }
    }


    @Override
    public int getItemViewType(int position) {
        // The element's class decides its type: WRNews maps to article and everything else to
        // treat.
        Object obj = dataArray.get(position);
        int ret = WREnum.FavorType.treat.ordinal();

        if (obj instanceof WRNews)
            ret = WREnum.FavorType.article.ordinal();

        return ret;
    }

    @Override
    public int getItemCount() {
        return dataArray.size();
    }

    /**
     * callback must be non-null because it is called without a check. The result replaces the
     * rows of an earlier call, so a second call shows each favourite once.
     */
    public void fetchData(@NonNull final WRCallBack.OnRequestFinished callback) {
        DataRequest.fetchFavorList(context, new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object object) {
                // The request result is cast to a list without a check, and it replaces the
                // current rows before the view is refreshed.
                List<Object> newList = (List<Object>) object;
                dataArray.clear();
                dataArray.addAll(newList);
                notifyDataSetChanged();

                callback.onSuccess(null);
            }

            @Override
            public void onFailed(String errorText) {
                callback.onFailed(errorText);
            }
        });
    }

}
