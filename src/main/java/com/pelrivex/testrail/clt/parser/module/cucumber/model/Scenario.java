package com.pelrivex.testrail.clt.parser.module.cucumber.model;

import java.util.List;

/**
 * A scenario of a Cucumber JSON report. The report carries no TestRail ids, so the case is
 * created with the same template, type and priority ids as a Ranorex case.
 */
public class Scenario {
    /**
     * Identical for every scenario; nothing in the report changes them.
     */
    private static final Long TEMPLATE_ID = 2L;
    private static final Long TYPE_ID = 3L;
    private static final Long PRIORITY_ID = 2L;

    private String name;
    private List<Step> steps;

    public String getName() {
        return name;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public Long getTemplateId() {
        return TEMPLATE_ID;
    }

    public Long getTypeId() {
        return TYPE_ID;
    }

    public Long getPriorityId() {
        return PRIORITY_ID;
    }
}
