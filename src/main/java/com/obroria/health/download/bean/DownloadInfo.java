/*
 * Maps one byte range of a download to a row of the download_task table, with the url column as
 * primary key, so each url keeps at most one stored row. Downloader creates these parts, saves
 * them and writes currentSize back on pause or error, while the static delete removes a url's row
 * through the shared WRDB database.
 */
package com.obroria.health.download.bean;

import android.util.Log;

import com.obroria.common.WRDB;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Description : 下载管理对象
 */

@Table(name = "download_task")
public class DownloadInfo
{
    public static final String TAG = "DownloadInfo";

    public DownloadInfo()
    {
        flag = false;
    }

    public DownloadInfo(int threadId, int startPos, int endPos, int currentSize, String url, boolean flag)
    {
        super();
        this.threadId = threadId;
        this.startPos = startPos;
        this.endPos = endPos;
        this.currentSize = currentSize;
        this.url = url;
        this.flag = flag;
    }

    @Column(name = "threadId")
    public int threadId;

    @Column(name = "startPos")
    public int startPos;

    @Column(name = "endPos")
    public int endPos;

    @Column(name = "currentSize")
    public int currentSize;

    @Column(isId = true, name = "url")
    public String url;

    @Column(name = "flag")
    public boolean flag;

    /**
     * Builds an instance carrying only the url, because the delete call finds the row by its id
     * column; database errors are printed and ignored.
     */
    public static void delete(String url)
    {
        DownloadInfo info = new DownloadInfo();
        info.url = url;

        try {
            WRDB.getDb().delete(info);
            Log.d(TAG, "delete: " + info.url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString()
    {
        return "DownloadInfo [threadId=" + threadId + ", startPos=" + startPos + ", endPos=" + endPos + ", currentSize="
                + currentSize + "]";
    }
}
