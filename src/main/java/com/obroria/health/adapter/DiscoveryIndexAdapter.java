/*
 * Feeds the discovery page: an optional banner row, a category header row, then one cell per
 * category from DiscoveryIndexData. fetchData loads that data over the network, stores it with
 * setData and starts an outside banner. The banner is either a row inside the list, picked up from
 * its holder during binding, or an outside Banner handed to bindBannerControl. The outside case
 * removes the banner row and moves the header to position 0. Category cells carry their Category
 * in the view tag so one listener can open the matching news list, and banner clicks open a news
 * detail.
 */
package com.obroria.health.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obroria.common.WRCallBack;
import com.obroria.health.R;
import com.obroria.health.WELLApp;
import com.obroria.health.activities.NewsDetailActivity;
import com.obroria.health.activities.NewsListActivity;
import com.obroria.health.bean.DiscoveryIndexData;
import com.obroria.health.bean.WRNews;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.UrlType;
import com.obroria.health.tools.UMengHelper;
import com.obroria.health.widget.DiscoveryBannerViewHolder;
import com.youth.banner.Banner;

import prirorex.library.network.ObjectRequest;

import org.xutils.x;

public class DiscoveryIndexAdapter extends RecyclerView.Adapter<DiscoveryBannerViewHolder>{

    private static final int ITEM_VIEW_TYPE_BANNER = 0;
    private static final int ITEM_VIEW_TYPE_HEADER = 1;
    private static final int ITEM_VIEW_TYPE_ITEM = 2;
    protected final Context context;
    DiscoveryIndexData data;
    Banner banner;
    /**
     * True once bindBannerControl has attached an outside banner; from then on no list row is a
     * banner.
     */
    boolean bannerOutsideFlag=false;
    /**
     * Position of the header row: 1 when an inline banner sits at 0, and 0 with an outside banner.
     */
    int beginIndex=1;
    public void bindBannerControl(Banner b){
        this.banner = b;
        this.bannerOutsideFlag=true;
        this.beginIndex=0;
    }
    public DiscoveryIndexAdapter(Context context){
        this.context=context;
    }

    public void setData(DiscoveryIndexData data){
        this.data=data;
        this.notifyDataSetChanged();
    }

    public boolean isBanner(int position){
        return this.data!=null&&!bannerOutsideFlag&&position==0;
    }

    public Banner getBanner(){
        return this.banner;
    }

     public boolean isHeader(int position){
        return this.data!=null&&position==this.beginIndex;
     }

    /**
     * Span per row: 2 for the banner and header rows, 1 for each category cell.
     */
    public int getColumnCount(int position){
        return isHeader(position)|| isBanner(position) ? 2:1;
    }

    @Override
    public DiscoveryBannerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        if(i==ITEM_VIEW_TYPE_HEADER) {
            Activity activity=(Activity) context;
            // Header and banner layouts use the Activity's inflater with no parent, so the context
            // has to be an Activity.
            view=activity.getLayoutInflater().inflate(R.layout.ui_header_index,null);
        } else if (i == ITEM_VIEW_TYPE_BANNER) {
            Activity activity=(Activity) context;
            view=activity.getLayoutInflater().inflate(R.layout.ui_header_scroll,null);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_grid_style_4_3, null, false);
            // Only category cells get this listener, which reads the Category tag set during
            // binding.
            view.setOnClickListener(itemClickedListener);
        }
            DiscoveryBannerViewHolder holder=new DiscoveryBannerViewHolder(view);
            return holder;
    }

    @Override
    public void onBindViewHolder(DiscoveryBannerViewHolder viewHolder, int i) {
        if(isBanner(i)) {
            // An inline banner is configured each time its row binds, and it reads the current
            // data.
            if(viewHolder.banner!=null){
                this.banner=viewHolder.banner;
                initBanner();
            }
        } else if(isHeader(i)){
            viewHolder.textView.setText(R.string.main_category);
            viewHolder.imageView.setImageResource(R.mipmap.index_icon_category);

        } else {
            // Categories start right after the header. Example: with an inline banner, position 2
            // reads category 0; with an outside banner, position 1 does.
            DiscoveryIndexData.Category object= data.getCategory().get(i-(this.beginIndex+1));
            viewHolder.textView.setText(object.name);

            SimpleDraweeView drawView=(SimpleDraweeView) viewHolder.imageView;
            drawView.setImageURI(Uri.parse(object.logoImgUrl));
            viewHolder.rootView.setTag(object);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header is checked first. The two never share a position, because an inline banner
        // sits at 0 and the header is then at 1.
        return isHeader(position) ? ITEM_VIEW_TYPE_HEADER :isBanner(position) ? ITEM_VIEW_TYPE_BANNER : ITEM_VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // No data means no rows. Otherwise the count is the banner (if inline), the header and the
        // categories: 6 categories give 8 rows inline, or 7 with an outside banner.
        return this.data==null ? 0 : this.beginIndex+1+this.data.getCategory().size();
    }

    public void fetchData(final WRCallBack.OnFinished callback){
        String url= NetworkService.GetFormatUrl(UrlType.urlDiscoveryIndex);
        ObjectRequest request=new ObjectRequest(DiscoveryIndexData.class);
        request.request(context, url, new ObjectRequest.ObjectRequestFinished() {
            @Override
            public void onFinished(Object object, String err) {
                // err is not checked. A null object leaves zero rows and no banner to set up.
                // Data must be set before initBanner, which reads it.
                DiscoveryIndexAdapter.this.setData((DiscoveryIndexData) object);
                // An inline banner is set up when its row binds, so only the outside banner is
                // started here.
                if(bannerOutsideFlag&&object!=null){
                    initBanner();
                }
                if(callback!=null){
                    callback.OnFinished(null);
                }
            }
        });
    }
    /**
     * Needs both banner and data to be set. It sizes the banner to WELLApp.getWidth() by
     * WELLApp.getHeight_9().
     */
    void initBanner(){
        banner.setLayoutParams(new RelativeLayout.LayoutParams(WELLApp.getWidth(),WELLApp.getHeight_9()));
        banner.setDelayTime(4000);
        banner.setBannerStyle(1);
        banner.setImages(data.getBanner(), new Banner.OnLoadImageListener() {
            @Override
            public void OnLoadImage(ImageView view, Object o) {
                WRNews news = (WRNews) o;
                x.image().bind(view, news.imageUrl);
            }
        });
        banner.setOnBannerClickListener(new Banner.OnBannerClickListener() {
            @Override
            public void OnBannerClick(View view, int position) {
                // The click position is lowered by one before it indexes the banner list, so
                // position 1 opens the first news item.
                DiscoveryIndexAdapter.this.actionOnBanner(position - 1);
            }
        });
    }
    /**
     * Opens the news detail and logs a banner event keyed by the news title.
     */
    void actionOnBanner(int position){
        WRNews news = data.getBanner().get(position);
        NewsDetailActivity.show(context,news);
        UMengHelper.eventForBannerDiscovery(context,news.title);
    }
    final View.OnClickListener itemClickedListener=new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            DiscoveryIndexData.Category category=(DiscoveryIndexData.Category) view.getTag();
            NewsListActivity.show(context, category);
        }
    };
}
