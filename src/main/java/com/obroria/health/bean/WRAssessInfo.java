/*
 * Summary row for one assessment project: its name, image, count and creation time.
 */
package com.obroria.health.bean;

import java.io.Serializable;

public class WRAssessInfo  implements Serializable {
    public int count;
    public String createTime;
    public String imageUrl;
    public String projectId;
    public String projectName;
}
