/*
 * Binds the section fields the client reads from TestRail answers; parent_id maps to parentId,
 * which is null for a top-level section.
 */
package com.pelrivex.testrail.clt.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A TestRail section
 */
public class Section {
    private Long id;
    private String name;
    @JsonProperty("parent_id")
    private Long parentId;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getParentId() {
        return parentId;
    }
}
