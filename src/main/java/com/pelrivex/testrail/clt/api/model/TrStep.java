/*
 * Carries one step posted in a case's custom_steps_separated list. The mapper writes it through
 * its getters as content and expected, so the status field, having no getter, is not sent.
 */
package com.pelrivex.testrail.clt.api.model;

import com.pelrivex.testrail.clt.api.model.type.CaseStatus;

/**
 * A step of a test case, as custom_steps_separated holds it
 */
public class TrStep {
    private final String content;
    private final String expected;
    private final CaseStatus status;

    public TrStep(String content, String expected, CaseStatus status) {
        this.content = content;
        this.expected = expected;
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public String getExpected() {
        return expected;
    }
}
