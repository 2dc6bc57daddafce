/*
 * A rehab program with text, media links, stages, related news and counters, read through getters
 * only, with no setters. Only getRelate guards against null by creating and storing an empty list.
 * The other object getters return their field as is, so they may return null.
 */
package com.obroria.health.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WRTreatRehab implements Serializable {
    protected String uuid;
    protected String commonDiseaseId;
    protected String name;
    protected String text;
    protected String videoUrl;
    protected String bannerImageUrl;
    protected String shareUrl;

    protected List<WRTreatRehabStage> stageSet;
    protected List<WRNews> relate;

    protected int reviewCount;
    protected int rate;
    protected int collectCount;
    protected int likeCount;
    protected int sharedCount;
    protected int favor;

    public int getReviewCount() {
        return reviewCount;
    }

    public int getRate() {
        return rate;
    }

    public int getCollectCount() {
        return collectCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getSharedCount() {
        return sharedCount;
    }

    public String getUuid() {
        return uuid;
    }

    public String getCommonDiseaseId() {
        return commonDiseaseId;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * Unlike getRelate, this returns null when no stages were set, so callers must check before
     * iterating.
     */
    public List<WRTreatRehabStage> getStageSet() {
        return stageSet;
    }

    /**
     * Stores the new empty list, so later additions made through the returned list persist in this
     * object.
     */
    public List<WRNews> getRelate() {
        if (relate == null) {
            relate = new ArrayList<WRNews>();
        }
        return relate;
    }

    public int getFavor() {
        return favor;
    }
}
