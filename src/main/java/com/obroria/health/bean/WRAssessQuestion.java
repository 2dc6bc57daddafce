/*
 * One question of an assessment project, linked by projectId, with media links and the user's
 * answer text.
 */
package com.obroria.health.bean;

import java.io.Serializable;

public class WRAssessQuestion  implements Serializable {
    public String detail;
    public String imageUrl;
    public String projectId;
    public String question;
    public String unit;
    public String userAnswer;
    public String uuid;
    public int value;
    public String videoUrl;
}
