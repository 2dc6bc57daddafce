/*
 * Shows a paged list of news items for one category. fetchData requests a page, appends the parsed
 * WRNews objects to dataList and advances pageNO. onBindViewHolder draws them, offset by one when
 * a custom header view occupies position 0. Each bound holder records its data index, and onClick
 * reads it back from the item view's tag to open the matching news detail. The header slot is a
 * TreatBannerViewHolder inflated from ui_header_index, which this adapter leaves unbound.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.obroria.common.Global;
import com.obroria.health.R;
import com.obroria.health.activities.NewsDetailActivity;
import com.obroria.health.bean.DiscoveryIndexData;
import com.obroria.health.bean.WRNews;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.UrlType;
import com.obroria.health.widget.NewsViewHolder;
import com.obroria.health.widget.TreatBannerViewHolder;

import prirorex.library.network.ObjectListRequest;

import java.util.LinkedList;
import java.util.List;

public class NewsListAdapter extends UltimateViewAdapter<NewsViewHolder>
        implements  View.OnClickListener {

    DiscoveryIndexData.Category category = null;
    /**
     * Typed as Object, but only WRNews is ever added, which is why bind and click cast each entry
     * to WRNews.
     */
    final List<Object> dataList = new LinkedList<>();
    protected boolean hasNoMoreData = false;
    protected int pageSize = 20;
    /**
     * Count of pages already received. It starts at 0 and is the multiplier for the next request's
     * offset.
     */
    protected int pageNO;
    int currentPageNo = 0;
    Context context = null;

    private LayoutInflater inflater;

    public NewsListAdapter(Context context, DiscoveryIndexData.Category category) {
        this.context = context;
        this.category = category;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public NewsViewHolder getAdViewHolder(View view) {
        return null;
    }

    @Override
    public NewsViewHolder newFooterHolder(View view) {
        return null;
    }

    @Override
    public NewsViewHolder newHeaderHolder(View view) {
        return null;
    }

    @Override
    public int getAdapterItemCount() {
        return this.dataList.size();
    }

    @Override
    public long generateHeaderId(int pos) {
        return 0;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_list_news, null);
        // One adapter instance listens for all rows. The holder stored as the view's tag lets
        // onClick find which row was tapped.
        itemView.setOnClickListener(this);
        NewsViewHolder viewHolder = new NewsViewHolder(itemView);
        itemView.setTag(viewHolder);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        //did reach the bottom ,do nothing
        if (position >= getItemCount()) {
            return;
        }

        //check out the list range
        int checkPos = position;
        if (this.customHeaderView != null) {
            checkPos = position;
            if (checkPos > this.dataList.size()) {
                return;
            }
        } else {
            if (checkPos >= this.dataList.size()) {
                return;
            }
        }

        //the 'cell' is for ultimate header
        if (this.customHeaderView != null && position <= 0) {
            return;
        }

        // With a custom header, position 0 is the header, so list position 1 binds dataList[0].
        // Without one, positions map directly.
        int realPos = position - (this.customHeaderView == null ? 0 : 1);
        // Stored so onClick can look up the data for this recycled view without asking for its
        // adapter position.
        holder.position = realPos;

        WRNews data = (WRNews) this.dataList.get(realPos);
        holder.titleView.setText(data.title);
        holder.dateTextView.setText(Global.getDateString(data.createTime));
        holder.detailTextView.setText(data.subtitle);
        holder.imageView.setImageURI(Uri.parse(data.imageUrl));
    }

    @Override
    public void onClick(View view) {
        NewsViewHolder holder = (NewsViewHolder) view.getTag();
        int position = holder.position;
        WRNews data = (WRNews) this.dataList.get(position);
        NewsDetailActivity.show(context, data);
    }

    public void fetchData() {
        // With no category, an empty string takes the category id's place in the URL.
        String cateId = this.category == null ? "" : this.category.uuid;
        NetworkService.defaultService();
        String url = NetworkService.GetFormatUrl(UrlType.urlGetNewsList);
        // Offset is counted in items. For example, after two received pages of 20, the next
        // request starts at 40.
        int offset = this.pageNO* this.pageSize;
        // The URL template takes the category id, the offset and the page size, in that order.
        url = String.format(url, cateId, offset, this.pageSize);
        ObjectListRequest request = new ObjectListRequest(WRNews.class);
        request.request(this.context, url, new ObjectListRequest.RequestFinished<WRNews>() {
            @Override
            public void onFinished(List<WRNews> array, String errorMessage) {
                hasNoMoreData = array.size() == pageSize;
                // An empty page leaves dataList and pageNO unchanged, so the next call asks for
                // the same offset again.
                if (!array.isEmpty()) {
                    dataList.addAll(array);
                    pageNO++;
                    notifyDataSetChanged();
                }

                if (!hasNoMoreData) {
                    enableLoadMore(false);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ui_header_index, parent, false);
        return new TreatBannerViewHolder(v);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

}
