/*
 * Runs as an Android service that keeps a queue of media downloads and drives one Downloader per
 * url. On create it loads stored records and builds their downloaders on a background thread; new
 * tasks arrive through onStartCommand with the ADD_DOWNLOADER action or through DownloadBinder. A
 * new task starts at once when nothing is downloading and otherwise waits in the INIT state. When
 * a download finishes, the completion callback drops it from mInfos and downloaders, marks its
 * record finished and starts the next waiting task. mDownloader points at the task started last,
 * and the binder's control calls act on it.
 */
package com.obroria.health.download.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obroria.common.WRDB;
import com.obroria.health.activities.MainTabActivity;
import com.obroria.health.download.adapter.DownloadingAdapter;
import com.obroria.health.download.bean.MediaInfo;
import com.obroria.health.download.util.CommonUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Description : 下载后台服务
 */

public class DownloadService extends Service {
    public static final String TAG = "DownloadService";

    private boolean isBinded;
    /**
     * Set only after registerReceiver runs in onCreate, so onDestroy unregisters only a receiver
     * that was registered.
     */
    private boolean isRegistered;

    public static final String MEDIA_INFO = "media_info";
    public static final String ADD_DOWNLOADER = "add_downloader";

    /**
     * Stays null when no storage was found in onCreate, and startDownload then refuses to start
     * any task.
     */
    private File mDirectory;// 下载文件夹
    /**
     * Both collections are shared with the list screen and changed from worker threads, so they
     * are thread-safe ones.
     */
    private List<MediaInfo> mInfos = new CopyOnWriteArrayList<>();
    /**
     * Keyed by media url, the same key the completion callback and Downloader's messages carry.
     */
    private Map<String, Downloader> downloaders = new ConcurrentHashMap<>();
    /**
     * Passed to each Downloader as its number of byte ranges.
     */
    protected int workThreadCount = 1;// 同时下载的线程数量
    /**
     * The downloader started most recently by startDownload; null until the first start, and
     * addMediaInfo reads it to decide whether to start or queue a new task.
     */
    private Downloader mDownloader;
    /**
     * Set through the binder and handed mInfos and downloaders once tasks are built, so the list
     * screen can show them.
     */
    private DownloadingAdapter.DownloadCallback callback;
    protected Handler mHandler;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered in onCreate only when storage exists, so without storage
            // this stop path is never reached.
            if (intent.getAction().equals(MainTabActivity.STOP_SERVICE)) {
                stopSelf();// 停止下载服务
            }
        }
    };

    /**
     * Starts the first waiting task (state INIT) in list order and stops there, so one call starts
     * at most one task. An entry whose downloader is still being built is skipped.
     */
    private void downloadNext() {
        for (int i = 0; i < mInfos.size(); i++) {
            MediaInfo mediaInfo = mInfos.get(i);
            Downloader downloader = downloaders.get(mediaInfo.url);
            if (downloader != null && downloader.getState() == Downloader.INIT) {
                startDownload(mediaInfo);
                break;
            }
        }
    }

    public interface DownloaderCallBack {
        void complete(String key);
    }

    /**
     * Reached from a Downloader thread when its completed bytes reach the file size and that
     * Downloader has no handler set. It finds the entry by url, removes it from both collections,
     * deletes its stored part row, saves the record with flag true and starts the next waiting
     * task; the break after remove(i) keeps the loop from walking the shifted list.
     */
    final DownloaderCallBack downloaderCallBack = new DownloaderCallBack() {
        @Override
        public void complete(String key) {
            for (int i = 0; i < mInfos.size(); i++) {
                MediaInfo mediaInfo = mInfos.get(i);
                if (!TextUtils.isEmpty(mediaInfo.url) && mediaInfo.url.equals(key)) {
                    mInfos.remove(i);
                    downloaders.remove(key);
                    mDownloader.delete(key, false);
                    mDownloader.saveMediaInfo(mediaInfo, true);

                    String msg = String.format(Locale.getDefault(), "DownloaderCallBack:%s\nlocalPath:%s\nsize:%d\nname:%s",
                            mediaInfo.url, mediaInfo.localPath, mediaInfo.fileSize, mediaInfo.name);
                    Log.d(TAG, msg);
                    downloadNext();
                    break;
                }
            }
        }
    };

    /**
     * Returned from onBind; download, delete, pause, waitForDownload and getState act on
     * mDownloader, so they affect whichever task startDownload chose last.
     */
    public class DownloadBinder extends Binder {
        public void download() {
            mDownloader.download();
        }

        public void delete(String url, boolean downloadCompale) {
            mDownloader.delete(url, downloadCompale);
        }

        public void pause() {
            mDownloader.pause();
        }

        public void waitForDownload() {
            mDownloader.waitForDownload();
        }

        public int getState() {
            return mDownloader.getState();
        }

        public void startDownload(MediaInfo mediaInfo) {
            DownloadService.this.startDownload(mediaInfo);
        }

        public void setDownloadCallback(DownloadingAdapter.DownloadCallback callback) {
            DownloadService.this.callback = callback;
        }

        public void setHandler(Handler mHandler) {
            DownloadService.this.mHandler = mHandler;
        }

        public List<MediaInfo> getMediaInfos() {
            return mInfos;
        }

        public Map<String, Downloader> getDownloaders() {
            // Returns the map only when every entry in mInfos has a downloader; while
            // initDownloadTasks or addMediaInfo is still building one, the sizes differ and the
            // caller gets null.
            return mInfos.size() == downloaders.size() ? downloaders : null;
        }

        public void addMediaInfo(MediaInfo mediaInfo) throws Exception {
            DownloadService.this.addMediaInfo(mediaInfo);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, but every binder reaches the same service state.
        isBinded = true;
        return new DownloadBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without storage the service stops itself and registers no receiver.
        if (CommonUtil.checkSDCardExist(this, true)) {
            mDirectory = CommonUtil.getDownloadDir();
            // Replaces the list with the records getDownloadData(false) returns, copied into a
            // CopyOnWriteArrayList so worker threads can remove entries while others iterate.
            mInfos = new CopyOnWriteArrayList<>(WRDB.getDownloadData(false));
            if (mInfos != null && !mInfos.isEmpty()) {
                initDownloadTasks(mInfos);
            }
            IntentFilter intentFilter = new IntentFilter(MainTabActivity.STOP_SERVICE);
            registerReceiver(broadcastReceiver, intentFilter);// 添加动态广播
            isRegistered = true;
        } else {
            Intent stopService = new Intent(this, DownloadService.class);
            stopService(stopService);// 停止下载服务
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an ADD_DOWNLOADER intent carrying a MediaInfo that is not yet stored under its uuid
        // adds a task; a repeated request for a stored uuid is ignored.
        if (intent != null && ADD_DOWNLOADER.equals(intent.getAction())) {
            Serializable serializable = intent.getSerializableExtra(MEDIA_INFO);
            if (serializable instanceof MediaInfo) {
                MediaInfo mediaInfo = (MediaInfo) serializable;
                if (mediaInfo != null && !mediaInfo.exist()) {
                    addMediaInfo(mediaInfo);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds the downloaders on one new thread because each Downloader constructor may make a
     * network request; the callback is told only after the whole list is processed, and an
     * exception stops the loop for the remaining entries.
     */
    public void initDownloadTasks(final List<MediaInfo> mediaInfos) {
        new Thread() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < mediaInfos.size(); i++) {
                        MediaInfo mediaInfo = mediaInfos.get(i);
                        initDownloader(mediaInfo);
                    }
                    if (callback != null) {
                        callback.setMediaInfosAndDownloaders(mInfos, downloaders);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.start();
    }

    /**
     * Copies the size found by the Downloader into fileSize, which startDownload uses for the free
     * space check.
     */
    private void initDownloader(MediaInfo mediaInfo) {
        Downloader downloader = new Downloader(mediaInfo.url, mediaInfo.localPath, workThreadCount,
                this, mediaInfo);
        downloader.setDownloaderCallback(downloaderCallBack);
        mediaInfo.fileSize = downloader.getDownloaderInfors().fileSize;
        downloaders.put(mediaInfo.url, downloader);
    }

    public void startDownload(MediaInfo mediaInfo) {
        try {
            // Checks free space against fileSize before starting. On failure the requested task is
            // marked as errored.
            Downloader downloader = downloaders.get(mediaInfo.url);
            if (CommonUtil.checkSDCardExist(this, mediaInfo.fileSize, true) && mDirectory != null) {
                if (downloader != null) {
                    mDownloader = downloader;
                    mDownloader.download();
                } else {
                    // A missing downloader means the entry is still being built or was already
                    // removed; the user sees a failure toast and nothing starts.
                    Toast.makeText(this, "视频下载失败", Toast.LENGTH_SHORT).show();
                }
            } else if (downloader != null) {
                // Setting ERROR keeps downloadNext from picking this task, and the message goes
                // out through Downloader's static handler.
                downloader.error();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void pauseDownload(String key) {
        Downloader downloader = downloaders.get(key);
        downloader.pause();
    }

    /**
     * Pauses only the first downloader found in DOWNLOADING state; map order is unspecified.
     */
    public void pauseCurrentDownloader() {
        Set<String> currKeys = downloaders.keySet();
        Iterator<String> iterator = currKeys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Downloader downloader = downloaders.get(key);
            if (downloader.isDownloading()) {
                downloader.pause();
                break;
            }
        }
    }

    /**
     * On a new thread it saves the record and appends it to mInfos before its downloader exists,
     * which is the window where getDownloaders returns null, then builds the downloader, which may
     * reach the network, and informs the callback.
     */
    public void addMediaInfo(final MediaInfo mediaInfo) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Log.d("info", mediaInfo.uuid);
                    mediaInfo.save();
                    mInfos.add(mediaInfo);
                    String fileUrl = mediaInfo.url;
                    final Downloader downloader = new Downloader(fileUrl, mediaInfo.localPath, workThreadCount,
                            DownloadService.this, mediaInfo);
                    downloader.setDownloaderCallback(downloaderCallBack);
                    mediaInfo.fileSize = downloader.getDownloaderInfors().fileSize;
                    downloaders.put(fileUrl, downloader);
                    if (callback != null) {
                        callback.setMediaInfosAndDownloaders(mInfos, downloaders);
                    }
                    // Starts at once when nothing was started yet, the current task is not
                    // downloading, or this is the only downloader; otherwise marks the new one
                    // INIT for downloadNext. Example: a second add while the first is DOWNLOADING
                    // sees size 2 and isDownloading true, so it waits.
                    if (DownloadService.this.mDownloader == null ||
                            (!DownloadService.this.mDownloader.isDownloading()) || downloaders.size() == 1) {
                        startDownload(mediaInfo);
                    } else {
                        downloader.waitForDownload();// 进入等待下载状态
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }.start();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBinded = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the flag check.
        if (isRegistered) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
        // Pauses only the last started task, whose worker then stores its progress in the database
        // after its next read.
        if (mDownloader != null) {
            mDownloader.pause();
        } else {
            Log.e(TAG, "downloader is null");
        }
        Log.d(TAG, "downloader service onDestroy");
    }
}
