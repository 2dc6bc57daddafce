/*
 * Scores one saved assessment by comparing each item's measured value with its target, both parsed
 * from strings. desc and getResult fail the whole assessment if any item falls below its target.
 * Otherwise desc compares the sum of value/target ratios with 1.1 per item, while getResult
 * compares getAvgValue's percentage average with Global.AssessExcellentRatio.
 */
package com.obroria.health.bean;

import android.content.Context;

import com.obroria.common.Global;
import com.obroria.common.WREnum;
import com.obroria.health.R;

import java.io.Serializable;
import java.util.List;

public class WRAssessDetail implements Serializable {
    public String createTime;
    public List<WRAssessItem> info;
    public String onlyKey;
    public String userId;

    /**
     * Example: items 12/10 and 11/10 give ratios 1.2 and 1.1, a sum of 2.3 > 2.2, so the text is
     * excellent. An empty info list gives a sum of 0, which is not above 0, so the result is pass.
     */
    public String desc(Context context) {
        float sum = 0;
        boolean pass = true;
        for (WRAssessItem item : info) {
            float value = Float.parseFloat(item.value);
            float destValue = Float.parseFloat(item.questionValues);
            if (value < destValue) {
                pass = false;
            }
            sum += value / destValue;
        }
        String desc;
        if (pass == false) {
            desc = context.getString(R.string.fail);
        } else if (sum > info.size() * 1.1) {
            desc = context.getString(R.string.excellent);
        } else {
            desc = context.getString(R.string.pass);
        }
        return desc;
    }

    /**
     * Mean of value/target as a percentage: 12/10 and 9/10 give (120+90)/2 = 105. An empty info
     * list divides 0 by 0 and returns NaN, and a non-numeric string makes parseFloat throw.
     */
    public float getAvgValue() {
        float sum = 0;
        for (WRAssessItem item : info) {
            float value = Float.parseFloat(item.value);
            float destValue = Float.parseFloat(item.questionValues);
            sum += 100 * value / destValue;
        }
        return sum / info.size();
    }

    public WREnum.AssessResult getResult() {
        WREnum.AssessResult result;

        for (WRAssessItem item : info) {
            float value = Float.parseFloat(item.value);
            float destValue = Float.parseFloat(item.questionValues);
            if (value < destValue) {
                result = WREnum.AssessResult.fail;
                return result;
            }
        }

        float avgValue = getAvgValue();
        if (avgValue >= Global.AssessExcellentRatio) {
            result = WREnum.AssessResult.excellent;
        } else {
            result = WREnum.AssessResult.pass;
        }

        return result;
    }
}
