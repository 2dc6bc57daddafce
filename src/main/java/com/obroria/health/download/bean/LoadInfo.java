package com.obroria.health.download.bean;

/**
 * Progress of one download: total size and bytes done, summed over its threads.
 */
public class LoadInfo {
    public int fileSize;
    private int complete;
    public String url;

    public LoadInfo(int fileSize, int complete, String url) {
        this.fileSize = fileSize;
        this.complete = complete;
        this.url = url;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }
}
