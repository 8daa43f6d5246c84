/*
 * Binds the case fields the client reads from TestRail answers; section_id maps to sectionId, and
 * the mapper ignores other answer fields.
 */
package com.pelrivex.testrail.clt.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A TestRail test case
 */
public class Case {
    private Long id;
    private String title;
    @JsonProperty("section_id")
    private Long sectionId;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Long getSectionId() {
        return sectionId;
    }
}
