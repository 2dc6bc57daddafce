/*
 * A stage video with its name, links, detail, type and a list of step images. The fields are
 * public, and the getters return them directly.
 */
package com.obroria.health.bean;

import java.io.Serializable;
import java.util.List;

public class WRTreatRehabStageVideo implements Serializable {
    public String uuid;
    public String videoName;
    public String videoUrl;
    public String thumbnailUrl;
    public String detail;
    public String type;
    public List<WRTreatRehabStageVideoTherbligImage> images;

    public String getUuid() {
        return uuid;
    }

    public String getVideoName() {
        return videoName;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getDetail() {
        return detail;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the list itself, or null if none was set, so edits made through it change this
     * object.
     */
    public List<WRTreatRehabStageVideoTherbligImage> getImages() {
        return images;
    }
}
