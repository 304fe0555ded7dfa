/*
 * A stand-in for the app's content web service, which can't be had here.
 * It listens on localhost only and computes every answer from the JSON files and images
 * in its store folder (default "stubs/server/store", override with -Dcontentserver.store=DIR)
 * and from the request. Every request is kept in memory, in arrival order; audits, push tokens,
 * bug reports, purchases and purchase errors are only recorded.
 */
package contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class ContentServer {

    public static final int PORT = 18089;
    public static final String BASE_URL = "http://localhost:" + PORT;

    private static final Set<String> RECORDED_ENDPOINTS = Set.of(
            "WSAudit.json", "WSPushToken.json", "WSBugReport.json",
            "WSInAppPurchase.json", "WSInAppPurchaseError.json");

    private static final ObjectMapper JSON = new ObjectMapper();
    /** Arrival-ordered records: each entry is {endpoint, parameters}. */
    private static final List<Map.Entry<String, Map<String, String>>> RECORDS = new ArrayList<>();
    private static ContentServer running;

    private final HttpServer server;

    private ContentServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server once on localhost:PORT; later calls return the running instance. */
    public static synchronized ContentServer start() {
        if (running != null) {
            return running;
        }
        try {
            HttpServer http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            http.createContext("/", ContentServer::handle);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "content-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread inherits daemon status from the thread that starts it,
            // so starting from a daemon thread lets an in-process caller's JVM exit normally.
            Thread starter = new Thread(http::start, "content-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            running = new ContentServer(http);
            return running;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start content server on port " + PORT, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while starting content server", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Content server on " + BASE_URL + ", store " + storeDir().toAbsolutePath());
        Thread.currentThread().join();
    }

    /** What was recorded for that endpoint file name (e.g. "WSAudit.json"), in arrival order. */
    public static List<Map<String, String>> recorded(String endpoint) {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (RECORDS) {
            for (Map.Entry<String, Map<String, String>> e : RECORDS) {
                if (e.getKey().equals(endpoint)) {
                    out.add(e.getValue());
                }
            }
        }
        return out;
    }

    public static void clearRecorded() {
        synchronized (RECORDS) {
            RECORDS.clear();
        }
    }

    // ------------------------------------------------------------------ request handling

    /** An answer to send: status, content type and body. */
    private record Reply(int status, String type, byte[] body) {
        static Reply json(JsonNode node) throws IOException {
            return new Reply(200, "application/json; charset=utf-8", JSON.writeValueAsBytes(node));
        }

        static Reply error(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String rest = path.startsWith("/") ? path.substring(1) : path;
            int slash = rest.indexOf('/');
            String endpoint = slash < 0 ? rest : rest.substring(0, slash);
            String docPath = slash < 0 ? "" : rest.substring(slash);
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            reply = answer(endpoint, docPath, params);
        } catch (Exception e) {
            reply = Reply.error(500, "Server error: " + e);
        }
        System.out.println("[content-server] " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + " -> " + reply.status());
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    /** Decodes a raw query once; a literal "+" stays "+" (the app encodes spaces as %20). */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Reply answer(String endpoint, String docPath, Map<String, String> params)
            throws IOException {
        if (!endpoint.equals("_recorded")) {
            Map<String, String> record = new LinkedHashMap<>(params);
            record.put("path", docPath);
            synchronized (RECORDS) {
                RECORDS.add(Map.entry(endpoint, Collections.unmodifiableMap(record)));
            }
        }
        if (RECORDED_ENDPOINTS.contains(endpoint)) {
            ObjectNode base = JSON.createObjectNode();
            base.putObject("WSBase").put("status", "OK");
            return Reply.json(base);
        }
        switch (endpoint) {
            case "WSCollection.json": return collection(params);
            case "WSFeed.json": return feeds(params);
            case "WSArticle.json": return articles(docPath, params);
            case "WSDocument.json": return documentDetails(docPath);
            case "WSAdvertisement.json": return advertisements(params);
            case "WSInAppProductList.json": return products(params);
            case "images": return image(docPath);
            case "feeds.html": return feedsPage();
            case "_recorded": return Reply.json(JSON.valueToTree(recorded(docPath.replaceFirst("^/", ""))));
            default: return Reply.error(404, "Unknown endpoint: /" + endpoint);
        }
    }

    // ------------------------------------------------------------------ endpoints

    private static Reply collection(Map<String, String> params) throws IOException {
        String phoneId = params.get("phoneId");
        if (phoneId == null || phoneId.isEmpty()) {
            return Reply.error(400, "Missing parameter: phoneId");
        }
        ObjectNode meta = ((ObjectNode) readStore("collection.json")).deepCopy();
        meta.put("subscriberId", "sub-" + phoneId);
        meta.put("feedsNavigationUrl", BASE_URL + "/feeds.html");
        meta.put("currentInAppSubscription", hasCurrentSubscription(phoneId));
        ArrayNode docs = meta.putArray("documents");
        for (JsonNode d : readStore("documents.json")) {
            docs.addObject()
                    .put("documentId", d.path("documentId").asLong())
                    .put("url", d.path("url").asText())
                    .put("title", d.path("title").asText());
        }
        return Reply.json(wrap("CollectionMetadata", meta));
    }

    private static Reply feeds(Map<String, String> params) throws IOException {
        JsonNode all = readStore("feeds.json");
        int limit = all.size();
        String batch = params.get("batchSize");
        if (batch != null) {
            try {
                limit = Math.max(0, Math.min(limit, Integer.parseInt(batch.trim())));
            } catch (NumberFormatException e) {
                return Reply.error(400, "Bad batchSize: " + batch);
            }
        }
        ArrayNode list = JSON.createArrayNode();
        for (int i = 0; i < limit; i++) {
            list.add(all.get(i));
        }
        return Reply.json(wrap("linked-list", list));
    }

    private static Reply articles(String docPath, Map<String, String> params) throws IOException {
        JsonNode doc = findDocument(docPath);
        if (doc == null) {
            return unknownDocument(docPath);
        }
        String articleId = params.get("articleId");
        if (articleId != null) {
            for (JsonNode a : doc.path("articles")) {
                if (articleId.equals(a.path("articleId").asText())) {
                    return Reply.json(wrap("ArticleData", a));
                }
            }
            return Reply.error(404, "Unknown article: " + articleId + " in " + docPath);
        }
        boolean withBodies = !"false".equalsIgnoreCase(params.get("includeContents"));
        ArrayNode list = JSON.createArrayNode();
        for (JsonNode a : doc.path("articles")) {
            ObjectNode copy = ((ObjectNode) a).deepCopy();
            if (!withBodies) {
                copy.remove("articleBody");
            }
            list.add(copy);
        }
        return Reply.json(wrap("linked-list", list));
    }

    private static Reply documentDetails(String docPath) throws IOException {
        JsonNode doc = findDocument(docPath);
        if (doc == null) {
            return unknownDocument(docPath);
        }
        ObjectNode details = JSON.createObjectNode()
                .put("documentId", doc.path("documentId").asLong())
                .put("url", doc.path("url").asText())
                .put("title", doc.path("title").asText())
                .put("pageCount", doc.path("pageCount").asInt());
        return Reply.json(wrap("DocumentDetails", details));
    }

    private static Reply advertisements(Map<String, String> params) throws IOException {
        boolean all = "all".equalsIgnoreCase(params.get("returntype"));
        String type = params.getOrDefault("type", "standard");
        ObjectNode meta = JSON.createObjectNode();
        ArrayNode ads = meta.putArray("advertisements");
        for (JsonNode ad : readStore("ads.json")) {
            if (all || type.equalsIgnoreCase(ad.path("type").asText())) {
                ads.add(ad);
            }
        }
        return Reply.json(wrap("AdvertisementMetadata", meta));
    }

    private static Reply products(Map<String, String> params) throws IOException {
        String store = params.get("store");
        JsonNode storeProducts = store == null ? null : readStore("products.json").get(store);
        if (storeProducts == null) {
            return Reply.error(400, store == null ? "Missing parameter: store" : "Unknown store: " + store);
        }
        ObjectNode meta = JSON.createObjectNode();
        ArrayNode docProducts = meta.putArray("documentProducts");
        for (JsonNode doc : readStore("documents.json")) {
            String url = doc.path("url").asText();
            ArrayNode list = JSON.createArrayNode();
            for (JsonNode p : storeProducts) {
                if (url.equals(p.path("documentUrl").asText())) {
                    list.addObject()
                            .put("productId", p.path("productId").asText())
                            .put("productType", p.path("productType").asText())
                            .put("documentId", doc.path("documentId").asLong())
                            .put("documentUrl", url)
                            .put("basename", p.path("basename").asText());
                }
            }
            if (!list.isEmpty()) {
                docProducts.addObject().put("documentUrl", url).set("products", list);
            }
        }
        return Reply.json(wrap("InAppProductsMetadata", meta));
    }

    private static Reply image(String docPath) throws IOException {
        String name = docPath.replaceFirst("^/", "");
        Path file = storeDir().resolve("images").resolve(name).normalize();
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            return Reply.error(404, "Unknown image: " + name);
        }
        return new Reply(200, "image/png", Files.readAllBytes(file));
    }

    private static Reply feedsPage() throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>Feeds</title></head><body>\n<h1>Feeds</h1>\n<ul>\n");
        for (JsonNode f : readStore("feeds.json")) {
            html.append("<li id=\"").append(escapeHtml(f.path("feedId").asText())).append("\">")
                    .append(escapeHtml(f.path("title").asText())).append("</li>\n");
        }
        html.append("</ul>\n</body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ helpers

    /** True when the recorded purchases leave a subscription product current for that device. */
    private static boolean hasCurrentSubscription(String phoneId) throws IOException {
        Set<String> subscriptionSkus = new HashSet<>();
        for (JsonNode storeProducts : readStore("products.json")) {
            for (JsonNode p : storeProducts) {
                if ("subscription".equals(p.path("productType").asText())) {
                    subscriptionSkus.add(p.path("productId").asText());
                }
            }
        }
        Set<String> current = new HashSet<>();
        for (Map<String, String> r : recorded("WSInAppPurchase.json")) {
            String sku = r.get("sku");
            if (!phoneId.equals(r.get("phoneId")) || !subscriptionSkus.contains(sku)) {
                continue;
            }
            String action = r.getOrDefault("action", "");
            if (action.equals("purchase") || action.equals("restore")) {
                current.add(sku);
            } else if (action.equals("cancel")) {
                current.remove(sku);
            }
        }
        return !current.isEmpty();
    }

    private static JsonNode findDocument(String docPath) throws IOException {
        for (JsonNode d : readStore("documents.json")) {
            if (d.path("url").asText().equals(docPath)) {
                return d;
            }
        }
        return null;
    }

    private static Reply unknownDocument(String docPath) {
        if (docPath.isEmpty()) {
            return Reply.error(400, "Missing document path");
        }
        return Reply.error(404, "Unknown document: " + docPath);
    }

    private static ObjectNode wrap(String name, JsonNode value) {
        ObjectNode root = JSON.createObjectNode();
        root.set(name, value);
        return root;
    }

    private static Path storeDir() {
        return Paths.get(System.getProperty("contentserver.store", "stubs/server/store"));
    }

    private static JsonNode readStore(String file) throws IOException {
        return JSON.readTree(storeDir().resolve(file).toFile());
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
