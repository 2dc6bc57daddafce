package com.obroria.health.bean;

import java.io.Serializable;

/**
 * One question and its answer from the FAQ list.
 */
public class WRFAQ implements Serializable {
    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
