/*
 * Implements the TestRail calls as HTTP requests against the server's index.php?/api/v2/ endpoint.
 * Each public method builds an endpoint path and, for writes, an ordered map body, then passes
 * both to send. Send picks GET or POST, attaches the precomputed Basic authorization header, turns
 * any non-2xx status into an IllegalStateException and parses the answer as a JSON tree. The tree
 * is then read for an id, searched by name, or bound to a model class with the shared mapper.
 */
package com.pelrivex.testrail.clt.api.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelrivex.testrail.clt.api.TestRailApi;
import com.pelrivex.testrail.clt.api.model.Case;
import com.pelrivex.testrail.clt.api.model.Result;
import com.pelrivex.testrail.clt.api.model.Section;
import com.pelrivex.testrail.clt.api.model.TrStep;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client of TestRail's API v2 over HTTP, with JSON bodies and basic authentication
 */
public class TestRailApiImpl implements TestRailApi {

    private static final Logger log = LoggerFactory.getLogger(TestRailApiImpl.class);

    /**
     * Unknown fields in answers are ignored, so the models can declare only what they read.
     * NON_NULL for values and map contents drops null entries from bodies, e.g. addSection with a
     * null parentId sends no parent_id at all.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setDefaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL));
    private final String serverName;
    private final String authorization;
    private final boolean verbose;

    /**
     * @param serverName the TestRail server URL
     * @param userName   user name
     * @param password   password or API key
     * @param verbose    log each request
     */
    public TestRailApiImpl(final String serverName, final String userName, final String password, final boolean verbose) {
        this.serverName = serverName;
        // Built once per instance from user:password in UTF-8; for user U and password P the
        // header is "Basic VTpQ".
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.verbose = verbose;
    }

    @Override
    public Long getProjectIdByName(final String name) {
        return findIdByName(send("get_projects", null), name);
    }

    @Override
    public Long getTestSuiteIdByName(final Long projectId, final String name) {
        return findIdByName(send("get_suites/" + projectId, null), name);
    }

    @Override
    public Long createTestSuite(final Long projectId, final String name, final String description) {
        return send("add_suite/" + projectId, body("name", name, "description", description)).get("id").asLong();
    }

    @Override
    public Case[] getCases(final Long projectId, final Long suiteId) {
        // suite_id goes after an ampersand because the API path already sits in the query string,
        // e.g. .../get_cases/1&suite_id=2.
        return convert(send("get_cases/" + projectId + "&suite_id=" + suiteId, null), Case[].class);
    }

    @Override
    public Section[] getSections(final Long projectId, final Long suiteId) {
        return convert(send("get_sections/" + projectId + "&suite_id=" + suiteId, null), Section[].class);
    }

    @Override
    public Section addSection(final Long projectId, final Long suiteId, final String name, final String description, final Long parentId) {
        return convert(send("add_section/" + projectId,
                body("suite_id", suiteId, "name", name, "description", description, "parent_id", parentId)), Section.class);
    }

    @Override
    public Case addCase(final String title, final Long sectionId) {
        return addCase(title, sectionId, null, null, null, null);
    }

    @Override
    public Case addCase(final String title, final Long sectionId, final Long templateId, final Long typeId, final Long priorityId,
                        final List<TrStep> steps) {
        return convert(send("add_case/" + sectionId, body("title", title, "template_id", templateId, "type_id", typeId,
                "priority_id", priorityId, "custom_steps_separated", steps)), Case.class);
    }

    @Override
    public Long createTestRun(final Long projectId, final Long suiteId, final String title, final List<Long> caseIds) {
        // include_all false limits the run to caseIds; the new run's id is read from the answer's
        // id field.
        return send("add_run/" + projectId, body("suite_id", suiteId, "name", title, "include_all", false, "case_ids", caseIds))
                .get("id").asLong();
    }

    @Override
    public void addResultsForCases(final Long runId, final List<Result> results) {
        send("add_results_for_cases/" + runId, body("results", results));
    }

    @Override
    public void closeTestRun(final Long runId) {
        // An empty map is still a body, so send makes a POST with "{}" rather than a GET.
        send("close_run/" + runId, body());
    }

    /**
     * Returns the id of the first item whose name matches exactly; an item without a name compares
     * as empty text, and no match gives null.
     */
    private static Long findIdByName(final JsonNode items, final String name) {
        for (final JsonNode item : items) {
            if (item.path("name").asText().equals(name)) {
                return item.get("id").asLong();
            }
        }
        return null;
    }

    /**
     * Pairs alternating arguments into key and value, keeping their order in the JSON. Keys must
     * be Strings and the count must be even, otherwise the cast or the read at i + 1 throws.
     */
    private static Map<String, Object> body(final Object... keysAndValues) {
        final Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return body;
    }

    private <T> T convert(final JsonNode node, final Class<T> type) {
        try {
            return mapper.treeToValue(node, type);
        } catch (final IOException ioException) {
            throw new UncheckedIOException("Unexpected TestRail answer", ioException);
        }
    }

    /**
     * Sends a GET request when the body is null, a POST request otherwise
     *
     * @return the answer
     */
    private JsonNode send(final String method, final Object body) {
        try {
            final String url = serverName + "/index.php?/api/v2/" + method;
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("Content-Type", "application/json");
            // A null body means GET; the JSON text is made before logging so verbose output shows
            // exactly what is posted.
            final String json = body == null ? null : mapper.writeValueAsString(body);
            if (verbose) {
                log.info((json == null ? "GET " + url : "POST " + url + " " + json));
            }
            if (json != null) {
                connection.setRequestMethod("POST");
                // Output must be enabled before getOutputStream is called; the stream is closed
                // before the status is read.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading the status completes the request. Integer division keeps only the first
            // digit, so 201 passes while 401 gives 4 and throws with the server's error text.
            final int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IllegalStateException("TestRail API returned HTTP " + status + " for " + method + ": "
                        + readError(connection.getErrorStream()));
            }
            try (InputStream in = connection.getInputStream()) {
                return mapper.readTree(in);
            }
        } catch (final IOException ioException) {
            // Connection and parsing failures become unchecked, so the interface methods declare
            // no checked exceptions.
            throw new UncheckedIOException("Failed to call TestRail API " + method, ioException);
        }
    }

    private String readError(final InputStream errorStream) throws IOException {
        if (errorStream == null) {
            return "";
        }
        // Prefers the answer's error field; without one the whole JSON is shown, and a null tree
        // gives empty text.
        try (InputStream in = errorStream) {
            final JsonNode answer = mapper.readTree(in);
            return answer == null ? "" : answer.path("error").asText(answer.toString());
        }
    }
}
