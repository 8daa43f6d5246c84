/*
 * Runs full uploads through Main against a stub TestRail server, then checks the rows the stub
 * recorded per table, such as sections, cases, runs and results. Each test gets its own server, so
 * row indexes and counts start afresh. Upload adds the format, file, server URL, project Demo and
 * run title Nightly, and each test appends its own credentials.
 */
package com.pelrivex.testrail.clt;

import static com.pelrivex.testrail.clt.TrcRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.TestRailServer;

class UploadTest {

    @TempDir
    Path dir;

    private TestRailServer server;

    @BeforeEach
    void startServer() throws IOException {
        // A fresh server per test keeps counts exact, e.g. one run after the first upload of a
        // test; U, P and Demo match what the uploads send.
        server = new TestRailServer(0, "U", "P", "Demo");
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    @Test
    void junitResultsBecomeAClosedRun() {
        final String out = upload(0, "junit", resource("junit.xml"), "-u", "U", "-pw", "P");
        assertTrue(out.contains("Submitted 2 test results"), out);
        assertEquals("com.example.CartTest", row("sections", 0).get("name").asText());
        // Three cases are created, but the run holds only ids 1 and 2, matching the two results
        // submitted.
        assertEquals("[addsItem, removesItem, emptiesCart]", column("cases", "title"));
        assertEquals("[1,2]", row("runs", 0).get("case_ids").toString());
        assertTrue(row("runs", 0).get("is_completed").asBoolean());
        assertEquals("[1, 5]", column("results", "status_id"));
        // Result.getElapsed rounds to whole seconds with a 1 s minimum: 65 s gives 65 / 60 = 1 and
        // 65 % 60 = 5, so "1m 5s".
        assertEquals("[1s, 1m 5s]", column("results", "elapsed"));
    }

    @Test
    void storedCredentialsAreUsedAndWrongOnesRefused() {
        final String home = System.getProperty("user.home");
        // Points the home directory at the temporary directory so the default credentials file
        // lands there; the finally block restores it for other tests.
        System.setProperty("user.home", dir.toString());
        try {
            // A trailing -c has no value, so Args uses the default file path.
            run(0, "-u", "U", "-pw", "P", "-c");
            // No credentials are on the command line, yet a run is created, so the stored file is
            // read.
            upload(0, "junit", resource("junit.xml"));
            assertEquals(1, server.rows("runs").size());
            upload(0, "junit", resource("junit.xml"), "-c", dir.resolve(".trc-credentials").toString());
            assertEquals(2, server.rows("runs").size());
            // A wrong key is refused by the stub; send turns the 401 into an exception and Main
            // returns status 1.
            assertTrue(upload(1, "junit", resource("junit.xml"), "-u", "U", "-k", "wrong").contains("HTTP 401"));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void verboseModeLogsTheRequests() {
        final String out = upload(0, "junit", resource("junit.xml"), "-u", "U", "-pw", "P", "-v");
        // send logs POST, the URL and the JSON body; add_run/1 shows the project id resolved to 1.
        assertTrue(out.contains("POST http://localhost:" + server.getPort() + "/index.php?/api/v2/add_run/1 {"), out);
    }

    @Test
    void ranorexFoldersBecomeNestedSectionsOfTheSuite() {
        upload(0, "ranorex", resource("report.rxlog.data"), "-u", "U", "-pw", "P");
        assertEquals("WebShop", row("suites", 1).get("name").asText());
        // Vouchers' parent_id 1 points at the first section, Checkout, so folder nesting becomes
        // section nesting.
        assertEquals("[Checkout, Vouchers]", column("sections", "name"));
        assertEquals("[null, 1]", column("sections", "parent_id"));
        assertEquals("[PayByCard, ExpiredVoucher]", column("cases", "title"));
        assertEquals("[1, 2]", column("cases", "section_id"));
        assertEquals(2, row("runs", 0).get("suite_id").asLong());
        assertTrue(row("runs", 0).get("is_completed").asBoolean());
        assertEquals("[1, 5, 1]", column("results", "status_id"));
        assertEquals("[3s, 1m 5s, 1s]", column("results", "elapsed"));
    }

    @Test
    void cucumberScenariosBecomeCasesWithSteps() {
        upload(0, "cucumber", resource("cucumber.json"), "-u", "U", "-pw", "P");
        assertEquals("Adding and removing items", row("sections", 0).get("description").asText());
        assertEquals("[Add an item, Remove items { \"x, y\" }]", column("cases", "title"));
        // Data table rows are appended to the step text as pipe-separated lines, one per row.
        assertEquals("Then the cart holds\n| a | b |\n", row("cases", 1).get("custom_steps_separated").get(2).get("content").asText());
        assertEquals("[1, 5]", column("results", "status_id"));
        assertEquals("[2s, 3s]", column("results", "elapsed"));
        // Step result content is the step text with the matched arguments quoted and joined by "
        // and ".
        assertEquals("[{\"content\":\"Given a cart\",\"status_id\":1},{\"content\":\"When I remove \\\"x\\\" and \\\"y\\\"\",\"status_id\":5}]",
                row("results", 1).get("custom_step_results").toString());
        assertTrue(row("runs", 0).get("is_completed").asBoolean());
    }

    @Test
    void missingResultsFileEndsTheUploadWithoutARun() {
        // The 30 s bound turns a hang into a failure; the missing file is expected to stop the
        // upload before any run is created.
        final String out = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> upload(1, "junit", dir.resolve("no-such-file.xml").toString(), "-u", "U", "-pw", "P"));
        assertTrue(out.contains("Please provide a valid path to a results file"), out);
        assertTrue(server.rows("runs").isEmpty());
    }

    @Test
    void aRefusedUploadOfAReportThatFillsTheQueueEnds() throws IOException {
        final StringBuilder report = new StringBuilder("<report><activity type=\"root\" result=\"Success\" durationms=\"0\">"
                + "<activity type=\"smart-folder\" displayName=\"F\" result=\"Success\" durationms=\"0\">");
        // i runs from 0 to 10000 inclusive, so one smart folder holds 10001 test cases.
        for (int i = 0; i <= 10000; i++) {
            report.append("<activity type=\"test-case\" displayName=\"C").append(i).append("\" result=\"Success\" durationms=\"0\"/>");
        }
        final Path file = Files.write(dir.resolve("large.rxlog.data"),
                report.append("</activity></activity></report>").toString().getBytes(StandardCharsets.UTF_8));
        final String out = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> upload(1, "ranorex", file.toString(), "-u", "U", "-pw", "wrong"));
        assertTrue(out.contains("HTTP 401"), out);
    }

    private String upload(final int expectedStatus, final String module, final String file, final String... credentials) {
        final List<String> args = new ArrayList<>(Arrays.asList("-m", module, "-f", file,
                "-s", "http://localhost:" + server.getPort(), "-pr", "Demo", "-t", "Nightly"));
        args.addAll(Arrays.asList(credentials));
        return run(expectedStatus, args.toArray(new String[0]));
    }

    private ObjectNode row(final String table, final int index) {
        return server.rows(table).get(index);
    }

    /**
     * Collects one field across all rows as text; a JSON null reads as "null", as in "[null, 1]".
     */
    private String column(final String table, final String field) {
        final List<String> values = new ArrayList<>();
        for (final ObjectNode row : server.rows(table)) {
            values.add(row.get(field).asText());
        }
        return values.toString();
    }

    private static String resource(final String name) {
        try {
            return Paths.get(UploadTest.class.getResource("/" + name).toURI()).toString();
        } catch (final URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
