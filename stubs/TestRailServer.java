/*
 * A stand-in for a TestRail server, which can't be had here. It answers only the API v2 calls that
 * trc makes, keeps projects, suites, sections, cases, runs and results in memory, and prints each
 * request with its body and its answer. Start it with
 *   java -cp target/trc.jar stubs/TestRailServer.java <port> <user> <password-or-API-key> <project>...
 * and point trc's -s at http://localhost:<port>.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestRailServer {

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, List<ObjectNode>> tables = new HashMap<>();
    private final String authorization;
    private final HttpServer server;

    /**
     * @param port     the port on this machine, 0 for a free one
     * @param user     the user name that is accepted
     * @param password the password or API key that is accepted
     * @param projects the names of the projects, each created with a "Master" suite
     */
    public TestRailServer(int port, String user, String password, String... projects) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        for (String project : projects) {
            long projectId = insert("projects", mapper.createObjectNode().put("name", project));
            insert("suites", mapper.createObjectNode().put("name", "Master").put("project_id", projectId));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php", this::handle);
    }

    public static void main(String[] args) throws IOException {
        String[] projects = new String[args.length - 3];
        System.arraycopy(args, 3, projects, 0, projects.length);
        TestRailServer server = new TestRailServer(Integer.parseInt(args[0]), args[1], args[2], projects);
        server.start();
        System.out.println("TestRail stand-in listening on http://localhost:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @param table projects, suites, sections, cases, runs or results
     * @return the rows the table holds, in the order of their ids
     */
    public synchronized List<ObjectNode> rows(String table) {
        List<ObjectNode> rows = tables.get(table);
        return rows == null ? new ArrayList<ObjectNode>() : rows;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getQuery().replaceFirst("^/api/v2/", "");
        String body = read(exchange.getRequestBody());
        int status = 200;
        JsonNode answer;
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                throw new IllegalArgumentException("Authentication failed: invalid or missing user/password or session cookie.");
            }
            String[] parts = call.split("&");
            String[] method = parts[0].split("/");
            Long id = method.length > 1 ? parseId(method[1]) : null;
            if (method[0].startsWith("get_") != "GET".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("Wrong HTTP method for " + method[0]);
            }
            JsonNode request = body.isEmpty() ? mapper.createObjectNode() : mapper.readTree(body);
            // Only the parameter after the method is read, and it is taken as a suite id whatever
            // its name, so get_cases/1&section_id=3 asks for suite 3. TestRail reads each named
            // filter, in any order.
            answer = answer(method[0], id, parts.length > 1 ? parseId(parts[1].replaceFirst("^suite_id=", "")) : null, request);
        } catch (IllegalArgumentException | IOException exception) {
            status = status == 200 ? 400 : status;
            answer = mapper.createObjectNode().put("error", exception.getMessage());
        }
        byte[] bytes = mapper.writeValueAsBytes(answer);
        System.out.println(exchange.getRequestMethod() + " " + call + (body.isEmpty() ? "" : " " + body) + "\n  -> " + status + " " + answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonNode answer(String method, Long id, Long suiteId, JsonNode request) {
        switch (method) {
            case "get_projects":
                return list("projects", null, null);
            case "get_suites":
                return list("suites", "project_id", find("projects", id, "project_id"));
            case "add_suite":
                return added("suites", copy(request, "name", "description").put("project_id", find("projects", id, "project_id")));
            case "get_sections":
                find("projects", id, "project_id");
                // A suite id is required on every call here. TestRail lets it be left out for a
                // project in single-suite mode, and the same holds for get_cases below.
                return list("sections", "suite_id", find("suites", suiteId, "suite_id"));
            case "add_section":
                find("projects", id, "project_id");
                if (request.hasNonNull("parent_id")) {
                    find("sections", request.path("parent_id").asLong(), "parent_id");
                }
                find("suites", request.path("suite_id").asLong(), "suite_id");
                return added("sections", copy(request, "suite_id", "name", "description", "parent_id"));
            case "get_cases":
                find("projects", id, "project_id");
                return list("cases", "suite_id", find("suites", suiteId, "suite_id"));
            case "add_case":
                ObjectNode section = get("sections", find("sections", id, "section_id"));
                // No title is checked here. TestRail answers add_case without a title with a 400
                // error.
                return added("cases", copy(request, "title", "template_id", "type_id", "priority_id", "custom_steps_separated")
                        .put("section_id", id).put("suite_id", section.get("suite_id").asLong()));
            case "add_run":
                find("suites", request.path("suite_id").asLong(), "suite_id");
                return added("runs", copy(request, "suite_id", "name", "include_all", "case_ids")
                        .put("project_id", find("projects", id, "project_id")).put("is_completed", false));
            case "add_results_for_cases":
                find("runs", id, "run_id");
                ArrayNode results = mapper.createArrayNode();
                for (JsonNode result : request.path("results")) {
                    // Each result is stored as sent, with no check of its case_id or status_id.
                    // TestRail rejects a case that has no test in the run.
                    results.add(added("results", ((ObjectNode) result.deepCopy()).put("run_id", id)));
                }
                return results;
            case "close_run":
                return get("runs", find("runs", id, "run_id")).put("is_completed", true);
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    private ObjectNode copy(JsonNode request, String... fields) {
        ObjectNode row = mapper.createObjectNode();
        for (String field : fields) {
            row.set(field, request.path(field).isMissingNode() ? null : request.get(field));
        }
        return row;
    }

    private long insert(String table, ObjectNode row) {
        if (!tables.containsKey(table)) {
            tables.put(table, new ArrayList<ObjectNode>());
        }
        long id = tables.get(table).size() + 1;
        tables.get(table).add(row.put("id", id));
        return id;
    }

    private ObjectNode added(String table, ObjectNode row) {
        insert(table, row);
        return row;
    }

    private ObjectNode get(String table, long id) {
        return rows(table).get((int) id - 1);
    }

    /**
     * @return the id, when the table holds a row with it
     */
    private long find(String table, Long id, String field) {
        if (id == null || id < 1 || id > rows(table).size()) {
            throw new IllegalArgumentException("Field :" + field + " is not a valid or accessible " + table.replaceFirst("s$", "") + ".");
        }
        return id;
    }

    private ArrayNode list(String table, String field, Long value) {
        ArrayNode list = mapper.createArrayNode();
        for (ObjectNode row : rows(table)) {
            if (field == null || row.path(field).asLong() == value) {
                list.add(row);
            }
        }
        return list;
    }

    private static Long parseId(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
