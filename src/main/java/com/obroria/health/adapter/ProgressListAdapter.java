/*
 * Feeds a sticky-header list with two kinds of rows from the health-progress request: assessment
 * summaries followed by rehabilitation plans, sharing one index space in which positions below
 * assessInfoList.size() are assessments. The progress type chosen at construction limits which
 * lists loadData fills and which sizes getCount adds up. Headers split the rows into at most two
 * sections, assessments first. A tapped row starts a detail request for its item and on success
 * opens the assessment detail or rehabilitation screen; the context must be a BaseActivity for the
 * progress indicator and error display.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.obroria.common.Global;
import com.obroria.common.WRCallBack;
import com.obroria.common.WREnum;
import com.obroria.health.R;
import com.obroria.health.activities.BaseActivity;
import com.obroria.health.activities.ProTreatRehabActivity;
import com.obroria.health.activities.ProgressAssessDetailActivity;
import com.obroria.health.bean.WRAssessDetail;
import com.obroria.health.bean.WRAssessInfo;
import com.obroria.health.bean.WRProTreatRehab;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.UrlType;
import com.obroria.health.widget.DefaultStyleViewHolder;

import prirorex.library.network.JsonParser;
import prirorex.library.network.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * 用于在我的健康进展中显示体检评估和康复情况
 */
public class ProgressListAdapter extends BaseAdapter implements StickyListHeadersAdapter, AdapterView.OnItemClickListener {
    /**
     * Used for resources and requests, and cast to BaseActivity when a row is tapped.
     */
    Context context;
    LayoutInflater inflater;

    // 当前的进展类型
    WREnum.ProgressType type;

    // 体检评估整合后的体检评估信息对象
    List<WRAssessInfo> assessInfoList = new LinkedList<WRAssessInfo>();
    // 康复进展信息对象
    List<WRProTreatRehab> proTreatRehabList = new LinkedList<WRProTreatRehab>();
    // List section headers。
    List<String> sectionTitlesList = new ArrayList<String>();

    /**
     * Formats a plan's full creation time for its row subtitle, using the device's default locale
     * and time zone.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ProgressListAdapter(Context context, WREnum.ProgressType type) {
        this.context = context;
        this.type = type;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        int count = 0;
        // For assess or rehab, loadData leaves the other list empty, so the matching list size
        // alone covers every row; all adds both.
        switch (type) {
            case all:
                count = assessInfoList.size() + proTreatRehabList.size();
                break;
            case assess:
                count = assessInfoList.size();
                break;
            case rehab:
                count = proTreatRehabList.size();
                break;
        }
        return count;
    }

    @Override
    public Object getItem(int i) {
        // Positions below the number of assessments map to assessments, the rest to plans shifted
        // by that number. Example: with 2 assessments, position 3 returns plan 1.
        return i >= assessInfoList.size() ? proTreatRehabList.get(i - assessInfoList.size())
                : assessInfoList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change when rows are reloaded.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DefaultStyleViewHolder viewHolder;
        // Views are reused through the holder stored in the tag; every reused view gets its text,
        // detail and image set again below.
        if (view == null) {
            view = inflater.inflate(R.layout.item_list_assess_selector, viewGroup, false);
            viewHolder = new DefaultStyleViewHolder(view);
            view.setTag(viewHolder);
        } else
            viewHolder = (DefaultStyleViewHolder) view.getTag();

        String title;
        String subTitle;
        String feedUrl;

        if (i < assessInfoList.size()) {
            WRAssessInfo assessInfo = assessInfoList.get(i);
            // The localized description pattern is filled with the assessment count and appended
            // directly to the project name.
            title = assessInfo.projectName
                    + String.format( Locale.getDefault(),
                    context.getResources().getString(R.string.progress_assess_desc), assessInfo.count);
            subTitle = context.getResources().getString(R.string.progress_assess_latest) + ":" + Global.shortDateString(assessInfo.createTime);
            feedUrl = assessInfo.imageUrl;
        } else {
            final WRProTreatRehab proTreatRehab = proTreatRehabList.get(i - assessInfoList.size());
            title = proTreatRehab.specialtyName + "-" + proTreatRehab.diseaseName;
            // Plans show the full date and time from dateFormat, while assessments show the short
            // date.
            subTitle = dateFormat.format(proTreatRehab.createTime);
            feedUrl = proTreatRehab.bannerImageUrl;
        }

        viewHolder.textView.setText(title);
        viewHolder.detailTextView.setText(subTitle);

        SimpleDraweeView drawView = (SimpleDraweeView) viewHolder.imageView;
        // Assessments supply imageUrl and plans bannerImageUrl; the chosen string is parsed as
        // given.
        drawView.setImageURI(Uri.parse(feedUrl));

        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder headerViewHolder;
        if (convertView == null) {
            headerViewHolder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.ui_progress_section_header, parent, false);
            headerViewHolder.textView = (TextView) convertView.findViewById(R.id.text_view);
            headerViewHolder.textView.setGravity(Gravity.CENTER);
            convertView.setTag(headerViewHolder);
        } else
            headerViewHolder = (HeaderViewHolder) convertView.getTag();
        // Section 0 is the assessment header only when assessments exist; otherwise every row is a
        // plan and section 0 carries the rehabilitation title.
        int section = getSection(position);
        String text = context.getString(R.string.my_rehab);
        if (section == 0 && assessInfoList.size() > 0) {
            text = context.getString(R.string.my_assess);
        }
        headerViewHolder.textView.setText(text);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // The section number doubles as the header id, so rows that share it share one sticky
        // header.
        return getSection(position);
    }

    int getSection(int position) {
        // Example: with 2 assessments and 3 plans, positions 0 and 1 give 0 and positions 2 to 4
        // give 1; with no assessments every position gives 0.
        return assessInfoList.size() > 0 && position >= assessInfoList.size() ? 1 : 0;
    }

    /**
     * Kept in the header view's tag so recycled headers skip findViewById.
     */
    class HeaderViewHolder {
        TextView textView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the same index split as getItem to choose which detail request to start.
        if (position >= assessInfoList.size())
            fetchProTreatDetail(proTreatRehabList.get(position - assessInfoList.size()));
        else
            fetchAssessDetail(assessInfoList.get(position));
    }

    /**
     * Loads both kinds of progress in one request and replaces the current rows. Once a response
     * arrives, a given callback gets onSuccess either way: with null after the rows are replaced,
     * or with the parser's error message when the response reports failure, in which case the old
     * rows stay.
     */
    public void loadData(@Nullable final WRCallBack.OnRequestFinished callBack) {
        String url = NetworkService.GetFormatUrl(UrlType.urlUserGetWell);
        String requestUrl = String.format(url);
        NetworkUtils.request(context, requestUrl, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String response) {
                JsonParser parser = new JsonParser(response);
                if (parser.isSuccess()) {
                    JSONObject jObject = (JSONObject) parser.resultObject;
                    // Dates in the response are parsed with this pattern, the same one dateFormat
                    // uses for subtitles.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    // Each list is filled only when the type includes it. The rows of an earlier
                    // call are dropped first, so a reload shows each row once.
                    assessInfoList.clear();
                    proTreatRehabList.clear();
                    // Assessments are read for all and assess; an absent or empty assList leaves
                    // the list empty.
                    if (type != WREnum.ProgressType.rehab) {
                        JSONArray assess = jObject.optJSONArray("assList");
                        if (assess != null && assess.length() > 0) {
                            String text = assess.toString();
                            List<WRAssessInfo> array = gson.fromJson(text, new TypeToken<List<WRAssessInfo>>() {
                            }.getType());
                            assessInfoList.addAll(array);
                        }
                    }
                    // Plans are read from proList for all and rehab, under the same rule.
                    if (type != WREnum.ProgressType.assess) {
                        JSONArray protreat = jObject.optJSONArray("proList");
                        if (protreat != null && protreat.length() > 0) {
                            String text = protreat.toString();
                            List<WRProTreatRehab> array = gson.fromJson(text, new TypeToken<List<WRProTreatRehab>>() {
                            }.getType());
                            proTreatRehabList.addAll(array);
                        }
                    }
                    // Titles are rebuilt to match the lists: one per non-empty list, assessments
                    // first, so it holds zero, one or two entries.
                    sectionTitlesList.clear();
                    if (assessInfoList.size() > 0)
                        sectionTitlesList.add(context.getString(R.string.main_well_assess));
                    if (proTreatRehabList.size() > 0)
                        sectionTitlesList.add(context.getString(R.string.main_well_pro_treat));
                    // The list is refreshed only after both lists and the titles are in place.
                    notifyDataSetChanged();
                    if (callBack != null)
                        callBack.onSuccess(null);
                } else {
                    if (callBack != null)
                        callBack.onSuccess(parser.errorMessage);
                }
            }
        });
    }

    /**
     * 从服务器获取体检评估详情
     * @param assessInfo 当前获取的体检评估对应的信息对象
     */
    protected void fetchAssessDetail(@NonNull final WRAssessInfo assessInfo) {
        String api = NetworkService.GetFormatUrl(UrlType.urlUserGetAssessDetail);
        // The assessment's projectId fills the URL template.
        String requestUrl = String.format(api, assessInfo.projectId);
        final BaseActivity baseActivity = (BaseActivity) context;
        baseActivity.showProgress(null);
        NetworkUtils.request(context, requestUrl, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String response) {
                JsonParser parser = new JsonParser(response);
                List<WRAssessDetail> assessDetailList = null;
                String errorString = null;
                if (parser.isSuccess()) {
                    String text = parser.resultObject.toString();
                    Gson gson = new Gson();
                    assessDetailList = gson.fromJson(text, new TypeToken<List<WRAssessDetail>>(){}.getType());
                } else {
                    errorString = parser.errorMessage;
                }
                // The progress indicator is hidden before either outcome is shown.
                baseActivity.hideProgress();
                // A non-null error message selects the generic load error; otherwise the parsed
                // records go to the detail screen together with the summary they belong to.
                if (errorString != null)
                    baseActivity.showError(R.string.error_load_data);
                else
                    ProgressAssessDetailActivity.show(context, assessInfo, assessDetailList);
            }
        });
    }

    /**
     * 从服务器取得专病治疗的康复计划内容
     * @param indexItem 指定的对象
     */
    protected void fetchProTreatDetail(@NonNull final WRProTreatRehab indexItem) {
        String api = NetworkService.GetFormatUrl(UrlType.urlUserGetProTreatDetail);
        // The detail request is keyed by the plan's indexId, and the plan it returns, not the
        // row's summary object, is what opens the next screen.
        String requestUrl = String.format(api, indexItem.indexId);
        final BaseActivity baseActivity = (BaseActivity) context;
        baseActivity.showProgress(null);
        NetworkUtils.request(context, requestUrl, new NetworkUtils.NetworkCallBack() {
            @Override
            public void requestDidFinished(String response) {
                JsonParser parser = new JsonParser(response);
                WRProTreatRehab indexDetail = null;
                String errorString = null;
                if (parser.isSuccess()) {
                    String text = parser.resultObject.toString();
                    // Dates are parsed with the same pattern as in loadData.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    indexDetail = gson.fromJson(text, WRProTreatRehab.class);
                } else {
                    errorString = parser.errorMessage;
                }
                baseActivity.hideProgress();
                // As in fetchAssessDetail, a non-null error message shows the load error;
                // otherwise the parsed plan opens the rehabilitation screen.
                if (errorString != null)
                    baseActivity.showError(R.string.error_load_data);
                else
                    ProTreatRehabActivity.show(context, indexDetail);
            }
        });
    }
}
