/*
 * One answer option, linked to a question by questionId, with an int type.
 */
package com.obroria.health.bean;

import java.io.Serializable;

public class WRProTreatAnswer implements Serializable{
    public String answer;
    /**
     * 索引
     */
    public String indexId;
    public String questionId;
    public int type;
}
