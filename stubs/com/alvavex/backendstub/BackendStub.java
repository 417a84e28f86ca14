// Stand-in for the publisher's Service Plus backend (fulfillmentkit BackendService), Google's subscription check and Twitter's users/show, answering from a data folder.
package com.alvavex.backendstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackendStub {

    private static final Pattern SESSION_TOKEN = Pattern.compile("(?:^|&)session_token=([^&]+)");
    private static final long MONTH = 30L * 24 * 3600 * 1000;
    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern PRODUCT_ID = Pattern.compile("productId\\\\*\"\\s*:\\s*\\\\*\"([^\"\\\\]+)");

    private final HttpServer server;
    private final File data;
    private final Map<String, List<String>> posted = new HashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    /** Product ids whose purchase was verified, with the time it was. */
    private final Map<String, Long> verified = new ConcurrentHashMap<>();

    /** Serves {@code data} on 127.0.0.1:{@code port} (0 picks a free port) until {@link #stop()}. */
    public BackendStub(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                new File(args.length > 1 ? args[1] : "stubs/backend-data"));
        System.out.println("Service Plus stand-in at " + stub.baseUrl() + "v1/");
    }

    /** "http://127.0.0.1:port/": the API is under "v1/", the data folder's files under "files/", Google under "google/", Twitter under "twitter/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Lets purchase verification of this product id (Google productId or Amazon sku) succeed. */
    public void markPaid(String productId) {
        paid.add(productId);
    }

    /** Bodies of the POST/PUT requests made to {@code path} (relative to v1/, without query), oldest first. */
    public List<String> posted(String path) {
        synchronized (posted) {
            return new ArrayList<>(posted.getOrDefault(path, new ArrayList<>()));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = null;
        int code = 200;
        if (path.startsWith("/files/")) {
            answer = file(new File(data, path.substring(1)));
        } else if (path.startsWith("/google/o/oauth2/token")) {
            answer = bytes("{\"access_token\":\"stand-in-token\",\"expires_in\":3600}");
        } else if (path.startsWith("/google/androidpublisher/")) {
            String subscription = path.replaceFirst(".*/subscriptions/([^/]+)/.*", "$1"); // known from its verified purchase, or paid before the start
            Long since = verified.getOrDefault(subscription, paid.contains(subscription) ? System.currentTimeMillis() : null);
            answer = bytes("{\"expiryTimeMillis\":" + (since == null ? 0 : since + MONTH) + ",\"autoRenewing\":false}");
        } else if (path.equals("/twitter/users/show.json")) {
            Matcher name = Pattern.compile("(?:^|&)screen_name=([^&]+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            answer = name.find() ? json("twitter/users/" + name.group(1) + ".json") : null;
        } else if (path.startsWith("/v1/") && exchange.getRequestMethod().equals("GET")) {
            answer = get(path.substring(4), exchange.getRequestURI().getQuery());
        } else if (path.startsWith("/v1/")) {
            String endpoint = path.substring(4);
            synchronized (posted) {
                posted.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(body);
            }
            answer = new byte[0];
            if (endpoint.equals("purchases")) {
                Matcher m = PRODUCT_ID.matcher(body);
                code = m.find() && verify(m.group(1)) ? 200 : 403;
            } else if (endpoint.startsWith("markets/amazon/purchase/")) {
                code = verify(endpoint.substring(endpoint.lastIndexOf('/') + 1)) ? 200 : 403;
            } else if (endpoint.equals("markets/amazon/update_purchases/updates")) {
                code = amazonUpdateSkus(body).stream().filter(sku -> !verify(sku)).count() == 0 ? 200 : 403;
            }
        }
        if (answer == null) {
            code = 404;
            answer = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/files/") ? "application/octet-stream" : "application/json");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private byte[] get(String endpoint, String query) throws IOException {
        switch (endpoint) {
            case "config": return json("config.json");
            case "config/check_access": return json("check_access.json");
            case "folders": return json("folders.json");
            case "categories": return json("categories.json");
            case "library":
                byte[] library = session(json("library.json"), query);
                String rest = library == null ? "}" : withPurchases(new String(library, StandardCharsets.UTF_8).trim()).substring(1);
                return bytes("{\"available_issues\":" + ids("issues") + ",\"available_subscription_products\":" + ids("subscriptions")
                        + (rest.trim().equals("}") ? "}" : "," + rest));
        }
        if (endpoint.startsWith("issues/")) return list("issues", endpoint.substring(7));
        if (endpoint.startsWith("subscription_products/")) return list("subscriptions", endpoint.substring(22));
        return null;
    }

    /** With a session token in {@code query}, the library's entitlements are those sessions.properties gives it (none when unknown). */
    private byte[] session(byte[] library, String query) throws IOException {
        Matcher token = SESSION_TOKEN.matcher(query == null ? "" : query);
        if (library == null || !token.find()) return library;
        Properties sessions = new Properties();
        File file = new File(data, "sessions.properties");
        if (file.isFile()) try (Reader in = Files.newBufferedReader(file.toPath())) {
            sessions.load(in);
        }
        return new String(library, StandardCharsets.UTF_8).replaceFirst("\"entitlements\"\\s*:\\s*\\[[^\\]]*\\]",
                "\"entitlements\": [" + sessions.getProperty(token.group(1), "") + "]").getBytes(StandardCharsets.UTF_8);
    }

    /** A purchase verifies when its product was marked paid; from then on the library holds it. */
    private boolean verify(String productId) {
        if (!paid.contains(productId)) return false;
        verified.putIfAbsent(productId, System.currentTimeMillis());
        return true;
    }

    /** The skus of an Amazon update's receipts: {"updates": base64 of {"receipts": [base64 of {"sku": ..., ...}, ...]}}. */
    private static List<String> amazonUpdateSkus(String body) {
        List<String> skus = new ArrayList<>();
        Matcher receipts = Pattern.compile("\"receipts\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(decode(field(body, "updates")));
        for (Matcher receipt = STRING.matcher(receipts.find() ? receipts.group(1) : ""); receipt.find(); ) {
            skus.add(field(decode(receipt.group(1)), "sku"));
        }
        return skus;
    }

    /** The string value of {@code key} in a JSON object, as written (escapes kept), or "". */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*" + STRING.pattern()).matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /** A base64 JSON string value, its JSON escapes (line breaks, '=' and '/') undone, decoded. */
    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64.replace("\\n", "").replace("\\u003d", "=").replace("\\/", "/")),
                StandardCharsets.UTF_8);
    }

    /** The library with the verified purchases added: a paid issue to the entitlements, a paid subscription to the
     *  active subscriptions (for a month from its purchase) and its issues (its file's "issues") to the entitlements. */
    private String withPurchases(String library) throws IOException {
        Map<Long, String> issues = new TreeMap<>();
        Map<Long, String> subscriptions = new TreeMap<>();
        for (Map.Entry<String, Long> purchase : verified.entrySet()) {
            for (Long id : sold("issues", purchase.getKey()).keySet()) issues.put(id, id.toString());
            for (Map.Entry<Long, String> subscription : sold("subscriptions", purchase.getKey()).entrySet()) {
                subscriptions.put(subscription.getKey(), "{\"id\":" + subscription.getKey() + ",\"expires_at\":\""
                        + Instant.ofEpochMilli(purchase.getValue() + MONTH).truncatedTo(ChronoUnit.SECONDS) + "\"}");
                Matcher m = Pattern.compile("\"issues\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(subscription.getValue());
                if (m.find()) for (String id : m.group(1).split(",")) issues.put(Long.parseLong(id.trim()), id.trim());
            }
        }
        return add(add(library, "entitlements", issues), "active_subscription_products", subscriptions);
    }

    /** The files of {@code folder} (by id) whose product identifiers name {@code productId}. */
    private Map<Long, String> sold(String folder, String productId) throws IOException {
        Map<Long, String> found = new HashMap<>();
        Pattern names = Pattern.compile("\"product_identifiers\"\\s*:\\s*\\{[^}]*\"" + Pattern.quote(productId) + "\"");
        File[] files = new File(data, folder).listFiles((d, n) -> n.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (names.matcher(text).find()) found.put(Long.parseLong(f.getName().replace(".json", "")), text);
        }
        return found;
    }

    /** {@code json} with the items (by id) that its array {@code key} does not name yet added to that array (the data holds both arrays). */
    private static String add(String json, String key, Map<Long, String> items) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (!m.find()) return json;
        String given = m.group(1).trim();
        StringJoiner all = new StringJoiner(",");
        if (!given.isEmpty()) all.add(given);
        items.forEach((id, item) -> {
            if (!Pattern.compile("\\b" + id + "\\b").matcher(given).find()) all.add(item);
        });
        return json.substring(0, m.start()) + "\"" + key + "\":[" + all + "]" + json.substring(m.end());
    }

    private byte[] bytes(String text) {
        return text.replace("{{base}}", baseUrl()).getBytes(StandardCharsets.UTF_8);
    }

    private byte[] json(String name) throws IOException {
        File f = new File(data, name);
        return f.isFile() ? bytes(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
    }

    private String ids(String folder) {
        Set<Long> ids = new TreeSet<>();
        File[] files = new File(data, folder).listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) for (File f : files) ids.add(Long.parseLong(f.getName().replace(".json", "")));
        return ids.toString().replace(" ", "");
    }

    private byte[] list(String folder, String csv) throws IOException {
        StringJoiner items = new StringJoiner(",", "[", "]");
        for (String id : csv.split(",")) {
            byte[] item = json(folder + "/" + id + ".json");
            if (item != null) items.add(new String(item, StandardCharsets.UTF_8));
        }
        return items.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A file of the folder, or a zip of the folder named like the file without its extension. */
    private byte[] file(File f) throws IOException {
        if (f.isFile()) return Files.readAllBytes(f.toPath());
        File dir = new File(f.getParentFile(), f.getName().replaceFirst("\\.[^.]*$", ""));
        if (!dir.isDirectory()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip(zip, dir, "");
        }
        return out.toByteArray();
    }

    private void zip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                zip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }
}
