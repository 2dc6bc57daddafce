/*
 * Keeps one process-wide download directory under the app's internal files folder and builds
 * download file names in it, taking each extension from the URL. initDownloadDir must run before
 * getDownloadDir, createPath(title, url) or createFile, since they read the static downloadFile it
 * sets. The checkSDCardExist overloads test for mounted external storage, then ask SDUtils about
 * space, and can toast which check failed.
 */
package com.obroria.health.download.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class CommonUtil {

    /**
     * Null until initDownloadDir runs; that method never replaces it once set, so the first
     * context's files directory is the one kept.
     */
    public static File downloadFile;

    /**
     * <br>描述：初始化下载目录
     */
    public static void initDownloadDir(Context context) {
        if (downloadFile == null) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                downloadFile = new File(context.getFilesDir().getAbsolutePath() + "/video/");
            } else {
                downloadFile = new File(context.getFilesDir().getAbsolutePath() + "/video/");
            }
            if (downloadFile != null) {
                // mkdirs returns false on failure and also when the directory already exists;
                // either way only the path is logged and downloadFile stays set.
                boolean result = downloadFile.mkdirs();
                if (!result) {
                    String path = downloadFile.getAbsolutePath();
                    Log.e("CreateFileDir", "initDownloadDir: " + path);
                }
            }
        }
    }

    /**
     * <br>描述：获取下载目录
     * <br>方法：getDownloadDir<br>
     */
    public static File getDownloadDir() {
        return downloadFile;
    }

    /**
     * <br>描述：创建下载文件路径
     * <br>方法：createPath<br>
     */
    public static String createPath(String title, String url) {
        // With downloadFile still null, the parent is null and the result is just the bare file
        // name.
        return new File(getDownloadDir(), title + getType(url)).getPath();
    }

    /**
     * <br>描述：创建下载文件
     * <br>方法：createFile<br>
     */
    public static File createFile(String title, String url) {
        return new File(getDownloadDir(), title + getType(url));
    }

    /**
     * <br>描述：在指定目录下创建下载文件路径
     */
    public static String createPath(File dir, String title, String url) {
        return new File(dir, title + getType(url)).getPath();
    }

    /*
     * 截取文件类型（取路径最后一段，不含查询串），没有扩展名时默认为.mp4
     */
    public static String getType(String url) {
        // Only the last path segment is read, so the query and earlier dots are ignored: a path
        // ending in clip.flv?t=1 gives ".flv", while v1.2/clip gives ".mp4". A null segment also
        // falls back to ".mp4".
        String name = Uri.parse(url).getLastPathSegment();
        int index = name == null ? -1 : name.lastIndexOf(".");
        String type = ".mp4";
        if (index != -1) {
            type = name.substring(index, name.length());
        }
        return type;

    }

    /**
     * 判断SDCard是否存在且容量足够
     */
    public static boolean checkSDCardExist(Context context, long filesize, boolean showToast) {
        // True only when storage is mounted and SDUtils.isAvailable accepts filesize; the first
        // toast reports too little space, the second a missing card.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (SDUtils.isAvailable(context, filesize)) {
                return true;
            }
            if (showToast) {
                Toast.makeText(context, "内存卡容量不足，无法离线下载", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        if (showToast) {
            Toast.makeText(context, "内存卡不存在，无法离线下载", Toast.LENGTH_LONG).show();
        }
        return false;

    }

    /**
     * 判断SDCard是否存在且容量足够
     */
    public static boolean checkSDCardExist(Context context, boolean showToast) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (SDUtils.isAvailable(context)) {
                return true;
            }
            if (showToast) {
                Toast.makeText(context, "内存卡容量不足，无法离线下载", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        if (showToast) {
            Toast.makeText(context, "内存卡不存在，无法离线下载", Toast.LENGTH_LONG).show();
        }
        return false;
    }

}
