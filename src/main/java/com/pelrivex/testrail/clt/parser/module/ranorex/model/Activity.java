package com.pelrivex.testrail.clt.parser.module.ranorex.model;

import com.pelrivex.testrail.clt.parser.module.ranorex.model.type.ResultType;
import com.pelrivex.testrail.clt.parser.xml.model.ParseEvent;

/**
 * A named activity of a Ranorex report with its result and its duration
 */
public abstract class Activity implements ParseEvent {
    private final String name;
    /**
     * Kept as the attribute text and parsed only on request.
     */
    private final String durationms;
    private final ResultType result;

    protected Activity(String name, String durationms, ResultType result) {
        this.name = name;
        this.durationms = durationms;
        this.result = result;
    }

    public String getName() {
        return name;
    }

    public ResultType getResult() {
        return result;
    }

    /**
     * @return the durationms attribute, in milliseconds
     */
    public long getDuration() {
        // Parsed on each call; null or non-numeric text throws NumberFormatException. "65000"
        // gives 65000.
        return Long.parseLong(durationms);
    }
}
