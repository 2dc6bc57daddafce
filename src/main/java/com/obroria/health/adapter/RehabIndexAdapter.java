/*
 * Drives a RecyclerView rehab home page from one RehabIndexData, which fetchData loads. The page
 * has an optional banner row, a header, one row of treat cards built by hand, a second header, and
 * then one grid cell per pro-treat item. Row positions depend on beginIndex: it is 1 while the
 * banner is a list row, and 0 after bindBannerControl moves the banner outside, which shifts every
 * later row up by one. getItemViewType and onCreateViewHolder pass ItemType ordinals between them.
 * Clicks on cards and banner slides open BaseActivity screens after a login check.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.obroria.common.WRCallBack;
import com.obroria.health.R;
import com.obroria.health.WELLApp;
import com.obroria.health.activities.BaseActivity;
import com.obroria.health.activities.NewsDetailActivity;
import com.obroria.health.bean.RehabIndexData;
import com.obroria.health.bean.WRAssessProject;
import com.obroria.health.bean.WRNews;
import com.obroria.health.bean.WRProTreatDisease;
import com.obroria.health.bean.WRTreatDisease;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.UrlType;
import com.obroria.health.tools.UMengHelper;
import com.obroria.health.widget.TreatBannerViewHolder;
import com.youth.banner.Banner;

import prirorex.library.network.JsonParser;
import prirorex.library.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;

public class RehabIndexAdapter extends RecyclerView.Adapter<TreatBannerViewHolder> {
    final protected Context context;
    ViewGroup  rooter;
    /**
     * Null until setData is called; while it is null the adapter reports no rows, no banner and no
     * headers.
     */
    RehabIndexData data;
    /**
     * Set either by bindBannerControl or from the holder of the bound banner row; initBanner
     * configures whichever banner is current.
     */
    Banner banner;
    /**
     * True once the banner lives outside the list; beginIndex then drops from 1 to 0 and marks the
     * first header's position.
     */
    boolean bannerOutsideFlag = false;
    int  beginIndex = 1;

    public RehabIndexAdapter(Context context, ViewGroup rooter) {
        this.context = context;
        this.rooter = rooter;
    }

    /**
     * Call this before the fetchData response arrives, because in outside mode only fetchData
     * calls initBanner.
     */
    public void bindBannerControl(Banner banner) {
        this.banner = banner;
        bannerOutsideFlag = true;
        beginIndex = 0;
    }

    public void setData(RehabIndexData data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    public boolean isBanner(int position) {
        return data != null && !bannerOutsideFlag && position == 0;
    }

    public Banner getBanner() {
        return banner;
    }

    /**
     * The headers sit at beginIndex and beginIndex + 2, with the scroll row of treats between
     * them.
     */
    public boolean isHeader(int position) {
        return data != null && (position == beginIndex || position == beginIndex + 2);
    }

    public enum ItemType {
        banner, section, scroll, common;
        /**
         * Common grid cells take a span of 3 and every other type takes 6, so a common cell is
         * half as wide as any other row.
         */
        public int getSpanCount() {
            int span = 6;
            switch (this) {
                case common:
                    span = 3;
                    break;
            }
            return span;
        }
    }

    /**
     * With the inline banner (beginIndex 1), rows run 0 banner, 1 section, 2 scroll, 3 section,
     * then common from 4 on; after bindBannerControl they run 0 section, 1 scroll, 2 section, then
     * common from 3 on.
     */
    ItemType itemTypeForPosition(int position) {
        return isBanner(position) ? ItemType.banner :
                (isHeader(position) ? ItemType.section
                        : position == beginIndex + 1 ? ItemType.scroll : ItemType.common);
    }

    public int getColumnCount(int position) {
        ItemType itemType = itemTypeForPosition(position);
        return itemType.getSpanCount();
    }

    @Override
    public TreatBannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the ItemType ordinal returned by getItemViewType. Only common cells get the
        // shared click listener here; treat cards get it in addTreat.
        ItemType itemType = ItemType.values()[viewType];
        View layout = null;
        switch (itemType) {
            case common:
                layout = LayoutInflater.from(context).inflate(R.layout.item_grid_style_4_3, null, false);
                layout.setOnClickListener(onClickListener);
                break;
            case banner:
                layout = LayoutInflater.from(context).inflate(R.layout.ui_header_scroll, null, true);
                break;
            case section:
                layout = LayoutInflater.from(context).inflate(R.layout.ui_header_index, null, false);
                break;
            case scroll:
                layout = LayoutInflater.from(context).inflate(R.layout.item_list_scroll, null, true);
                break;
        }

        return new TreatBannerViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(TreatBannerViewHolder holder, int position) {
        ItemType itemType = itemTypeForPosition(position);
        switch (itemType) {
            case common:
                // Grid cells come after the optional banner, the two headers and the scroll row;
                // with beginIndex 1, position 4 maps to pro-treat index 0.
                int index = position - (beginIndex + 2 + 1);
                WRProTreatDisease treat = data.getProTreat().get(index);
                // Adding 2000 lets the shared click listener tell pro-treat cells apart from treat
                // cards, whose tags start at 1000.
                holder.rootView.setTag(index + 2000);
                holder.textView.setText(treat.diseaseName);
                SimpleDraweeView drawView = (SimpleDraweeView) holder.imageView;
                drawView.setImageURI(Uri.parse(treat.imageUrl));

                int state = treat.state;
                // A non-zero state shows the detail label, and the click listener ignores items in
                // that state.
                holder.detailTextView.setVisibility(state == 0 ? View.INVISIBLE : View.VISIBLE);
                break;
            case banner:
                if (holder.banner != null) {
                    // The inline banner view comes from the holder, so every bind of row 0
                    // replaces the field and configures the banner again.
                    banner = holder.banner;
                    initBanner();
                }
                break;
            case section:
                // The first header introduces the treat scroll row and the second introduces the
                // pro-treat grid.
                if (position == beginIndex) {
                    holder.textView.setText(R.string.main_well_treat);
                    holder.imageView.setImageResource(R.mipmap.index_icon_treat);
                } else {
                    holder.textView.setText(R.string.main_well_pro_treat);
                    holder.imageView.setImageResource(R.mipmap.index_icon_pro_treat);
                }
                break;
            case scroll: {
                // The cards are rebuilt from data.getTreat() on every bind rather than kept in the
                // holder.
                addTreat(holder.scrollContentView);
                break;
            }
        }
    }

    void initBanner() {
        // Needs data to be non-null because setImages reads data.getBanner(); it runs from
        // onBindViewHolder for the inline banner and from fetchData for an outside one.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WELLApp.getWidth(), WELLApp.getHeight_9());
        banner.setLayoutParams(param);
        banner.setDelayTime(4000);
        banner.setOnBannerClickListener(new Banner.OnBannerClickListener() {
            @Override
            public void OnBannerClick(View view, int position) {
                // The click position is lowered by one before it indexes the banner list, so
                // position 1 selects the first BannerInfo.
                actionOnBanner(position - 1);
            }
        });
        banner.setBannerStyle(1);
        banner.setImages(data.getBanner(), new Banner.OnLoadImageListener() {
            @Override
            public void OnLoadImage(ImageView view, Object object) {
                // Each image object is a BannerInfo from data.getBanner(), and xUtils loads it
                // from its imageUrl.
                RehabIndexData.BannerInfo info = (RehabIndexData.BannerInfo) object;
                x.image().bind(view, info.imageUrl);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        ItemType itemType = itemTypeForPosition(position);
        return itemType.ordinal();
    }

    @Override
    public int getItemCount() {
        // Counts the optional banner row, two headers, the scroll row and one cell per pro-treat
        // item; five items with the inline banner give 1 + 2 + 1 + 5 = 9 rows. The count is 0
        // until data arrives.
        return data == null ? 0 : beginIndex + 2 + 1 + data.getProTreat().size();
    }

    void addTreat(LinearLayout linearLayout) {
        // Clears the cards from an earlier bind, because the same LinearLayout can be bound again.
        linearLayout.removeAllViews();
        int spacing = (int) context.getResources().getDimension(R.dimen.padding);
        int index = 0;
        for (WRTreatDisease treat : data.getTreat()) {
            View layout = LayoutInflater.from(context).inflate(R.layout.item_scroll_style_4_3, null, false);
            TreatBannerViewHolder vh = new TreatBannerViewHolder(layout);
            vh.rootView.setTag(index + 1000);
            vh.textView.setText(treat.getDiseaseName());
            SimpleDraweeView drawView = (SimpleDraweeView) vh.imageView;
            drawView.setImageURI(Uri.parse(treat.getImageUrl()));

            int state = treat.state;
            vh.detailTextView.setVisibility(state == 0 ? View.INVISIBLE : View.VISIBLE);

            // Each card gets left padding and only the last also gets right padding, so neighbours
            // sit one spacing apart and the row ends one spacing from its edge.
            if (index != data.getTreat().size() - 1) {
                layout.setPadding(spacing, spacing, 0, spacing / 2);
            } else
                layout.setPadding(spacing, spacing, spacing, spacing / 2);

            linearLayout.addView(layout);
            // The tag index + 1000 maps back to data.getTreat() in onClickListener; treat tags
            // stay below the 2000 pro-treat range only while there are fewer than 1000 treats.
            layout.setTag(index + 1000);
            layout.setOnClickListener(onClickListener);

            index++;
        }
    }

    // Tags from 2000 mark pro-treat grid items, tags from 1000 mark treat scroll items.
    final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags are Integers set in onBindViewHolder and addTreat; for example, tag 2003
            // selects pro-treat item 3 and tag 1001 selects treat item 1.
            int tag = (int) v.getTag();
            BaseActivity activity = (BaseActivity) context;
            // Nothing happens when authorLogin returns false, and after login only items with
            // state 0 open a screen.
            if (!activity.authorLogin())
                return;

            if (tag >= 2000) {
                WRProTreatDisease treat = data.getProTreat().get(tag - 2000);
                if (treat.state == 0)
                    activity.showRehabWithProTreatDisease(treat);
            } else {
                WRTreatDisease disease = data.getTreat().get(tag - 1000);
                if (disease.state == 0)
                    activity.showRehabWithDisease(disease, true);
            }
        }
    };

    public void fetchData(final WRCallBack.OnRequestFinished callback) {
        String url = NetworkService.GetFormatUrl(UrlType.urlTreatIndex);
        NetworkUtils.request(context, url, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String responseString) {
                JsonParser parser = new JsonParser(responseString);
                String errorMessage = null;
                if (parser.isSuccess()) {
                    String content = parser.resultObject.toString();
                    Gson gson = new Gson();
                    // Gson fills the model first; the content is parsed a second time below only
                    // to collect the banner extras.
                    RehabIndexData data = gson.fromJson(content, RehabIndexData.class);

                    try {
                        JSONObject json = new JSONObject(content);
                        // Each banner's nested extra object is copied as JSON text into the
                        // BannerInfo at the same index, so actionOnBanner can later decode it into
                        // the class its type needs. If there is no banner array, the loop does not
                        // run.
                        JSONArray array = json.optJSONArray("banner");
                        for (int i = 0; array != null && i < array.length(); ++i) {
                            JSONObject obj = array.optJSONObject(i).optJSONObject("extra");
                            if (obj != null)
                                data.getBanner().get(i).extra = obj.toString();
                        }
                    } catch (Exception e) {
                        // A failure here still lets setData below show the parsed model, but the
                        // callback then gets onFailed with this message.
                        errorMessage = e.getMessage();
                        e.printStackTrace();
                    }
                    setData(data);

                    // An outside banner is not a list row, so onBindViewHolder never configures
                    // it; it is set up here once the data has arrived.
                    if (bannerOutsideFlag)
                        initBanner();
                } else
                    errorMessage = parser.errorMessage;

                // callback may be null; on success it receives null rather than the data, which
                // stays in this adapter.
                if (errorMessage == null) {
                    if (callback != null)
                        callback.onSuccess(null);
                } else if (callback != null)
                    callback.onFailed(errorMessage);
            }
        });
    }

    /**
     * Indexed by BannerInfo.type, so the constant order follows the server's numbering: type 0 is
     * Unknown and type 5 is Article.
     */
    public enum BannerActionType {
        BannerActionTypeUnknown,
        BannerActionTypeAssess,
        BannerActionTypeMuscle,
        BannerActionTypeTreat,
        BannerActionTypeProTreat,
        BannerActionTypeArticle
    }

    void actionOnBanner(int index) {
        RehabIndexData.BannerInfo banner = data.getBanner().get(index);
        // A type past the last constant skips every action but is still logged below.
        if (banner.type < BannerActionType.values().length) {
            BannerActionType type = BannerActionType.values()[banner.type];
            BaseActivity activity = (BaseActivity) context;
            String extra = "";
            // Unknown needs no login and leaves extra empty; every other type returns early,
            // without the analytics event, when authorLogin returns false.
            if (type != BannerActionType.BannerActionTypeUnknown) {
                if (!activity.authorLogin())
                    return;

                // extra holds the JSON text that fetchData stored.
                extra = banner.extra.toString();
            }
            Gson gson = new Gson();
            Object obj;

            // Unknown and Muscle do nothing here; every other type decodes extra with Gson into
            // its matching bean and opens that screen.
            switch (type) {
                case BannerActionTypeAssess: {
                    obj = gson.fromJson(extra, WRAssessProject.class);
                    activity.showAssessWithProject((WRAssessProject) obj);
                    break;
                }
                case BannerActionTypeMuscle:
                    break;
                case BannerActionTypeTreat: {
                    obj = gson.fromJson(extra, WRTreatDisease.class);
                    activity.showRehabWithDisease((WRTreatDisease) obj, true);
                    break;
                }
                case BannerActionTypeProTreat: {
                    obj = gson.fromJson(extra, WRProTreatDisease.class);
                    activity.showRehabWithProTreatDisease((WRProTreatDisease) obj);
                    break;
                }
                case BannerActionTypeArticle: {
                    obj = gson.fromJson(extra, WRNews.class);
                    NewsDetailActivity.show(context, (WRNews) obj);
                    break;
                }
            }
        }

        // Reached both for out-of-range types and for banners that were acted on; the local banner
        // here is the BannerInfo, not the Banner field.
        UMengHelper.eventForBannerHome(context, banner.title);
    }
}
