package com.pelrivex.testrail.clt.parser.module.ranorex.model;

import com.pelrivex.testrail.clt.parser.module.ranorex.model.type.ResultType;

/**
 * A smart folder, linked to the smart folder it is nested in, or to null at the top
 */
public class SmartFolderActivity extends Activity {
    /**
     * Following getParentFolder walks up the nesting, ending at null at the top.
     */
    private final SmartFolderActivity parentFolder;

    public SmartFolderActivity(String name, String durationms, ResultType result, SmartFolderActivity parentFolder) {
        super(name, durationms, result);
        this.parentFolder = parentFolder;
    }

    public SmartFolderActivity getParentFolder() {
        return parentFolder;
    }
}
