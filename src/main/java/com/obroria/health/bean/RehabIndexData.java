/*
 * Bundles the professional-treatment entries, ordinary treatment entries and banner slides of a
 * rehab screen. Each getter swaps a null field for a new empty list and keeps it, so repeated
 * calls return the same list object.
 */
package com.obroria.health.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RehabIndexData implements Serializable {
    /**
     * One banner slide. extra is declared as Object, so its shape is not fixed by this class, and
     * type is an int that is not read here.
     */
    public static class BannerInfo implements Serializable {
        public String detail;
        public Object extra;
        public String id;
        public String imageUrl;
        public String title;
        public int type;
    }

    protected List<WRProTreatDisease> proTreat;
    protected List<WRTreatDisease> treat;
    protected List<BannerInfo> banner;

    public List<WRProTreatDisease> getProTreat() {
        if (proTreat == null) {
            proTreat = new ArrayList<WRProTreatDisease>();
        }
        return proTreat;
    }

    public List<WRTreatDisease> getTreat() {
        if (treat == null) {
            treat = new ArrayList<WRTreatDisease>();
        }
        return treat;
    }

    public List<BannerInfo> getBanner() {
        if (banner == null) {
            banner = new ArrayList<BannerInfo>();
        }
        return banner;
    }
}
