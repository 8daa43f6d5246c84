package com.pelrivex.testrail.clt.api;

import com.pelrivex.testrail.clt.api.model.Case;
import com.pelrivex.testrail.clt.api.model.Result;
import com.pelrivex.testrail.clt.api.model.Section;
import com.pelrivex.testrail.clt.api.model.TrStep;

import java.util.List;

/**
 * The calls made to a TestRail server
 */
public interface TestRailApi {

    /**
     * @param name project name
     * @return the id of the project, or null when there is none
     */
    Long getProjectIdByName(String name);

    /**
     * @param projectId project id
     * @param name      test suite name
     * @return the id of the test suite, or null when there is none
     */
    Long getTestSuiteIdByName(Long projectId, String name);

    /**
     * @return the id of the created test suite
     */
    Long createTestSuite(Long projectId, String name, String description);

    /**
     * All cases of one suite within the project.
     */
    Case[] getCases(Long projectId, Long suiteId);

    /**
     * All sections of one suite within the project, top-level and nested alike.
     */
    Section[] getSections(Long projectId, Long suiteId);

    /**
     * @param parentId the id of the parent section, null for a top-level section
     * @return the created section
     */
    Section addSection(Long projectId, Long suiteId, String name, String description, Long parentId);

    /**
     * @return the created case
     */
    Case addCase(String title, Long sectionId);

    /**
     * @return the created case
     */
    Case addCase(String title, Long sectionId, Long templateId, Long typeId, Long priorityId, List<TrStep> steps);

    /**
     * Creates a test run holding the given cases only
     *
     * @return the id of the created test run
     */
    Long createTestRun(Long projectId, Long suiteId, String title, List<Long> caseIds);

    /**
     * Sends all results in a single call; each Result names its own case.
     */
    void addResultsForCases(Long runId, List<Result> results);

    /**
     * Closes the run so it can take no further results.
     */
    void closeTestRun(Long runId);
}
