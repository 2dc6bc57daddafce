/*
 * One assessment answer; value and questionValues are numeric strings that WRAssessDetail parses
 * and compares.
 */
package com.obroria.health.bean;

import java.io.Serializable;

public class WRAssessItem  implements Serializable {
    public String questionContent;
    public String questionId;
    public String questionUnit;
    public String questionValues;
    public String value;
}
