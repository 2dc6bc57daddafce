/*
 * Drives the list of unfinished video downloads in the download screen. It starts and binds a
 * DownloadService and takes from its binder the media list and the map of Downloaders keyed by
 * url. The service's progress, completion and error messages arrive on a shared Handler, which
 * updates the row views by url. It moves a finished item out of the list, refreshes the completed
 * tab and the tab counter, and starts the next waiting item. Click and long-click handlers pause,
 * resume, start or delete a row. Because every Handler message is handled on one thread, one
 * download at a time reaches the DOWNLOADING state.
 */
package com.obroria.health.download.adapter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.obroria.common.WRDB;
import com.obroria.health.R;
import com.obroria.health.WELLApp;
import com.obroria.health.activities.DownloadActivity;
import com.obroria.health.download.bean.DownloadInfo;
import com.obroria.health.download.bean.LoadInfo;
import com.obroria.health.download.bean.MediaInfo;
import com.obroria.health.download.fragment.DownloadCompleteFragment;
import com.obroria.health.download.service.DownloadService;
import com.obroria.health.download.service.Downloader;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * 正在下载的视频列表适配器
 */
public class DownloadingAdapter extends BaseAdapter {

    /**
     * Message codes for the handler that is registered with the binder and with Downloader; for
     * the three public ones, msg.obj carries the url of the item concerned.
     */
    public static final int MSG_UPDATE_PROGRESS = 0;//更新下载进度
    public static final int MSG_UPDATE_COMPLETE = 1;//更新下载完成
    public static final int MSG_UPDATE_ERROR = 2;//更新下载失败
    /**
     * Posted only from refreshUI with no obj, so the handler sees a null url for it.
     */
    private static final int MSG_UPDATE_COUNT = 3;//更新下载中统计数量

    private ListView listView;

    /**
     * Url to the progress and state TextViews of the row last drawn for that url; getView fills
     * these so messages can update one row without rebuilding the list.
     */
    private Map<String, TextView> mProgressBars = new HashMap<>();
    private Map<String, TextView> mStates = new HashMap<>();
    /**
     * Replaced wholesale by the map handed over from the binder or callback; looked up by
     * MediaInfo.url everywhere.
     */
    private Map<String,Downloader> mDownloaders = new HashMap<>();

    private List<MediaInfo> mInfos = new ArrayList<>();//只维护要下载的MediaInfos列表
    /**
     * Empty-list hint found next to the ListView; shown whenever mInfos is empty.
     */
    private View mNullHint;
    private DownloadService.DownloadBinder mBinder;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the adapter. Everything it does touches views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            String url = (String) msg.obj;
            // MSG_UPDATE_COUNT carries no url; the service's map takes no null key.
            Downloader downloader = url != null ? mDownloaders.get(url) : null;

            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    if (downloader != null) {
                        LoadInfo loadInfo = downloader.getDownloaderInfors();
                        long complete = loadInfo.getComplete();
                        MediaInfo info = new MediaInfo();
                        // Uses the listed entry with the same url. If none matches, a fresh
                        // MediaInfo is kept, and its fileSize is used for the total shown.
                        for(MediaInfo mi:mInfos){
                            if(url.equals(mi.url)){
                                info = mi;
                                break;
                            }
                        }
                        TextView bar = mProgressBars.get(url);
                        if (bar != null) {
                            bar.setText(getProgressStr(complete) + "/" + getProgressStr(info.fileSize));
                        }
                        // Completion is judged by the downloader's counts, complete against file
                        // size, not by the listed fileSize. For example, 10485760 of 10485760
                        // bytes counts as done.
                        if (loadInfo != null && complete >= loadInfo.getFileSize()) {//下载完成
                            mProgressBars.remove(url);
                            mStates.remove(url);
                            if (downloader != null) {
                                // Tears down the finished downloader before saving its media
                                // record and dropping the row. The local variable is still used by
                                // saveMediaInfo below, after the map entry has been removed.
                                downloader.delete(url,false);
                                downloader.waitForDownload();
                                mDownloaders.remove(url);
                            }
                            if(info != null){
                                downloader.saveMediaInfo(info, true);
                                mInfos.remove(info);
                                // After the row is removed, the hint, the list, the tab label and
                                // the completed fragment are each refreshed, so all of them show
                                // the new count.
                                mNullHint.setVisibility(mInfos.size() > 0 ? View.GONE : View.VISIBLE);
                                notifyDataSetChanged();
                            }
                            //更新actionbar
                            RadioButton downloadingButton = (RadioButton)((Activity)context).findViewById(R.id.downloading);
                            downloadingButton.setText("未完成 ("+mInfos.size()+")");
                            DownloadCompleteFragment completeFragment = ((DownloadActivity)context).getDownloadComplete();
                            if(completeFragment != null){
                                completeFragment.update();
                            }

                            //下载下一个视频
                            downloadNext();
                        }
                    }
                    break;

                case MSG_UPDATE_ERROR:
                    TextView txtState = mStates.get(url);
                    if (txtState != null) {
                        txtState.setText("下载失败,点击重试");
                        txtState.setTextColor(Color.RED);
                    }
                    // A failure frees the slot only if no other downloader reports isDownloading.
                    // Then the first waiting item in list order is started.
                    boolean stillDownload = false;
                    Collection<Downloader> values = mDownloaders.values();
                    Iterator<Downloader> iterator = values.iterator();
                    while (iterator.hasNext()){
                        boolean b = iterator.next().isDownloading();
                        stillDownload |= b;
                    }
                    if (!stillDownload) {// 下载下一个视频
                        downloadNext();
                    }
                    break;
                case MSG_UPDATE_COUNT:
                    // Also run right after refreshUI. The tab shows a count only when there is at
                    // least one item, otherwise just the bare label.
                    mNullHint.setVisibility(mInfos.size() > 0 ? View.GONE : View.VISIBLE);
                    RadioButton downloadingButton = (RadioButton)((Activity)context).findViewById(R.id.downloading);
                    if(mInfos.size() >0){
                        downloadingButton.setText("未完成 ("+mInfos.size()+")");
                    }else{
                        downloadingButton.setText("未完成");
                    }
                    break;
            }
        }

        ;
    };
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The adapter's callback and handler are set on the binder, and the same handler is
            // set statically on Downloader, so both send their messages here.
            mBinder = (DownloadService.DownloadBinder) binder;
            mBinder.setDownloadCallback(callback);
            mBinder.setHandler(mHandler);
            Downloader.setHandler(mHandler);
            List<MediaInfo> infos = mBinder.getMediaInfos();
            Map<String, Downloader> downloaders = mBinder.getDownloaders();
            if (infos != null) {
                // The service data is adopted only when both exist and hold the same number of
                // entries. With an empty media list the loading view is swapped for the empty
                // hint. In any other mismatch the adapter keeps its current lists.
                if (downloaders == null || infos.size() != downloaders.size()) {
                    if (infos.size() == 0) {
                        ((Activity)context).findViewById(R.id.loading).setVisibility(View.GONE);
                        ((Activity)context).findViewById(R.id.download_null_hint).setVisibility(View.VISIBLE);
                    }
                } else {
                    mInfos = infos;
                    mDownloaders = downloaders;
                    refreshUI();
                }
            }
        }
    };

    /**
     * DownloadService传入的mDownloaders和infos的回调结口
     */
    protected DownloadCallback callback = new DownloadCallback() {

        @Override
        public void setMediaInfosAndDownloaders(final List<MediaInfo> infos, final Map<String, Downloader> downloaders) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (infos != null) {
                        mInfos = infos;
                        mDownloaders = downloaders;
                        refreshUI();
                    }
                }
            });
        }
    };
    private Context context;

    /**
     * Starts the service only when it is not already running, then always binds with
     * BIND_AUTO_CREATE. Each call should be matched by unBinder, since both use the same
     * connection.
     */
    public void refresh() {
        Intent intent = new Intent(context, DownloadService.class);
        if (!WELLApp.isDownloadServiceStart(context, "com.obroria.health.download.service.DownloadService")) {
            context.startService(intent);
        }
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);

    }


    public DownloadingAdapter(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
        // The ListView must already sit inside a parent that contains the download_null_hint view,
        // or later visibility updates have no view to act on.
        this.mNullHint = ((ViewGroup)listView.getParent()).findViewById(R.id.download_null_hint);
    }

    @Override
    public int getCount() {
        return mInfos.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the MediaInfo; callers must read mInfos for the data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        public TextView name;
        public TextView state;
        public ImageButton btnDelete;
        public TextView progress;
        public View contentLayout;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Reuses the completed-download row layout; a recycled view brings its ViewHolder back
            // through the tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.ui_download_complete, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.download_name);
            holder.state = (TextView) convertView.findViewById(R.id.download_state);
            holder.progress = (TextView) convertView.findViewById(R.id.download_progress);
            holder.contentLayout = convertView.findViewById(R.id.download_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MediaInfo info = mInfos.get(position);
        holder.name.setText(info.name);//视频名

        // Rows with no downloader keep whatever progress and state text the recycled view last
        // showed.
        Downloader downloader = mDownloaders.get(info.url);
        if (downloader != null) {
            LoadInfo loadInfo = downloader.getDownloaderInfors();
            if (loadInfo == null) {
                holder.progress.setText("");
            } else {
                holder.progress.setText(getProgressStr(loadInfo.getComplete()) + "/" + getProgressStr(loadInfo.getFileSize()));//文件大小
            }
            // Any state other than the four listed is shown as waiting, the same as INIT.
            switch (downloader.getState()) {
                case Downloader.INIT://等待中
                    holder.state.setText("等待中");
                    holder.state.setTextColor(Color.CYAN);
                    break;
                case Downloader.DOWNLOADING://正在下载
                    holder.state.setText("正在下载");
                    holder.state.setTextColor(0xffA5D501);
                    break;
                case Downloader.PAUSE://已暂停
                    holder.state.setText("已暂停");
                    holder.state.setTextColor(0xffFF8800);
                    break;
                case Downloader.ERROR://下载失败
                    holder.state.setText("下载失败");
                    holder.state.setTextColor(Color.RED);
                    break;
                default:
                    holder.state.setText("等待中");
                    holder.state.setTextColor(Color.CYAN);
                    break;

            }
        }

        // Registered on every draw, so the maps point to the views currently bound to this url,
        // which progress and error messages then update.
        mProgressBars.put(info.url, holder.progress);
        mStates.put(info.url, holder.state);
        return convertView;
    }

    private void refreshUI() {
        // Skips all view work once the activity is finishing. Otherwise it hides the loading view,
        // redraws the rows and posts MSG_UPDATE_COUNT to update the hint and the tab label.
        listView.setVisibility(View.VISIBLE);
        Activity activity = (Activity)context;
        if(!activity.isFinishing()){
            activity.findViewById(R.id.loading).setVisibility(View.GONE);
            notifyDataSetChanged();
            mHandler.sendEmptyMessage(MSG_UPDATE_COUNT);
        }
    }

    public void itemLongClick(final int position) {
        // The row is read when the dialog opens, since the list may shrink before the user confirms.
        final MediaInfo info = mInfos.get(position);
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(context.getString(R.string.delete_wraning))
                .setConfirmText(context.getString(R.string.ok))
                .setCancelText(context.getString(R.string.cancel)).
                        setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Confirming removes the partial file, calls waitForDownload on
                                // the item's downloader, and deletes the MediaInfo and
                                // DownloadInfo rows that match the url.
                                File targetFile = new File(info.localPath);
                                if (targetFile.exists() && targetFile.isFile()) {
                                    targetFile.delete();
                                }

                                Downloader downloader = mDownloaders.get(info.url);
                                if (downloader != null) {
                                    downloader.waitForDownload();
                                }

                                try {
                                    WhereBuilder whereBuilder = WhereBuilder.b();
                                    whereBuilder.and("url", "=", info.url);
                                    WRDB.getDb().delete(MediaInfo.class, whereBuilder);

                                    whereBuilder.and("url", "=", info.url);
                                    WRDB.getDb().delete(DownloadInfo.class, whereBuilder);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        sDialog.showCancelButton(false);
                                        // Success is checked by looking both records up again,
                                        // DownloadInfo by url and MediaInfo by uuid. Only when
                                        // both are gone does the dialog turn to success and the
                                        // row leave the list.
                                        boolean deleteSuccess = WRDB.getDb().findById(DownloadInfo.class, info.url) == null
                                                && WRDB.getDb().findById(MediaInfo.class, info.uuid) == null;
                                        if (deleteSuccess) {
                                            sDialog.setTitleText("删除成功").setConfirmText("OK").setConfirmClickListener(null)
                                                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

                                            // List and map entries are removed only after the
                                            // database check, so a failed delete leaves the row
                                            // visible and the dialog shows the error state.
                                            mInfos.remove(info);
                                            mDownloaders.remove(info.url);
                                            refreshUI();
                                        } else {
                                            sDialog.setTitleText("删除失败").setConfirmText("OK").setConfirmClickListener(null)
                                                    .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                                        }
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
        sweetAlertDialog.show();
    }

    /**
     * Tapping a row toggles it. With nothing downloading it starts this item. Otherwise a waiting
     * or running item is paused, and a paused or failed one is put back in the queue.
     */
    public void onDownloadingClick(View view, int position) {
        final MediaInfo info = mInfos.get(position);
        final Downloader downloader = mDownloaders.get(info.url);
        final TextView txtState = (TextView) view.findViewById(R.id.download_state);

        boolean stillDownload = false;
        // True if any downloader reports isDownloading; an empty map counts as idle.
        if(mDownloaders.size() != 0){
            Collection<Downloader> values = mDownloaders.values();
            Iterator<Downloader> iterator = values.iterator();
            while (iterator.hasNext()){
                boolean b = iterator.next().isDownloading();
                stillDownload |= b;
            }
        }

        if (!stillDownload) {// 如果没有开始下载
            // 非WIFI网络时先提示
            if (!WELLApp.isWifiConnected(context)) {
                SweetAlertDialog alertDialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("WRANING!")
                        .setContentText(context.getString(R.string.download_wraning))
                        .setConfirmText(context.getString(R.string.ok))
                        .setCancelText(context.getString(R.string.cancel)).
                                setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        sweetAlertDialog.dismiss();
                                    }
                                }).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismiss();
                                        txtState.setText("正在下载");
                                        txtState.setTextColor(0xffA5D501);
                                        // Relies on the service being connected; mBinder is set
                                        // only in onServiceConnected.
                                        mBinder.startDownload(info);
                                    }
                                });
                alertDialog.setCancelable(true);
                alertDialog.show();
            } else {
                txtState.setText("正在下载");
                txtState.setTextColor(0xffA5D501);
                mBinder.startDownload(info);
            }

        } else {// 如果已经在下载
            // While another download runs, tapping a row that has no downloader does nothing.
            if (downloader != null) {
                int state = downloader.getState();
                if (state == Downloader.INIT || state == Downloader.DOWNLOADING) {//如果该视频正在等待或者正在下载
                    txtState.setText("已暂停");
                    txtState.setTextColor(0xffFF8800);
                    downloader.pause();
                    // Pausing a waiting item frees no slot. Only pausing the running one calls
                    // downloadNext, so the next waiting item takes its place.
                    if (state != Downloader.INIT) {
                        downloadNext();
                    }

                } else {
                    txtState.setText("等待中...");
                    txtState.setTextColor(Color.CYAN);
                    // Paused or failed items are marked waiting rather than started, so
                    // downloadNext or a finish picks them up later in list order.
                    downloader.waitForDownload();
                }
            }
        }
    }

    /**
     * Walks mInfos in order and starts the first item whose downloader is in INIT, then stops. For
     * example, states PAUSE, INIT, INIT start the second item. The walk also stops at the first
     * item with no downloader: PAUSE, none, INIT starts nothing.
     */
    private void downloadNext() {
        for (int index = 0; index < mInfos.size(); index++) {
            MediaInfo mediaInfo = mInfos.get(index);
            Downloader loader = mDownloaders.get(mediaInfo.url);
            if (loader != null) {
                if (loader.getState() == Downloader.INIT) {//等待中
                    // Row text is updated only when the row's state view is kept for this url. The
                    // download is started either way, provided the binder is connected.
                    TextView txtState = mStates.get(mediaInfo.url);
                    if (txtState != null) {
                        txtState.setText("正在下载");
                        txtState.setTextColor(0xffA5D501);
                    }
                    if (mBinder != null)
                        mBinder.startDownload(mediaInfo);
                    break;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Turns a byte count into megabytes rounded to two decimals. For example, 1572864 bytes gives
     * 1.5, which is formatted "1.50" and parsed back to a double, giving "1.5M". A zero or
     * negative count gives "0.0M".
     */
    public String getProgressStr(long bytes) {
        String sizeStr = "";
        if (bytes <= 0) {
            sizeStr = "0.0M";
        } else {
            double size = bytes / 1024.0f / 1024.0f;
            DecimalFormat df = new DecimalFormat("0.00");
            String str = df.format(size);
            // Re-parsing drops trailing zeros from the formatted text, so 2097152 bytes shows as
            // "2.0M", not "2.00M".
            double readySize = Double.parseDouble(str);
            sizeStr = readySize + "M";
        }
        return sizeStr;
    }

    public void unBinder() {
        // Unbinds the connection bound in refresh. It does not stop the service, which refresh may
        // have started separately.
        context.unbindService(conn);
    }


    /**
     * Implemented by the adapter and set on the binder when the service connects; it hands over a
     * new media list and downloader map to display.
     */
    public interface DownloadCallback {
        void setMediaInfosAndDownloaders(List<MediaInfo> infos, Map<String, Downloader> downloaders);
    }
}
