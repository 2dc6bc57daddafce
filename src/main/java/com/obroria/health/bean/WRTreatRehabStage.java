/*
 * One stage of a rehab program, linked back by rehabilitationId, with its text, image, an optional
 * video, and the ints stage, repeatCount, currentStep and time. Fields are package-private and
 * read through getters only.
 */
package com.obroria.health.bean;

import java.io.Serializable;

public class WRTreatRehabStage  implements Serializable {
    String uuid;
    String name;
    String rehabilitationId;
    String imageUrl;
    String text;

    String content;
    int stage;
    int repeatCount;
    int currentStep;
    int time;

    WRTreatRehabStageVideo mtWellVideoInfo;

    public int getTime() {
        return time;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getRehabilitationId() {
        return rehabilitationId;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getContent() {
        return content;
    }

    public int getStage() {
        return stage;
    }

    /**
     * Returns the stored reference, which is null when no video was attached.
     */
    public WRTreatRehabStageVideo getMtWellVideoInfo() {
        return mtWellVideoInfo;
    }
}
