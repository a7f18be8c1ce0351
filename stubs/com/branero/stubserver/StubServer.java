/*
 * Stand-in for the app's remote services (the updates server with its database and offline map
 * files, the about data with its images, and the transport-card web service), for local runs and
 * tests. Every answer is computed from the files in its data folder (stubs/server-data).
 */
package com.branero.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer implements HttpHandler {

    public static final String UPDATES_PATH = "/v2/updates/";
    public static final String UPDATES_DEV_PATH = "/v2test/updates/";
    public static final String ABOUT_PATH = "/about.json";
    public static final String IMAGES_PATH = "/images/";
    public static final String CARD_PATH = "/ap18/api/public/es/api/v1/V/tarjetas-transporte/";
    public static final String DB_PROPERTY = "metro.stub.db";
    private static final String DB_NAME = "db.db";
    private static final String DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";
    private static final String JSON = "application/json; charset=utf-8";
    private static final long HOUR_MS = 60 * 60 * 1000L;

    private final ObjectMapper mapper = new ObjectMapper();
    private final File dataDir;
    private final File dbFile;
    private final File zipDir;
    private HttpServer server;
    private ExecutorService executor;

    private StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        String db = System.getProperty(DB_PROPERTY);
        dbFile = db != null ? new File(db) : new File(dataDir, DB_NAME);
        zipDir = Files.createTempDirectory("stub-server-maps").toFile();
    }

    /**
     * Builds the offline map zips into a temp folder and starts serving on 127.0.0.1; port 0
     * picks a free port.
     */
    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer stub = new StubServer(dataDir);
        stub.buildZips(stub.mapper.readTree(new File(dataDir, "updates-template.json")));
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.server.createContext("/", stub);
        // Several threads, as a downloader may open a second connection before reading the first.
        stub.executor = Executors.newCachedThreadPool();
        stub.server.setExecutor(stub.executor);
        stub.server.start();
        return stub;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        for (File f : zipDir.listFiles()) {
            f.delete();
        }
        zipDir.delete();
    }

    /**
     * Args (or system properties metro.stub.port / metro.stub.data): port (0 = free port) and data
     * folder. Prints the base URL and serves until the process ends.
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("metro.stub.port", "0"));
        File data = new File(args.length > 1 ? args[1] : System.getProperty("metro.stub.data", "stubs/server-data"));
        System.out.println(start(port, data).getBaseUrl());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host != null ? "http://" + host : getBaseUrl();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith(CARD_PATH)) {
            card(ex, path.substring(CARD_PATH.length()));
        } else if (path.equals(ABOUT_PATH)) {
            send(ex, 200, JSON, about(base));
        } else if (path.startsWith(IMAGES_PATH)) {
            sendFile(ex, new File(new File(dataDir, "images"), name), "image/png");
        } else if (path.startsWith(UPDATES_PATH) || path.startsWith(UPDATES_DEV_PATH)) {
            String dirUrl = base + path.substring(0, path.length() - name.length());
            if (name.equals("updates.json")) {
                send(ex, 200, JSON, updates(dirUrl));
            } else if (name.equals(DB_NAME)) {
                sendFile(ex, dbFile, "application/octet-stream");
            } else {
                sendFile(ex, new File(zipDir, name), "application/zip");
            }
        } else {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    /**
     * The template's database and offline maps get URLs under dirUrl and the real file sizes;
     * message windows are given in hours relative to now and become dates.
     */
    private byte[] updates(String dirUrl) throws IOException {
        ObjectNode root = (ObjectNode) mapper.readTree(new File(dataDir, "updates-template.json"));
        root.remove("tiles");
        ObjectNode db = (ObjectNode) root.get("database");
        db.put("url", dirUrl + DB_NAME);
        db.put("size", dbFile.length());
        for (JsonNode node : root.get("offline_maps")) {
            ObjectNode map = (ObjectNode) node;
            map.remove("zooms");
            String zip = zipName(map);
            map.put("url", dirUrl + zip);
            map.put("size", new File(zipDir, zip).length());
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        long now = System.currentTimeMillis();
        for (JsonNode node : root.get("messages")) {
            ObjectNode message = (ObjectNode) node;
            message.put("start", format.format(new Date(now + message.remove("start_hours").getLongValue() * HOUR_MS)));
            message.put("end", format.format(new Date(now + message.remove("end_hours").getLongValue() * HOUR_MS)));
        }
        return mapper.writeValueAsBytes(root);
    }

    private byte[] about(String base) throws IOException {
        JsonNode root = mapper.readTree(new File(dataDir, "about.json"));
        for (JsonNode node : root.get("our_apps")) {
            ObjectNode app = (ObjectNode) node;
            app.put("image_url", base + IMAGES_PATH + app.remove("image").getTextValue());
        }
        return mapper.writeValueAsBytes(root);
    }

    /**
     * A known number gets its record as "resultado"; an unknown number gets status 200 without
     * it; an id that is not a number gets HTTP 400.
     */
    private void card(HttpExchange ex, String id) throws IOException {
        ObjectNode reply = mapper.createObjectNode();
        if (!id.matches("[0-9]+")) {
            reply.put("status", 400);
            reply.put("error", "Invalid card number: " + id);
            send(ex, 400, JSON, mapper.writeValueAsBytes(reply));
            return;
        }
        reply.put("status", 200);
        for (JsonNode card : mapper.readTree(new File(dataDir, "cards.json"))) {
            if (id.equals(card.get("numero").getTextValue())) {
                ((ObjectNode) card).remove("numero");
                reply.put("resultado", card);
            }
        }
        send(ex, 200, JSON, mapper.writeValueAsBytes(reply));
    }

    /**
     * One zip per offline map entry, holding the placeholder tile as Mapnik/z/x/y.png for the
     * tiles within "radius" of the centre tile at each of the entry's zooms.
     */
    private void buildZips(JsonNode template) throws IOException {
        JsonNode tiles = template.get("tiles");
        byte[] png = Files.readAllBytes(new File(dataDir, tiles.get("image").getTextValue()).toPath());
        double lat = Math.toRadians(tiles.get("lat").getDoubleValue());
        double lon = tiles.get("lon").getDoubleValue();
        int radius = tiles.get("radius").getIntValue();
        for (JsonNode map : template.get("offline_maps")) {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(zipDir, zipName(map))));
            for (JsonNode zoom : map.get("zooms")) {
                int z = zoom.getIntValue();
                double n = 1 << z;
                int cx = (int) Math.floor((lon + 180) / 360 * n);
                int cy = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
                for (int x = cx - radius; x <= cx + radius; x++) {
                    for (int y = cy - radius; y <= cy + radius; y++) {
                        out.putNextEntry(new ZipEntry("Mapnik/" + z + "/" + x + "/" + y + ".png"));
                        out.write(png);
                        out.closeEntry();
                    }
                }
            }
            out.close();
        }
    }

    /**
     * The name the app saves each map under (Tiles<LEVEL>.zip).
     */
    private static String zipName(JsonNode map) {
        return "Tiles" + map.get("name").getTextValue() + ".zip";
    }

    private static void sendFile(HttpExchange ex, File file, String type) throws IOException {
        if (file.isFile()) {
            send(ex, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "text/plain", ("not found: " + file.getName()).getBytes("UTF-8"));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
