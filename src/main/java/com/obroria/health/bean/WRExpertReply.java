/*
 * A question put to an expert and its reply, with times and a state code.
 */
package com.obroria.health.bean;

public class WRExpertReply extends WRObject {
    String askTime;
    String askerId;
    String content;
    String expertId;
    String operTime;
    String question;
    int state;
}
