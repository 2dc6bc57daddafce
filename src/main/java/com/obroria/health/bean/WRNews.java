/*
 * One news item with title, subtitle, content and image links; favor is kept as an int.
 */
package com.obroria.health.bean;

import java.io.Serializable;

public class WRNews implements Serializable {
    public String uuid;
    public String createTime;
    public String title;
    public String subtitle;
    public String contentUrl;
    public String imageUrl;
    public int favor;
}
