/*
 * Binds one feature of a Cucumber JSON report, reading its scenarios from the elements array, and
 * is handed around as a ParseEvent like the other parser models.
 */
package com.pelrivex.testrail.clt.parser.module.cucumber.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelrivex.testrail.clt.parser.xml.model.ParseEvent;

import java.util.List;

/**
 * A feature of a Cucumber JSON report, with its scenarios
 */
public class Feature implements ParseEvent {
    private String name;
    private String description;
    @JsonProperty("elements")
    private List<Scenario> scenarios;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<Scenario> getScenarios() {
        return scenarios;
    }
}
