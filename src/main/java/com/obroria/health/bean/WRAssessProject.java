/*
 * Describes an assessment project with its text, image, logo and video links, keyed by uuid.
 */
package com.obroria.health.bean;

import java.io.Serializable;

public class WRAssessProject implements Serializable {
    public String description;
    public String imageUrl;
    public String logoImgUrl;
    public String projectname;
    public String uuid;
    public String videoUrl;
}
