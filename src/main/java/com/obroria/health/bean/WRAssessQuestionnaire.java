/*
 * A questionnaire: the questions in records, grouped under one indexId.
 */
package com.obroria.health.bean;

import java.io.Serializable;
import java.util.List;

public class WRAssessQuestionnaire  implements Serializable {
    public String indexId;
    public List<WRAssessQuestion> records;
}
