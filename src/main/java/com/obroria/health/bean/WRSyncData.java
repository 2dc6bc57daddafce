/*
 * One sync record holding type, time, value and user as strings, plus an int device type.
 */
package com.obroria.health.bean;

public class WRSyncData extends WRObject {
    String type;
    String time;
    int deviceType;
    String value;
    String userId;
}
