/*
 * One professional-treatment question with its answer options; answerType, rejectType and
 * specialState are int codes, not the enums in WRProTreat.
 */
package com.obroria.health.bean;

import java.io.Serializable;
import java.util.List;

public class WRProTreatQuestion implements Serializable{
    public String indexId;
    public String question;
    public int answerType;
    public int rejectType;
    public int rejectAnswerCount;
    public int specialState;
    public int minValue;
    public int maxValue;

    public List<WRProTreatAnswer> answers;

    public String videoUrl;
}
