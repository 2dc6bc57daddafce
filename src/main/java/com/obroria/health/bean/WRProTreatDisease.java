/*
 * A professional-treatment disease entry with images and detail text; state is a plain int,
 * separate from the nested State enum.
 */
package com.obroria.health.bean;

import java.io.Serializable;

public class WRProTreatDisease implements Serializable{
    public String indexId;
    public String specialtyId;
    public String diseaseName;
    public String diseaseDetail;
    public String imageUrl;
    public int state;
    public String bannerImageUrl;

    public static enum State {
        Common, Comming
    }
}
