package com.pelrivex.testrail.clt.parser.module.cucumber.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A step of a Cucumber JSON report
 */
public class Step {
    /**
     * These fields have no plain getter, so the annotations are what let Jackson fill them from
     * the report.
     */
    @JsonProperty
    private String keyword;
    @JsonProperty
    private String name;
    private Result result;
    private List<Row> rows;
    @JsonProperty
    private JsonNode match;

    /**
     * @return keyword and name as the step reads, e.g. "Given an empty cart"
     */
    public String getFullName() {
        // Cucumber keywords carry a trailing space, e.g. "Given ", hence the trim. Keyword must
        // not be null.
        return keyword.trim() + " " + name;
    }

    public Result getResult() {
        return result;
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * @return the matched arguments, each in double quotes and joined by " and ", or null when there are none
     */
    public String getArguments() {
        final List<String> arguments = new ArrayList<>();
        if (match != null) {
            // A missing "arguments" field iterates as empty.
            for (final JsonNode argument : match.path("arguments")) {
                // Argument values x and y give "\"x\" and \"y\"".
                arguments.add("\"" + argument.path("val").asText() + "\"");
            }
        }
        return arguments.isEmpty() ? null : StringUtils.join(arguments, " and ");
    }

    /**
     * The result of a step
     */
    public static class Result {
        private String status;
        /**
         * Nanoseconds; 0 when the report has no duration.
         */
        private long duration;

        public String getStatus() {
            return status;
        }

        /**
         * @return the duration in seconds; the report gives nanoseconds
         */
        public float getDuration() {
            // Example: 2000000000 ns gives 2.0 s.
            return duration / 1e9f;
        }
    }

    /**
     * A row of the step's data table
     */
    public static class Row {
        private List<String> cells;

        public List<String> getCells() {
            return cells;
        }
    }
}
