/*
 * Stand-in for the company's groupware server (stubs/, see README): a small HTTPS server on
 * localhost that answers the calls the app's request classes make, with its state in memory.
 * Sign-in can't check passwords (the server's private key can't be had), so it accepts any
 * non-empty pair and hands out a fresh cookie; every other call needs a cookie it issued. The
 * street graph it serves is imported at start from the small OSM file beside this class, the way
 * the app loads it, and bookings start from bookings.json beside it.
 *
 * Run for a person on https://localhost:8443: see README.
 */
package com.miraria.trackcargps.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.CarFlagEncoder;
import com.graphhopper.routing.util.EncodingManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GroupwareServer {
    /** The graph folder name inside the zip, as the app's CountryFlags names it. */
    public static final String GRAPH = "vietnam-latest.osm-gh";
    private static final String API = "/ngw/resource/reserve/";

    private final HttpsServer server;
    private final byte[] mapZip;
    private final Gson gson = new Gson();
    /** Issued cookie -> hmail key. */
    private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<>());
    private final List<JsonObject> bookings = new ArrayList<>();
    /** Session id (eh_idx) -> uploaded routes. */
    private final Map<String, List<JsonObject>> routes = new HashMap<>();
    private int nextSessionId = 5001;
    private final AtomicInteger refusedCalls = new AtomicInteger();
    private String refusal;
    private int mapBytesPerSecond;

    public GroupwareServer(int port) throws Exception {
        mapZip = buildMapZip();
        try (InputStream in = GroupwareServer.class.getResourceAsStream("bookings.json")) {
            for (JsonElement booking : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                bookings.add(booking.getAsJsonObject());
            }
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** What the app's domain field takes. */
    public String getDomain() {
        return "localhost:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sign-ins are refused with this message from now on (null accepts them again). */
    public void refuseSignIn(String message) {
        refusal = message;
    }

    /** Forgets every issued cookie, as when the server's sessions expire. */
    public void expireSessions() {
        sessions.clear();
    }

    /** Calls refused for want of a cookie this server issued. */
    public int refusedCalls() {
        return refusedCalls.get();
    }

    /** Serves the map zip no faster than this (0: at once). */
    public void throttleMap(int bytesPerSecond) {
        mapBytesPerSecond = bytesPerSecond;
    }

    /** The car of a started booking is checked in at the office: its tracking ends on the server. */
    public synchronized void returnCar(String esIdx) {
        JsonObject booking = booking(esIdx);
        booking.addProperty("status_int", 2);
        booking.addProperty("status_txt", "Returned");
    }

    /** The office cancels a booking: it leaves the list. */
    public synchronized void removeBooking(String esIdx) {
        bookings.remove(booking(esIdx));
    }

    public synchronized JsonObject booking(String esIdx) {
        for (JsonObject booking : bookings) {
            if (booking.get("es_idx").getAsString().equals(esIdx)) {
                return booking;
            }
        }
        return null;
    }

    /** Routes uploaded for a tracking session. */
    public synchronized List<JsonObject> routes(String sessionId) {
        return new ArrayList<>(routes.getOrDefault(sessionId, Collections.emptyList()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            if (path.equals("/ngw/sign/auth")) {
                reply(exchange, 200, signIn(params));
            } else if (!signedIn(exchange)) {
                refusedCalls.incrementAndGet();
                reply(exchange, 401, message(false, "Not signed in"));
            } else if (path.equals(API + "tracking_config")) {
                reply(exchange, 200, trackingConfig());
            } else if (path.equals(API + "map/" + GRAPH + ".zip")) {
                sendMap(exchange);
            } else if (path.equals(API + "booking_list")) {
                reply(exchange, 200, bookingList(params.getOrDefault("eh_idx", "")));
            } else if (path.equals(API + "tracking_start")) {
                reply(exchange, 200, startTracking(params));
            } else if (path.equals(API + "tracking_end")) {
                reply(exchange, 200, endTracking(params));
            } else if (path.equals(API + "tracking_location")) {
                reply(exchange, 200, addLocations(params.getOrDefault("locations", "")));
            } else {
                reply(exchange, 404, message(false, "Not found"));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, message(false, String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private JsonObject signIn(Map<String, String> params) {
        if (refusal != null) {
            return message(false, refusal);
        }
        // The pair arrives RSA-encrypted for the real server's key, which this one doesn't have.
        if (isEmpty(params.get("gw_id")) || isEmpty(params.get("gw_pass")) || isEmpty(params.get("device_id"))) {
            return message(false, "User id and password are required");
        }
        String cookie = UUID.randomUUID().toString();
        String hmailKey = UUID.randomUUID().toString();
        sessions.put(cookie, hmailKey);
        JsonObject reply = message(true, "");
        reply.addProperty("u_no", "1001");
        reply.addProperty("u_cn", "7");
        reply.addProperty("cookie", cookie);
        reply.addProperty("hmail_key", hmailKey);
        return reply;
    }

    private boolean signedIn(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                cookies.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        String hmailKey = sessions.get(cookies.getOrDefault("MIRARIA_GW", ""));
        return hmailKey != null && hmailKey.equals(cookies.get("hmail_key"));
    }

    private JsonObject trackingConfig() {
        JsonObject country = new JsonObject();
        country.addProperty("key", "vi");
        country.addProperty("country", "Vietnam");
        country.addProperty("get_map", "https://" + getDomain() + API + "map/" + GRAPH + ".zip");
        country.addProperty("version", "1");
        country.addProperty("hash", sha256(mapZip));
        country.addProperty("extracted", GRAPH);
        JsonArray countries = new JsonArray();
        countries.add(country);
        JsonObject rows = new JsonObject();
        rows.addProperty("map_lib", "graphhopper");
        rows.add("country", countries);
        JsonObject reply = message(true, "");
        reply.add("rows", rows);
        return reply;
    }

    private void sendMap(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, mapZip.length);
        OutputStream out = exchange.getResponseBody();
        int chunk = mapBytesPerSecond > 0 ? Math.max(mapBytesPerSecond / 10, 1) : mapZip.length;
        for (int offset = 0; offset < mapZip.length; offset += chunk) {
            out.write(mapZip, offset, Math.min(chunk, mapZip.length - offset));
            out.flush();
            if (mapBytesPerSecond > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private synchronized JsonObject bookingList(String sessionId) {
        JsonArray rows = new JsonArray();
        boolean running = false;
        for (JsonObject booking : bookings) {
            rows.add(booking.deepCopy());
            running |= booking.get("eh_idx").getAsString().equals(sessionId) && booking.get("status_int").getAsInt() == 1;
        }
        JsonObject tracking = new JsonObject();
        boolean ended = !sessionId.isEmpty() && !running;
        tracking.addProperty("return_code", ended ? 1 : 0);
        tracking.addProperty("return_msg", ended ? "The tracking session has ended" : "No tracking session ended");
        JsonObject reply = message(true, "");
        reply.add("rows", rows);
        reply.add("tracking", tracking);
        return reply;
    }

    private synchronized JsonObject startTracking(Map<String, String> params) {
        JsonObject booking = booking(params.getOrDefault("es_idx", ""));
        if (booking == null || !booking.get("equip_id").getAsString().equals(params.get("equip_id"))) {
            return message(false, "No such booking");
        }
        if (booking.get("status_int").getAsInt() != 0) {
            return message(false, "The booking is already in use or returned");
        }
        String sessionId = String.valueOf(nextSessionId++);
        booking.addProperty("status_int", 1);
        booking.addProperty("status_txt", "In use");
        booking.addProperty("eh_idx", sessionId);
        JsonObject rows = new JsonObject();
        rows.addProperty("eh_id", sessionId);
        rows.addProperty("cn_id_ec", booking.get("cn_id_ec").getAsString());
        rows.addProperty("id_equip", booking.get("equip_id").getAsString());
        rows.addProperty("es_idx", booking.get("es_idx").getAsString());
        JsonObject reply = message(true, "Tracking started");
        reply.add("rows", rows);
        return reply;
    }

    private synchronized JsonObject endTracking(Map<String, String> params) {
        JsonObject booking = booking(params.getOrDefault("es_idx", ""));
        if (booking == null || booking.get("status_int").getAsInt() != 1
                || !booking.get("eh_idx").getAsString().equals(params.get("eh_idx"))) {
            return message(false, "No such tracking session");
        }
        long startKm = Long.parseLong(booking.get("current_km").getAsString());
        long endKm;
        try {
            endKm = Long.parseLong(params.getOrDefault("end_mile", ""));
        } catch (NumberFormatException e) {
            return message(false, "The ending km is not a number");
        }
        if (endKm <= startKm) {
            return message(false, "The ending km must be greater than the starting km");
        }
        booking.addProperty("status_int", 2);
        booking.addProperty("status_txt", "Returned");
        booking.addProperty("current_km", String.valueOf(endKm));
        JsonObject rows = new JsonObject();
        rows.addProperty("status", 2);
        rows.addProperty("es_idx", booking.get("es_idx").getAsString());
        rows.addProperty("eh_id", Integer.parseInt(booking.get("eh_idx").getAsString()));
        rows.addProperty("start_mile", String.valueOf(startKm));
        rows.addProperty("end_mile", String.valueOf(endKm));
        rows.addProperty("id_equip", booking.get("equip_id").getAsString());
        rows.addProperty("cn_id_ec", booking.get("cn_id_ec").getAsString());
        JsonObject reply = message(true, "Tracking ended");
        reply.add("rows", rows);
        return reply;
    }

    private synchronized JsonObject addLocations(String json) {
        int stored = 0;
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject route = element.getAsJsonObject();
            routes.computeIfAbsent(route.get("eh_idx").getAsString(), k -> new ArrayList<>()).add(route);
            stored++;
        }
        return message(true, stored + " routes stored");
    }

    private static JsonObject message(boolean success, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        reply.addProperty("msg", msg);
        return reply;
    }

    private void reply(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Imports the OSM file as the app loads graphs (car only, 4 bytes per edge, CH on) and zips the
     * graph folder as GRAPH/<file>.
     */
    private static byte[] buildMapZip() throws IOException {
        File work = Files.createTempDirectory("groupware-map").toFile();
        File osm = new File(work, "vietnam-latest.osm");
        try (InputStream in = GroupwareServer.class.getResourceAsStream("vietnam-latest.osm")) {
            Files.copy(in, osm.toPath());
        }
        File graphDir = new File(work, GRAPH);
        GraphHopperOSM hopper = new GraphHopperOSM();
        hopper.setOSMFile(osm.getAbsolutePath());
        hopper.setGraphHopperLocation(graphDir.getAbsolutePath());
        hopper.setEncodingManager(new EncodingManager(Collections.singletonList(new CarFlagEncoder()), 4));
        hopper.setCHEnabled(true);
        hopper.setMinNetworkSize(0, 0);
        hopper.importOrLoad();
        hopper.close();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : graphDir.listFiles()) {
                zip.putNextEntry(new ZipEntry(GRAPH + "/" + file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key store that the build makes with keytool (target/stub.p12), or the one that the
     * system property stub.keystore names.
     */
    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        GroupwareServer server = new GroupwareServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Groupware stand-in listening on https://" + server.getDomain());
    }
}
