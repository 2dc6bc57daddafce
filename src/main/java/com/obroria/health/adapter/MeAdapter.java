/*
 * Backs a sticky-header settings list in which items, imageIds and sectionCounts are fixed
 * parallel arrays. getView draws row i from items[i] and imageIds[i], and getHeaderId groups rows
 * into sections through getSection. The same adapter is the click listener. A click resolves the
 * row to its icon id and switches on that id to open an activity, show a web page, log an event or
 * start an upgrade check. The context is cast to BaseActivity for the login check, the web view
 * and the upgrade dialogs, so it must be one.
 */
package com.obroria.health.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obroria.common.WRCallBack;
import com.obroria.health.R;
import com.obroria.health.activities.AboutWELLActivity;
import com.obroria.health.activities.BaseActivity;
import com.obroria.health.activities.BindActivity;
import com.obroria.health.activities.ComplainActivity;
import com.obroria.health.activities.DownloadActivity;
import com.obroria.health.activities.ExpertListActivity;
import com.obroria.health.activities.UserBasicInfoActivity;
import com.obroria.health.request.NetworkService;
import com.obroria.health.request.UrlType;
import com.obroria.health.tools.UMengHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Settings list whose seven rows are grouped under sticky section headers. The row count comes from
 * items, so sectionCounts must add up to items.length.
 */
public class MeAdapter extends BaseAdapter implements StickyListHeadersAdapter, AdapterView.OnItemClickListener {
    /**
     * Row labels as string resource ids. Position i here pairs with imageIds[i], so both arrays
     * must keep the same order and length.
     */
    final int[] items = new int[]{R.string.bind, R.string.video_download, R.string.improve_well, R.string.about_well, R.string.well_protocol, R.string.well_upgrade, R.string.well_expert};
    /**
     * Row icons, which onItemClick also uses as the key that picks a row's action, so each row
     * needs a distinct icon among the switch cases.
     */
    final int[] imageIds = new int[]{R.mipmap.well_setting_icon_bind, R.mipmap.well_setting_icon_download,
            R.mipmap.well_setting_icon_improve, R.mipmap.well_setting_icon_contact, R.mipmap.well_setting_icon_protocol,
            R.mipmap.well_setting_icon_upgrade, R.mipmap.well_setting_icon_expert};
    /**
     * Rows per section: 1+1+3+1+1 = 7, matching items.length. A row past the total gets section -1
     * from getSection.
     */
    final int[] sectionCounts = new int[]{1, 1, 3, 1, 1};
    Context context = null;
    private LayoutInflater inflater;

    /**
     * Keeps the context for string lookups and caches one inflater for both row and header views.
     */
    public MeAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.items.length;
    }

    @Override
    public Object getItem(int i) {
        // Returns the boxed string resource id, not the label text.
        return this.items[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Standard recycling: a new row is inflated once and its two child views are cached in a
        // ViewHolder tag. Later calls reuse that holder and only rebind the text and icon.
        View rowView = view;
        ViewHolder viewHolder;
        if (rowView == null) {
            viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.item_list_style_1, viewGroup, false);
            viewHolder.textView = (TextView) rowView.findViewById(R.id.text_view);
            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.image_view);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        String str = context.getString(items[i]);
        viewHolder.textView.setText(str);
        viewHolder.imageView.setImageResource(imageIds[i]);

        return rowView;
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        // Header views are recycled the same way as rows, with the holder kept in the view's tag.
        HeaderViewHolder holder;
        if (view == null) {
            holder = new HeaderViewHolder();
            view = inflater.inflate(R.layout.ui_default_section_header, viewGroup, false);
            holder.textView = (TextView) view.findViewById(R.id.text_view);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        return view;
    }

    @Override
    public long getHeaderId(int i) {
        // Rows with the same section number share one sticky header. For example, rows 2, 3 and 4
        // all give id 2.
        return getSection(i);
    }

    /**
     * Maps a row index to its section by running totals of sectionCounts. Example: index 3 meets
     * the totals 1, 2, 5 and returns section 2 because 3 < 5. Index 7 or more returns -1.
     */
    int getSection(int index) {
        int currentStart = 0;
        for (int i = 0; i < this.sectionCounts.length; i++) {
            currentStart += sectionCounts[i];
            if (index < currentStart) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is ignored, and every other position is shifted down by one before indexing
        // items. So list position 1 maps to the bind row at index 0.
        if (i == 0) {
            return;
        }

        int index = i - 1;
        String title = context.getString(items[index]);
        Intent intent = null;
        String alertMessage = null;
        // Throws ClassCastException if the adapter was built with a context that is not a
        // BaseActivity.
        BaseActivity activity = (BaseActivity) context;

        // the first two items require a logged-in user
        if (index > 1 || activity.authorLogin()) {
            // The action is chosen by the row's icon id rather than its index. Reordering items
            // and imageIds together therefore keeps each action with its row.
            int imageId = imageIds[index];
            switch (imageId) {
                case R.mipmap.well_setting_icon_basic:
                    intent = new Intent(context, UserBasicInfoActivity.class);
                    break;

                case R.mipmap.well_setting_icon_bind: //绑定
                    intent = new Intent(context, BindActivity.class);
                    break;

                case R.mipmap.well_setting_icon_cache:
                    alertMessage = context.getResources().getString(R.string.success_clear_cache);
                    break;

                case R.mipmap.well_setting_icon_download: //离线下载

                    intent = new Intent(context, DownloadActivity.class);
                    break;

                case R.mipmap.well_setting_icon_expert:
                    intent = new Intent(context, ExpertListActivity.class);
                    break;

                case R.mipmap.well_setting_icon_improve:
                    UMengHelper.eventForMe(context, "complain");
                    intent = new Intent(context, ComplainActivity.class);
                    break;

                case R.mipmap.well_setting_icon_notification: //消息提醒
                    alertMessage = context.getResources().getString(R.string.building);
                    break;

                case R.mipmap.well_setting_icon_contact: //关于WELL
                    UMengHelper.eventForMe(context, "about");
                    intent = new Intent(context, AboutWELLActivity.class);
                    break;

                case R.mipmap.well_setting_icon_protocol: { //用户协议
                    UMengHelper.eventForMe(context, "protocol");
                    // The agreement URL opens in a web view titled with the row label instead of
                    // an activity, so intent stays null for this row.
                    String url = NetworkService.GetFormatUrl(UrlType.urlAgreementUrl);
                    BaseActivity.showWebView(context, title, url);
                    break;
                }

                case R.mipmap.well_setting_icon_upgrade:  //升级
                    UMengHelper.eventForMe(context, "upgrade");
                    // The upgrade check runs asynchronously; checkForUpgrade is what clears the
                    // progress indicator it shows.
                    checkForUpgrade();
                    break;

            }

            // Only rows that set an intent launch an activity, and each gets the row label as its
            // "title" extra.
            if (intent != null) {
                intent.putExtra("title", title);
                context.startActivity(intent);
            }

            // A toast appears only when a case set a non-empty message.
            if (!TextUtils.isEmpty(alertMessage)) {
                Toast.makeText(context, alertMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a progress indicator, then asks the BaseActivity to check for an upgrade with two
     * listeners. Request success, request failure, an unfinished check, a finished upgrade and an
     * already-current version each call hideProgress. On failure the user gets a retry prompt
     * whose OK calls this method again, restarting with a fresh progress indicator; cancel does
     * nothing.
     */
    void checkForUpgrade() {
        final BaseActivity baseActivity = (BaseActivity) this.context;
        baseActivity.showProgress(R.string.loading_upgrade);

        WRCallBack.OnRequestFinished callback = new WRCallBack.OnRequestFinished() {
            @Override
            public void onSuccess(Object object) {
                baseActivity.hideProgress();
            }

            @Override
            public void onFailed(String message) {
                baseActivity.hideProgress();
                baseActivity.retry(baseActivity.getString(R.string.error_upgrade), new WRCallBack.OnOKCancelCallBack() {
                    @Override
                    public void onOK() {
                        checkForUpgrade();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        };

        BaseActivity.CheckUpgradeCallBack upgradeCallBack = new BaseActivity.CheckUpgradeCallBack() {
            @Override
            public void onCheckUpgradeFinished(boolean finished) {
                // Only an unfinished check hides the progress here. After a finished check, hiding
                // falls to onUpgradeFinished or onCurrentIsLatestVersion.
                if (!finished) {
                    baseActivity.hideProgress();
                }
            }

            @Override
            public void onUpgradeFinished() {
                baseActivity.hideProgress();
            }

            @Override
            public void onCurrentIsLatestVersion() {
                baseActivity.hideProgress();
                baseActivity.alert(baseActivity.getString(R.string.latest_version));
            }
        };
        baseActivity.checkUpgrade(callback, false, upgradeCallBack);
    }

    /**
     * Caches a row's text and icon views so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView textView;
        ImageView imageView;
    }

    class HeaderViewHolder {
        TextView textView;
    }
}
