/*
 * Downloads one url into a local file with HTTP Range requests and records progress so a later run
 * can resume. The constructor either asks the server for the size, preallocates the file and
 * splits it into DownloadInfo byte ranges saved in download_task, or, when a row for the url
 * already exists, reloads the stored ranges and sums their sizes and progress into a LoadInfo.
 * download() starts a MyThread on the last range, which writes bytes at their offset, reports
 * progress through the static handler about every 1.5 seconds, and on pause or error saves
 * currentSize back to the database. state moves between INIT, DOWNLOADING, PAUSE and ERROR and is
 * read and written by both the caller's thread and the worker.
 */
package com.obroria.health.download.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obroria.common.WRDB;
import com.obroria.health.download.adapter.DownloadingAdapter;
import com.obroria.health.download.bean.DownloadInfo;
import com.obroria.health.download.bean.LoadInfo;
import com.obroria.health.download.bean.MediaInfo;

import prirorex.library.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Description : 下载器
 */

public class Downloader {

    private String urlstr;// 下载的地址
    private String localfile;// 保存路径
    private int threadcount;// 下载的线程数
    /**
     * Set only by init() from Content-Length: it stays 0 when the response was not 200, and
     * getContentLength gives -1 when the server sends no length.
     */
    private int fileSize;// 文件大小
    /**
     * The media record of this task; MyThread fills its fileSize from the response headers when it
     * is 0, and pauseOrComplete compares it with the completed bytes.
     */
    private MediaInfo info;

    private List<DownloadInfo> downloadInfos;// 存放下载信息类的集合
    /**
     * Static, so the one handler set through setHandler serves every Downloader instance.
     */
    private static Handler mHandler;// 用于处理下载线程的事件传递
    private LoadInfo loadInfo;// 用于保存当前的下载进度
    private Context mContext;
    private MyThread myThread;

    public static final int INIT = 1;// 初始状态
    public static final int DOWNLOADING = 2;// 正在下载状态
    public static final int PAUSE = 3;// 暂停状态
    public static final int ERROR = 4;

    /**
     * Starts as PAUSE, so a new downloader is neither waiting nor downloading until
     * waitForDownload or download changes it.
     */
    private int state = PAUSE;

    private DownloadService.DownloaderCallBack mCallback;

    /**
     * 构建文件下载器
     */
    public Downloader(String urlstr, String localfile, int threadcount, Context mContext, MediaInfo info) {
        this.urlstr = urlstr;
        this.localfile = localfile;
        this.threadcount = threadcount;
        this.mContext = mContext;
        this.info = info;
        initLoadInfo();
    }

    /**
     * 初始化下载器的加载信息
     */
    private void initLoadInfo() {
        if (isFirst(urlstr)) {
            init();
            // Example: fileSize 10000 and threadcount 3 give range 3333 and parts 0-3332,
            // 3333-6665 and 6666-9999.
            int range = fileSize / threadcount;
            downloadInfos = new ArrayList<>();
            for (int i = 0; i < threadcount - 1; i++) {
                DownloadInfo info = new DownloadInfo(i, i * range, (i + 1) * range - 1, 0, urlstr, false);
                downloadInfos.add(info);
            }
            // The last part always ends at fileSize - 1, so bytes lost to integer division go to
            // it. If init() got no size, fileSize is 0 and this end is -1: such parts are not
            // stored, so the next start asks for the size again.
            DownloadInfo info = new DownloadInfo(threadcount - 1, (threadcount - 1) * range, fileSize - 1, 0, urlstr, false);
            downloadInfos.add(info);

            if (fileSize > 0) {
                for (DownloadInfo obj : downloadInfos) {
                    try {
                        WRDB.getDb().saveOrUpdate(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            loadInfo = new LoadInfo(fileSize, 0, urlstr);
        } else {
            // 得到下载信息类的个数组成集合
            try {
                // Loads the stored parts for this url; with url as the table's id there is at most
                // one such row.
                downloadInfos = WRDB.getDb().selector(DownloadInfo.class)
                        .where("url", "in", new String[]{urlstr})
                        .findAll();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When the query failed or found nothing, loadInfo stays null.
            if (downloadInfos != null && !downloadInfos.isEmpty()) {
                Log.v("TAG", "not isFirst size=" + downloadInfos.size());
                // Example: one stored part 0-9999 with currentSize 4096 gives a LoadInfo of size
                // 10000 with 4096 complete.
                int size = 0;
                int compeleteSize = 0;
                for (DownloadInfo info : downloadInfos) {
                    compeleteSize += info.currentSize;
                    size += info.endPos - info.startPos + 1;
                }
                loadInfo = new LoadInfo(size, compeleteSize, urlstr);
            }
        }


    }

    /**
     * Replaces the handler for all downloaders; with null, MyThread reports completion through the
     * callback instead of messages.
     */
    public static void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setDownloaderCallback(DownloadService.DownloaderCallBack mCallback) {
        this.mCallback = mCallback;
    }

    public boolean isDownloading() {
        return state == DOWNLOADING;
    }

    /**
     * 获取下载器信息
     */
    public LoadInfo getDownloaderInfors() {
        return loadInfo;
    }

    /**
     * 初始化
     */
    private void init() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlstr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // A timeout lands in the catch below and sets state to ERROR.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            // Only a 200 response sets fileSize and preallocates the file; any other code leaves
            // fileSize 0 without setting an error state.
            if (code == 200) {
                // 根据响应获取文件大小
                fileSize = connection.getContentLength();
                // 本地文件存储路径(如果路径不存在,则先创建路径)
                File file = new File(localfile);
                if (!file.exists()) {
                    file.createNewFile();
                }
                // 设置本地文件大小
                RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
                try {
                    // Preallocating lets each part seek to its own offset and write there.
                    accessFile.setLength(fileSize);
                } finally {
                    accessFile.close();
                }
            }
        } catch (Exception e) {
            state = ERROR;
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // 判断是否为第一次下载
    private boolean isFirst(String url) {
        boolean result = false;
        try {
            // A stored row for this url means an earlier run saved parts; a database error also
            // yields false, which leads to reloading stored parts.
            DownloadInfo findById = WRDB.getDb().findById(DownloadInfo.class, url);
            if (findById == null) {
                result = true;
            } else {
                result = false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 利用线程开始下载数据
    public void download() {
        // Ignores the call while already DOWNLOADING, so a second call never starts a second
        // thread; with no parts loaded nothing starts and state is unchanged.
        if (downloadInfos != null && state != DOWNLOADING) {
            state = DOWNLOADING;
            // Only the last part gets a thread; with threadcount 1, as DownloadService passes,
            // that part spans the whole file.
            DownloadInfo info = downloadInfos.get(downloadInfos.size() - 1);
            myThread = new MyThread(info);
            myThread.start();
        }
    }

    /**
     * Removes the stored part row for the url, so a later Downloader for it asks the server for
     * the size again.
     */
    public void delete(String url, boolean isComplete) {
        DownloadInfo.delete(url);
    }

    /**
     * Stores flag with the record by uuid; DownloadService passes true on completion.
     */
    public void saveMediaInfo(MediaInfo mediaInfo, boolean flag) {
        mediaInfo.flag = flag;
        mediaInfo.save();
    }

    public void pause() {
        // The worker checks state after each buffer it writes, so the pause takes effect once the
        // next read returns.
        state = PAUSE;
        if (myThread != null) {// 等待中的任务还没有下载线程
            myThread.interrupt();
        }
    }

    /**
     * 下载的线程出现异常时调用。
     */
    public void error() {
        // Unlike MyThread's own error(), this one stores no progress; DownloadService calls it
        // when the free space check fails.
        state = ERROR;
        Message message = Message.obtain();
        message.what = DownloadingAdapter.MSG_UPDATE_ERROR;
        message.obj = urlstr;
        message.arg1 = 0;
        mHandler.sendMessage(message);
    }

    public void waitForDownload() {
        // INIT marks the task as queued; DownloadService.downloadNext starts the first INIT task
        // in list order.
        state = INIT;
    }

    public int getState() {
        return state;
    }


    // 下载线程
    public class MyThread extends Thread {
        private int threadId;
        private int startPos;
        private int endPos;
        private int compeleteSize;
        private String urlstr;
        private DownloadInfo downloadInfo;

        /**
         * 构造方法
         */
        public MyThread(DownloadInfo downloadInfo) {
            this.downloadInfo = downloadInfo;
            this.threadId = downloadInfo.threadId;
            this.startPos = downloadInfo.startPos;
            this.endPos = downloadInfo.endPos;
            this.compeleteSize = downloadInfo.currentSize;
            this.urlstr = downloadInfo.url;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            RandomAccessFile randomAccessFile = null;
            InputStream is = null;
            // An end below zero means the size was never learned, so the thread reports an error
            // without connecting. When start plus done bytes pass the end, the part is already
            // complete and only the final report is sent; for example part 0-9999 with currentSize
            // 10000 gives 10000 > 9999.
            if (endPos < 0) {
                error();
                return;
            } else {
                if ((startPos + compeleteSize) > endPos) {
                    pauseOrComplete(0);
                    return;
                }
            }
            try {
                URL url = new URL(urlstr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                // 设置范围，格式为Range：bytes x-y;
                connection.setRequestProperty("Range", "bytes=" + (startPos + compeleteSize) + "-" + endPos);

                randomAccessFile = new RandomAccessFile(localfile, "rwd");
                // Seeks to the same offset sent in the Range header, so resumed bytes land where
                // they belong in the file.
                randomAccessFile.seek(startPos + compeleteSize);
                int allLength = 0;
                is = connection.getInputStream();
                // Fills the media record's size from the response only while it is still 0,
                // because pauseOrComplete compares it with the completed bytes.
                if (info.fileSize == 0) {
                    Map<String, List<String>> map = connection.getHeaderFields();
                    List<String> fileSizes = map.get("content-Length");
                    if (fileSizes != null && !fileSizes.isEmpty()) {
                        String sFileSize = fileSizes.get(0);
                        if (sFileSize != null) {
                            info.fileSize = Utils.ParseInt(sFileSize);
                        }
                    }
                }
                // 将要下载的文件写到保存在保存路径下的文件中
                byte[] buffer = new byte[1024 * 4];
                int length = -1;
                long lastTime = System.currentTimeMillis();
                while ((length = is.read(buffer)) != -1) {
                    randomAccessFile.write(buffer, 0, length);
                    compeleteSize += length;
                    // allLength counts bytes since the last report, so each message carries a
                    // delta that is also added to loadInfo under the Downloader lock. Example: 12
                    // reads of 4096 bytes within 1.6 s send arg1 49152 and reset the count to 0.
                    allLength += length;
                    // 每1500ms更新一次下载进度
                    long time = System.currentTimeMillis();
                    if (time - lastTime > 1500) {
                        lastTime = time;

                        synchronized (Downloader.this) {
                            loadInfo.setComplete(loadInfo.getComplete() + allLength);
                        }

                        if (mHandler != null) {
                            Message message = Message.obtain();
                            message.what = DownloadingAdapter.MSG_UPDATE_PROGRESS;
                            message.obj = urlstr;
                            message.arg1 = allLength;
                            mHandler.sendMessage(message);// 更新视频下载的进度
                        }

                        allLength = 0;
                    }

                    // On PAUSE or ERROR the done count is written to the stored row for this url
                    // and the loop ends; only an existing row is updated, so a part that was never
                    // stored keeps nothing.
                    if (state == PAUSE || state == ERROR) {// 处理中断事件
                        try {
                            DownloadInfo obj = WRDB.getDb().findById(DownloadInfo.class, urlstr);
                            if (obj != null) {
                                obj.threadId = threadId;
                                obj.currentSize = compeleteSize;
                                obj.url = urlstr;
                                WRDB.getDb().saveOrUpdate(obj);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                }
                // After end of stream or a pause, the part keeps its done count in memory, so a
                // later download() on this downloader resumes from it, and the unreported delta is
                // added and sent.
                downloadInfo.currentSize = compeleteSize;
                synchronized (Downloader.this) {
                    loadInfo.setComplete(loadInfo.getComplete() + allLength);
                }
                pauseOrComplete(allLength);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while connecting or copying goes to error(), which stores progress
                // and reports MSG_UPDATE_ERROR.
                error();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Saves progress the same way as the pause path, then sends MSG_UPDATE_ERROR with arg1 0
         * only when a handler is set.
         */
        private void error() {
            state = ERROR;
            downloadInfo.currentSize = compeleteSize;
            try {
                DownloadInfo obj = WRDB.getDb().findById(DownloadInfo.class, urlstr);
                if (obj != null) {
                    obj.threadId = threadId;
                    obj.currentSize = compeleteSize;
                    obj.url = urlstr;
                    WRDB.getDb().saveOrUpdate(obj);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (mHandler != null) {
                Message message = Message.obtain();
                message.what = DownloadingAdapter.MSG_UPDATE_ERROR;
                message.obj = urlstr;
                message.arg1 = 0;
                mHandler.sendMessage(message);
            }
        }

        /**
         * With a handler set it sends the final delta as progress and never calls the completion
         * callback; only without one does it compare the record's size with completed bytes and
         * call complete, which makes DownloadService drop the task and start the next. Example:
         * fileSize 10000 with 10000 complete completes, while 9000 complete does nothing.
         */
        private void pauseOrComplete(int allLength) {
            if (mHandler != null) {
                Message message = Message.obtain();
                message.what = DownloadingAdapter.MSG_UPDATE_PROGRESS;
                message.obj = urlstr;
                message.arg1 = allLength;
                mHandler.sendMessage(message);
            } else {
                if (info.fileSize <= loadInfo.getComplete()) {
                    mCallback.complete(urlstr);
                }
            }
        }
    }
}
