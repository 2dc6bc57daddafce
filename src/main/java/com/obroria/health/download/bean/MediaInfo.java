/*
 * Describes one downloaded video or audio resource as a row of download_video keyed by uuid, and
 * is Serializable so it can travel as an Intent extra. exist() and save() go through the shared
 * WRDB database and swallow errors, so callers get false or nothing instead of an exception.
 * DownloadService checks exist() before adding a task, and flag becomes true once the download
 * completes.
 */
package com.obroria.health.download.bean;

import com.obroria.common.WRDB;

import java.io.Serializable;

import org.xutils.DbManager;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

/**
 * Description : 下载的视频或音频的信息
 */

@Table(name = "download_video")
public class MediaInfo implements Serializable {
    @Column(isId = true, name = "uuid")
    public String uuid;// 资源的唯一UUID
    @Column(name = "name")
    public String name;// 资源的名字
    @Column(name = "detail")
    public String detail;// 资源的描述
    @Column(name = "url")
    public String url;// 资源url
    @Column(name = "localPath")
    public String localPath;// 存储在本地的路径
    @Column(name = "fileSize")
    public long fileSize;
    @Column(name = "flag")
    public boolean flag;// 是否下载完成


    /**
     * Looks up the stored copy by this object's uuid in the given manager rather than the shared
     * one, and lets DbException reach the caller.
     */
    public MediaInfo getMediaInfo(DbManager manager) throws DbException {
        return manager.findById(MediaInfo.class, uuid);
    }

    /**
     * An exception leaves the result false, so a database failure reads the same as "not stored".
     */
    public boolean exist() {
        boolean exist = false;
        try {
            exist = WRDB.getDb().selector(this.getClass())
                    .where("uuid", "=", uuid)
                    .findFirst() != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exist;
    }

    /**
     * saveOrUpdate inserts a new row or overwrites the one with the same uuid.
     */
    public void save() {
        try {
            WRDB.getDb().saveOrUpdate(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "MediaInfo{" +
                "uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", detail='" + detail + '\'' +
                ", url='" + url + '\'' +
                ", localPath='" + localPath + '\'' +
                ", fileSize=" + fileSize +
                ", flag=" + flag +
                '}';
    }
}
