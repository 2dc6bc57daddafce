/*
 * One feedback question of a given QuestionType, tied to a disease by diseaseId, with min and max
 * values.
 */
package com.obroria.health.bean;

import java.io.Serializable;

public class WRProTreatFeedbackQuestion implements Serializable{
    public String uuid;
    public String question;
    public WRProTreat.QuestionType type;

    public int minValue;
    public int maxValue;

    public String diseaseId;
}
