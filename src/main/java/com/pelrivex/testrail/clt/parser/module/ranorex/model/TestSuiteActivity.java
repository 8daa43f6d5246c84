package com.pelrivex.testrail.clt.parser.module.ranorex.model;

import com.pelrivex.testrail.clt.parser.module.ranorex.model.type.ResultType;
import com.pelrivex.testrail.clt.parser.xml.model.ParseEvent;

/**
 * A test suite; its results go to the TestRail suite of the same name
 */
public class TestSuiteActivity extends Activity {
    /**
     * Any ParseEvent, not only a folder.
     */
    private final ParseEvent parent;

    public TestSuiteActivity(String name, String durationms, ResultType result, ParseEvent parent) {
        super(name, durationms, result);
        this.parent = parent;
    }
}
