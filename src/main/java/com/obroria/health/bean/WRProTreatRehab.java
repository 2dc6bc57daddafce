/*
 * Progress record for one user's professional rehab plan: its stages, current step, check dates,
 * and server and creation times held as Date objects. isFinished is an int rather than the
 * FinishedState enum.
 */
package com.obroria.health.bean;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class WRProTreatRehab  implements Serializable{
    public String indexId;
    public int count;
    public String diseaseName;
    public String specialtyId;
    public String specialtyName;
    public String diseaseId;
    public int isFinished;
    public String userId;
    public String bannerImageUrl;

    public int specialState;

    public List<WRTreatRehabStage> stageSet;

    // 当前阶段
    public int currentStep;
    // 服务器当前时间
    public Date currentTime;
    // 创建时间
    public Date createTime;

    public List<Date> checkDate;

}
