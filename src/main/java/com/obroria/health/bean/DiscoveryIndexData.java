/*
 * Carries the category tiles and banner news items of a discovery screen, and both getters always
 * return a non-null list.
 */
package com.obroria.health.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DiscoveryIndexData implements Serializable {
    protected List<Category> category;

    /**
     * A single tile entry; state is kept as a plain int.
     */
    public static class Category implements Serializable {
        public String imageUrl;
        public String logoImgUrl;
        public String name;
        public int state;
        public String uuid;
    }

    protected List<WRNews> banner;

    /**
     * Creates and stores an empty list on first use, so items added to the returned list stay in
     * this object.
     */
    public List<Category> getCategory() {
        if (category == null) {
            category = new ArrayList<Category>();
        }
        return category;
    }

    public List<WRNews> getBanner() {
        if (banner == null) {
            banner = new ArrayList<WRNews>();
        }
        return this.banner;
    }
}
