package com.pelrivex.testrail.clt.parser.module.ranorex.model;

import com.pelrivex.testrail.clt.parser.module.ranorex.model.type.ResultType;

/**
 * A test case, linked to the closest smart folder it lies in
 */
public class TestCaseActivity extends Activity {
    /**
     * Only the nearest folder is held; outer folders are reached through its own parent chain.
     */
    private final SmartFolderActivity parentFolder;

    public TestCaseActivity(String name, String durationms, ResultType result, SmartFolderActivity parentFolder) {
        super(name, durationms, result);
        this.parentFolder = parentFolder;
    }

    public SmartFolderActivity getParentFolder() {
        return parentFolder;
    }
}
