/*
 * Wraps the list of feedback questions for a professional treatment.
 */
package com.obroria.health.bean;

import java.io.Serializable;
import java.util.List;

public class WRProTreatFeedback implements Serializable{
    public List<WRProTreatFeedbackQuestion> questionList;
}
