package com.pelrivex.testrail.clt.command;

import com.pelrivex.testrail.clt.api.TestRailApi;
import com.pelrivex.testrail.clt.api.model.Case;
import com.pelrivex.testrail.clt.api.model.Result;
import com.pelrivex.testrail.clt.api.model.Section;
import com.pelrivex.testrail.clt.api.model.TrStep;
import com.pelrivex.testrail.clt.api.model.type.CaseStatus;
import com.pelrivex.testrail.clt.parser.TestResultParser;
import com.pelrivex.testrail.clt.parser.module.cucumber.model.Feature;
import com.pelrivex.testrail.clt.parser.module.cucumber.model.Scenario;
import com.pelrivex.testrail.clt.parser.module.cucumber.model.Step;
import com.pelrivex.testrail.clt.parser.module.junit.model.SectionEnd;
import com.pelrivex.testrail.clt.parser.module.junit.model.SectionStart;
import com.pelrivex.testrail.clt.parser.module.junit.model.TestCaseElement;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.SmartFolderActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.TestCaseActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.TestSuiteActivity;
import com.pelrivex.testrail.clt.parser.module.ranorex.model.type.ResultType;
import com.pelrivex.testrail.clt.parser.xml.XmlTestResultParseException;
import com.pelrivex.testrail.clt.parser.xml.model.DocumentParsed;
import com.pelrivex.testrail.clt.parser.xml.model.ParseEvent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command for upload test results to TestRail server
 */
public class CommandUploadToTestRail implements Command {

    private static final Logger log = LoggerFactory.getLogger(CommandUploadToTestRail.class);

    private static final String DEFAULT_SECTION = "Test cases";
    private final TestRailApi testRailApi;
    private final String filename;
    private final String projectName;
    private final String testRunTitle;
    private final Boolean isVerbose;
    private final TestResultParser parser;
    /**
     * This flag is shared with the parser thread. The consumer clears it on interruption so the
     * parser stops producing into a queue nobody reads.
     */
    private volatile AtomicBoolean stillParseFile = new AtomicBoolean(true);

    /**
     * Constructs upload command with given params
     *
     * @param parser        the parser used to parse file
     * @param filename      the path to test results file
     * @param projectName   TestRail project name
     * @param testRunTitle  title of the test run which is created in TestRail server
     * @param isVerbose     display or not debug log and progress info
     * @param testRailApi   the {@linkplain TestRailApi} api used to communicate with TestRail server
     */
    public CommandUploadToTestRail(final TestResultParser parser, final String filename, final String projectName,
                                   final String testRunTitle, final Boolean isVerbose, final TestRailApi testRailApi) {
        this.parser = parser;
        this.filename = filename;
        this.projectName = projectName;
        this.testRunTitle = testRunTitle;
        this.isVerbose = isVerbose;
        this.testRailApi = testRailApi;
    }

    /**
     * {@inheritDoc}
     * <P>
     * Creates its own thread pool to paralellise work between TestRailApi and TestResultParser
     * After XML document is parsed, creates test run with parsed results.
     */
    @Override
    public void execute() {
        final long startNanoTime = System.nanoTime();
        // The bounded queue makes the parser block once 10000 events wait, which keeps memory flat
        // on large files while server calls lag behind.
        final BlockingQueue<ParseEvent> blockingQueue = new ArrayBlockingQueue<>(10000);
        // init ThreadPoolExecutor with two "worker" threads, one for parsing and the other for processing
        final ExecutorService executor = Executors.newFixedThreadPool(2);
        final Future<Void> threadParser = executor.submit(getParsingCallable(parser, blockingQueue, stillParseFile));
        final Future<Integer> resultsCount = executor.submit(getProcessingCallable(blockingQueue, stillParseFile));
        final int allResultsCount;
        try {
            // The parser is awaited first, so a failed parse ends the upload before a run is created.
            threadParser.get();
            allResultsCount = resultsCount.get();
            executor.shutdown();
        } catch (final InterruptedException interruptedException) {
            throw new RuntimeException("Unexpected processing threads interruption", interruptedException);
        } catch (final ExecutionException executionException) {
            if (executionException.getCause() instanceof RuntimeException) {
                // Runtime failures from either thread are rethrown unchanged so callers see the
                // original message, such as an argument check from CaseStatus.
                throw (RuntimeException) executionException.getCause();
            }
            throw new RuntimeException("Unexpected execution exception", executionException);
        } finally {
            // Interrupts the TestRail thread when the parser failed and it still waits for events.
            executor.shutdownNow();
        }

        final long elapsedTime = System.nanoTime() - startNanoTime;
        // Example: 2500000000 ns converts to 2500 ms, which prints as 2.5 secs.
        log.info("Submitted " + allResultsCount + " test results in "
                + TimeUnit.MILLISECONDS.convert(elapsedTime, TimeUnit.NANOSECONDS) / 1000.0 + " secs.");
    }

    /**
     * Parsing logic is implemented as callable just to get checked exceptions out of parse method.
     * Callable has return null value just to emphasize parsing callable character.
     *
     * @param parser parser to test results file
     * @param blockingQueue The blocking queue to communicate between parser and Test Rail thread.
     *                      It is used as event sequence to transfer parsed {@link ParseEvent}
     * @return callable just to throw checked exception out of anonymous inner class
     */
    private Callable<Void> getParsingCallable(final TestResultParser parser, final BlockingQueue<ParseEvent> blockingQueue, final AtomicBoolean stillParseFile) {
        return new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    // The parser is expected to end by putting DocumentParsed on the queue. The
                    // consumer loop stops only on that event; a failure is logged and rethrown.
                    parser.parse(filename, blockingQueue, stillParseFile);
                } catch (final FileNotFoundException fileNotFoundException) {
                    log.error("Please provide a valid path to a results file", fileNotFoundException);
                    throw fileNotFoundException;
                } catch (final XmlTestResultParseException | XMLStreamException exception) {
                    log.error("Failed to parse file", exception);
                    throw exception;
                } catch (final InterruptedException interruptedException) {
                    log.error("Unexpectedly interrupted", interruptedException);
                    throw interruptedException;
                } catch (final IOException ioException) {
                    log.error("Unexpected error in IO operations with result file", ioException);
                    throw ioException;
                }
                return null;
            }
        };
    }

    private void printIfVerbose(final String message) {
        if (isVerbose) {
            log.info(message);
        }
    }

    /**
     * this method consumes event from parser (load it from blocking queue), tries to guess what operations
     * should be performed if some result should be post to Test Rail server
     * <P>
     * Current logic how sections and cases are linked to each other is the following:
     * <p/>
     * 1) if section is already exists we will leave it as is
     * 2) if section doesn't exist we will create it
     * 3) if case is already exists we will leave it as is
     * 4) If case doesn't exist we will create it
     *
     * @param blockingQueue queue with parsed data {@linkplain ParseEvent} from parser thread
     * @return number of posted test results
     */
    private Callable<Integer> getProcessingCallable(final BlockingQueue<ParseEvent> blockingQueue, final AtomicBoolean stillParseFile) {

        return new Callable<Integer>() {
            @Override
            public Integer call() {
            final List<Result> results = new ArrayList<>();
                try {
            // Results are first filed under the "Master" suite. A TestSuiteActivity event later
            // switches suiteId and reloads the caches.
            final Long projectId = testRailApi.getProjectIdByName(projectName);
            Long suiteId = testRailApi.getTestSuiteIdByName(projectId, "Master");
            final List<Long> parentSectionIds = new ArrayList<>();
                List<Case> existingCases = new ArrayList<>();
                List<Section> existingSections = new ArrayList<>();

                    // Without a Master suite the caches start empty, and sections and cases are
                    // created with a null suite id.
                    if (suiteId != null) {
                        existingCases = new ArrayList<>(Arrays.asList(testRailApi.getCases(projectId, suiteId)));
                        existingSections = new ArrayList<>(Arrays.asList(testRailApi.getSections(projectId, suiteId)));
                }

                    ParseEvent event;
                    do {
                        // take blocks until the parser supplies an event. Every event type not
                        // handled below is ignored.
                        event = blockingQueue.take();
                        if (event instanceof SectionStart) {
                            final SectionStart sectionStart = (SectionStart) event;
                            final Section correspondingSection = findOrCreateSection(existingSections,
                                    parentSectionIds.isEmpty() ? null : parentSectionIds.get(parentSectionIds.size() - 1),
                                    sectionStart.getName(), null, projectId, suiteId);
                            parentSectionIds.add(correspondingSection.getId());
                        } else if (event instanceof SectionEnd) {
                            // This assumes SectionEnd events balance SectionStart events. An
                            // unmatched end on an empty stack throws IndexOutOfBoundsException.
                            parentSectionIds.remove(parentSectionIds.size() - 1);
                        } else if (event instanceof TestCaseElement) {
                            // test case found trying to find case in section. If not found - create
                            final TestCaseElement c = (TestCaseElement) event;
                            // Test cases outside any section go under the "Test cases" section,
                            // which is created on first use.
                            final Long parentSectionId = parentSectionIds.isEmpty() ? findDefaultSection(existingSections, projectId, suiteId).getId()
                                    : parentSectionIds.get(parentSectionIds.size() - 1);
                            final Case existedCase = findOrCreateCase(existingCases, parentSectionId, c.getName());
                            // results without a status or with the SKIPPED status are not submitted

                            if (c.getStatus() != null && c.getStatus() != CaseStatus.SKIPPED) {
                                final Result result = new Result(existedCase.getId(), c.getStatus(), null, c.getElapsed(), null);
                                results.add(result);
                            }

                                } else if (event instanceof TestSuiteActivity) {
                            TestSuiteActivity testSuite = (TestSuiteActivity) event;

                            // A suite is reused by name or created. The caches are then replaced
                            // so lookups only see that suite.
                            suiteId = testRailApi.getTestSuiteIdByName(projectId, testSuite.getName());

                            if (suiteId == null) {
                                suiteId = testRailApi.createTestSuite(projectId, testSuite.getName(), "");
                            }

                            existingCases = new ArrayList<>(Arrays.asList(testRailApi.getCases(projectId, suiteId)));
                            existingSections = new ArrayList<>(Arrays.asList(testRailApi.getSections(projectId, suiteId)));

                        } else if (event instanceof TestCaseActivity) {
                            TestCaseActivity testCase = (TestCaseActivity) event;

                            final Long sectionId = createSmartFolderHierarchy(existingSections, projectId, suiteId, testCase.getParentFolder());
                            Case existedCase = findCase(existingCases, sectionId, testCase.getName());

                            if (existedCase == null) {
                                // The numeric ids 2, 3 and 2 are passed to addCase as given.
                                existedCase = testRailApi.addCase(testCase.getName(), sectionId, 2L, 3L, 2L, null);
                                existingCases.add(existedCase);
                                    }

                            // IGNORED and ACTIVE produce no result. Any other Ranorex value must
                            // match a CaseStatus id, or fromLong throws and aborts the upload.
                            if (testCase.getResult() != null && testCase.getResult() != ResultType.IGNORED
                                    && testCase.getResult() != ResultType.ACTIVE) {
                                Result result = new Result(existedCase.getId(), CaseStatus.fromLong(testCase.getResult().getValue()), "",
                                        (float) testCase.getDuration() / 1000, null);
                                results.add(result);
                            }

                        } else if (event instanceof Feature) {
                            Feature feature = (Feature) event;
                            // Features are always top-level sections, whatever SectionStart events
                            // came earlier.
                            Section section = findOrCreateSection(existingSections, null, feature.getName(),
                                    feature.getDescription(), projectId, suiteId);

                            for (Scenario scenario : feature.getScenarios()) {
                                // Step arguments are appended to the title, so outline rows with
                                // different values become distinct cases instead of overwriting
                                // one another.
                                final String scenarioFullName = scenario.getName() + joinStepsArguments(scenario.getSteps());
                                Case existedCase = findCase(existingCases, section.getId(), scenarioFullName);

                                if (existedCase == null) {
                                    existedCase = testRailApi.addCase(scenarioFullName, section.getId(), scenario.getTemplateId(),
                                            scenario.getTypeId(), scenario.getPriorityId(), convertSteps(scenario.getSteps()));
                                    existingCases.add(existedCase);
                                }

                                // A scenario with no steps, or only skipped steps, is reported as
                                // PASSED with duration 0.
                                CaseStatus testStatus = CaseStatus.PASSED;
                                Float testDuration = 0f;
                                final List<Result.StepResult> stepResults = new ArrayList<>();

                                for (Step step : scenario.getSteps()) {
                                    final Step.Result stepResult = step.getResult();
                                    final CaseStatus status = CaseStatus.fromString(stepResult.getStatus());

                                    testDuration += stepResult.getDuration();

                                    if (status != CaseStatus.SKIPPED) {
                                        // The last non-skipped step decides the status. For
                                        // example, a failed step followed by a passed step reports
                                        // PASSED.
                                        testStatus = status;

                                        stepResults.add(new Result.StepResult(step.getFullName(), status));
                                    }
                                }

                                final Result result = new Result(existedCase.getId(), testStatus, null, testDuration, stepResults);
                                results.add(result);

                            }
                        }
                    } while (event != DocumentParsed.INSTANCE);

                // The run is created only with the cases that have results. Cases that were
                // created but skipped stay out of it.
                final List<Long> caseIds = new ArrayList<>();
                for (final Result r : results) {
                    caseIds.add(r.getId());
                }
                printIfVerbose("Creating test run, name: " + testRunTitle);
                // A null run id skips adding results and closing the run, yet the returned count
                // still includes the collected results.
                final Long runId = testRailApi.createTestRun(projectId, suiteId, testRunTitle, caseIds);
                if (runId != null) {
                    log.info("Add results for cases, count: " + results.size());
                    testRailApi.addResultsForCases(runId, results);
                    log.info("done.");

                    log.info("Closing test run");
                    testRailApi.closeTestRun(runId);
                    log.info("done.");
                }
            } catch (final RuntimeException runtimeException) {
                    // A failed TestRail call releases a parser waiting on a full queue the same
                    // way, so the upload ends with that failure.
                    stillParseFile.set(false);
                    blockingQueue.clear();
                    throw runtimeException;
            } catch (final InterruptedException interruptedException) {
                    // Clearing the flag and the queue unblocks a parser waiting on a full queue so
                    // the executor can finish.
                    stillParseFile.set(false);
                    blockingQueue.clear();
                log.error("Unexpected Test Rail interrupted error.", interruptedException);
            }
            return results.size();
            }
        };
    }

    /**
     * Recursion creates the outermost folder first, so each child section is looked up or created
     * under its parent's id.
     */
    private Long createSmartFolderHierarchy(List<Section> sections, Long projectId, Long suiteId, SmartFolderActivity smartFolder) {

        if (smartFolder.getParentFolder() == null) {
            Section section = findOrCreateSection(sections, null, smartFolder.getName(), "", projectId, suiteId);
            return section.getId();
        } else {
            Long parentId = createSmartFolderHierarchy(sections, projectId, suiteId, smartFolder.getParentFolder());
            Section section = findOrCreateSection(sections, parentId, smartFolder.getName(), "", projectId, suiteId);
            return section.getId();
        }
    }

    private Section findOrCreateSection(final List<Section> sections, final Long parentId, final String name,
                                        final String description, final Long projectId, final Long suiteId) {
        Section section = findSection(sections, parentId, name);

        if (section == null) {
            section = testRailApi.addSection(projectId, suiteId, name, description, parentId);
            // New sections are added to the cache so later events with the same name and parent
            // reuse them instead of creating duplicates.
            sections.add(section);
        }
        return section;
    }

    private Section findDefaultSection(final List<Section> sections, final Long projectId, final Long suiteId) {
        return findOrCreateSection(sections, null, DEFAULT_SECTION, null, projectId, suiteId);
    }

    private Section findSection(final List<Section> sections, final Long parentId, final String name) {
        for (final Section s : sections) {
            if (Objects.equals(name, s.getName()) && Objects.equals(parentId, s.getParentId())) {
                return s;
            }
        }
        return null;
    }

    private Case findOrCreateCase(final List<Case> cases, final Long parentId, final String name) {
        Case testCase = findCase(cases, parentId, name);

        if (testCase == null) {
            testCase = testRailApi.addCase(name, parentId);
            // The cache is updated for the same reason, so repeated test names in one section map
            // to a single case.
            cases.add(testCase);
        }
        return testCase;
    }

    private Case findCase(final List<Case> cases, final Long parentId, final String name) {
        for (final Case c : cases) {
            if (Objects.equals(name, c.getTitle()) && Objects.equals(parentId, c.getSectionId())) {
                return c;
            }
        }
        return null;
    }

    private List<TrStep> convertSteps(final List<Step> steps) {
        final List<TrStep> result = new ArrayList<>();

        for (final Step step : steps) {
            final StringBuilder content = new StringBuilder(step.getFullName());
            content.append("\n");

            if (step.getRows() != null) {
                for (Step.Row row : step.getRows()) {
                    // Table rows are rendered in pipe form. For example, cells a and b become "| a
                    // | b |".
                    content.append("| ").append(StringUtils.join(row.getCells(), " | ")).append(" |");
                    content.append("\n");
                }
            }

            final TrStep trStep = new TrStep(content.toString(), null, CaseStatus.fromString(step.getResult().getStatus()));
            result.add(trStep);
        }
        return result;
    }

    private String joinStepsArguments(final List<Step> steps) {
        final List<String> arguments = new ArrayList<>();

        for (final Step step : steps) {
            if (step.getArguments() != null) {
                arguments.add(step.getArguments());
            }
        }
        if (!arguments.isEmpty()) {
            String result = " { " + StringUtils.join(arguments, ", ") + " }";
            // Quoted arguments joined by "and" are merged into the comma list. For example, "x"
            // and "y" becomes "x, y" inside the braces.
            return result.replace("\" and \"", ", ");
        }
        return "";
    }

}
