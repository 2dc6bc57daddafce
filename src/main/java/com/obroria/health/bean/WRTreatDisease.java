/*
 * A treatment disease entry whose fields are protected and read through getters, except the public
 * state. PreventIndexData.Training reuses it unchanged.
 */
package com.obroria.health.bean;

import java.io.Serializable;

public class WRTreatDisease implements Serializable {
    protected String indexId;
    protected String diseaseName;
    protected String diseaseDetail;
    public int state;

    protected String bodyCode;
    protected int clicks;
    protected String imageUrl;

    public String getDiseaseName() {
        return diseaseName;
    }

    public String getDiseaseDetail() {
        return diseaseDetail;
    }

    public String getIndexId() {
        return indexId;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
