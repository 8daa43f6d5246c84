package com.pelrivex.testrail.clt.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelrivex.testrail.clt.api.model.type.CaseStatus;

import java.util.List;

/**
 * A test result of a case, as add_results_for_cases takes it
 */
public class Result {
    /**
     * Serialized through the getters, so the JSON names come from the annotations there.
     */
    private final Long caseId;
    private final CaseStatus status;
    private final String comment;
    private final Float elapsed;
    private final List<StepResult> stepResults;

    public Result(Long caseId, CaseStatus status, String comment, Float elapsed, List<StepResult> stepResults) {
        this.caseId = caseId;
        this.status = status;
        this.comment = comment;
        this.elapsed = elapsed;
        this.stepResults = stepResults;
    }

    /**
     * @return the id of the case
     */
    @JsonProperty("case_id")
    public Long getId() {
        return caseId;
    }

    @JsonProperty("status_id")
    public int getStatusId() {
        // A null status throws NullPointerException while the results are serialized.
        return status.getValue();
    }

    public String getComment() {
        return comment;
    }

    /**
     * @return the elapsed time as TestRail timespan text in whole seconds, at least "1s", e.g. "1m 5s"
     */
    public String getElapsed() {
        if (elapsed == null) {
            // Null keeps elapsed out of the JSON under NON_NULL inclusion.
            return null;
        }
        // Rounded to whole seconds, at least 1. Examples: 0.2 gives "1s", 65.4 gives "1m 5s", 59.6
        // gives "1m 0s", 3600 gives "60m 0s".
        final long seconds = Math.max(1, Math.round(elapsed));
        return seconds < 60 ? seconds + "s" : seconds / 60 + "m " + seconds % 60 + "s";
    }

    @JsonProperty("custom_step_results")
    public List<StepResult> getStepResults() {
        return stepResults;
    }

    /**
     * The result of a step of the case
     */
    public static class StepResult {
        /**
         * Serialized as content and status_id.
         */
        private final String content;
        private final CaseStatus status;

        public StepResult(String content, CaseStatus status) {
            this.content = content;
            this.status = status;
        }

        public String getContent() {
            return content;
        }

        @JsonProperty("status_id")
        public int getStatusId() {
            return status.getValue();
        }
    }
}
