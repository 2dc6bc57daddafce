package com.obroria.common;

import com.obroria.health.download.bean.MediaInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.x;

/**
 * The app's xUtils database: download_task (DownloadInfo) and download_video (MediaInfo).
 * Opened on first use, after x.Ext.init has run in WELLApp.
 */
public class WRDB {
    private static DbManager db;

    public static synchronized DbManager getDb() {
        if (db == null) {
            DbManager.DaoConfig config = new DbManager.DaoConfig()
                    .setDbName("well.db")
                    .setDbVersion(1);
            db = x.getDb(config);
        }
        return db;
    }

    /**
     * The stored videos whose flag (download finished) equals the one given; empty on error.
     */
    public static List<MediaInfo> getDownloadData(boolean flag) {
        List<MediaInfo> infos = new ArrayList<>();
        try {
            List<MediaInfo> list = getDb().selector(MediaInfo.class).where("flag", "=", flag).findAll();
            if (list != null) {
                infos.addAll(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infos;
    }
}
