/*
 * Groups assessment projects and training entries for a prevention screen. Each getter replaces a
 * null list with a stored empty one, so the returned list can be filled in place.
 */
package com.obroria.health.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PreventIndexData implements Serializable {
    protected List<WRAssessProject> assess;
    protected List<Training> training;

    public List<WRAssessProject> getAssess() {
        if (assess == null) {
            assess = new ArrayList<WRAssessProject>();
        }
        return this.assess;
    }

    public List<Training> getTraining() {
        if (training == null) {
            training = new ArrayList<Training>();
        }
        return this.training;
    }

    /**
     * Adds nothing of its own and reuses every field of WRTreatDisease.
     */
    public static class Training extends WRTreatDisease {
    }
}
