/*
 * A single image with its detail text, held in a stage video's images list and read through
 * getters.
 */
package com.obroria.health.bean;

import java.io.Serializable;

public class WRTreatRehabStageVideoTherbligImage  implements Serializable {
    String uuid;
    String detail;
    String imageUrl;

    public String getUuid() {
        return uuid;
    }

    public String getDetail() {
        return detail;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
