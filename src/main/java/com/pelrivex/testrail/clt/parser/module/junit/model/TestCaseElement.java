/*
 * Mutable holder for one test case's name, status and duration, filled field by field while its
 * XML element is open and queued as a ParseEvent when it closes.
 */
package com.pelrivex.testrail.clt.parser.module.junit.model;

import com.pelrivex.testrail.clt.api.model.type.CaseStatus;
import com.pelrivex.testrail.clt.parser.xml.model.ParseEvent;

public class TestCaseElement implements ParseEvent {
    private String name;
    /**
     * Null until a status element sets it.
     */
    private CaseStatus status;
    private Float elapsed;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CaseStatus getStatus() {
        return status;
    }

    public void setStatus(CaseStatus status) {
        this.status = status;
    }

    public Float getElapsed() {
        return elapsed;
    }

    public void setElapsed(Float elapsed) {
        this.elapsed = elapsed;
    }
}
