package com.pelrivex.testrail.clt.parser.module.ranorex.model;

import com.pelrivex.testrail.clt.parser.module.ranorex.model.type.ResultType;

/**
 * A test module run by a test case
 */
public class TestModuleActivity extends Activity {

    /**
     * Unlike folders and cases, a module holds no parent link.
     */
    public TestModuleActivity(String name, String durationms, ResultType result) {
        super(name, durationms, result);
    }
}
