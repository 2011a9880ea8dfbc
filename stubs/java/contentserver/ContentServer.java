/*
 * Stand-in for the app's content server (AdConfig.serverUrl and AdConfig.baseUrl), which is not
 * available: a small HTTP server that serves a data folder (stubs/data) and builds every list and
 * archive from that folder at request time.
 *
 *   java stubs/java/contentserver/ContentServer.java [dataDir] [port]    (defaults: stubs/data 8093)
 *
 * Lists: get_all_music.html (files of sound/), get_all_theme_cat_video.html (folders of
 * CAT_VIDEO/, with their infor.ts), get_all_theme_creative_ani_video.html (folders of
 * CREATIVE_MUSIC_ANI/), get_all_ads.html (ads.txt: image|name|link) and get_all_baner.html
 * (baners.txt: baner|name|description|link). Archives: CAT_VIDEO/<link>/<link>.sr and
 * CREATIVE_MUSIC_ANI/<link>/<link>.ip zip that folder under <link>/. Files under sound/,
 * CAT_VIDEO/, CREATIVE_MUSIC_ANI/ and image/ are served as they are; anything else is 404.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves one data folder over HTTP on localhost. handle strips leading slashes and passes the path
 * to respond. For each known list name, respond builds a JSON table, numbering entries from 1,
 * with folder lists in file-name order. For a matching archive name it zips that folder, and
 * otherwise it returns a file's bytes from one of the served folders. A null result or a thrown
 * exception becomes a 404 with no body.
 */
public class ContentServer implements HttpHandler {

    private final File data;

    public ContentServer(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8093;
        start(data, port);
        System.out.println("Content server on http://localhost:" + port + " serving " + data.getAbsolutePath());
    }

    public static HttpServer start(File data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new ContentServer(data));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        byte[] body;
        try {
            body = respond(path);
        } catch (Exception e) {
            body = null;
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    byte[] respond(String path) throws IOException {
        if (path.equals("get_all_music.html")) {
            StringBuilder items = new StringBuilder();
            int id = 0;
            for (File file : list(new File(data, "sound"), false)) {
                item(items, "id", "" + ++id, "link", file.getName());
            }
            return table("table_music", items);
        }
        if (path.equals("get_all_theme_cat_video.html")) {
            StringBuilder items = new StringBuilder();
            int id = 0;
            for (File dir : list(new File(data, "CAT_VIDEO"), true)) {
                // infor.ts holds name:fps:timeAni:numberFrame:durationVideo, as the app writes it.
                String[] infor = new String(Files.readAllBytes(new File(dir, "infor.ts").toPath()),
                        StandardCharsets.UTF_8).trim().split(":");
                item(items, "id", "" + ++id, "name", infor[0], "link", dir.getName(), "fps", infor[1],
                        "time_ani", infor[2], "number_frame", infor[3], "duration_video", infor[4]);
            }
            return table("table_effect_cat_video", items);
        }
        if (path.equals("get_all_theme_creative_ani_video.html")) {
            StringBuilder items = new StringBuilder();
            int id = 0;
            for (File dir : list(new File(data, "CREATIVE_MUSIC_ANI"), true)) {
                String icon = "";
                for (File file : list(dir, false)) {
                    if (file.getName().startsWith("icon")) {
                        icon = file.getName();
                    }
                }
                item(items, "id", "" + ++id, "icon", icon, "link", dir.getName());
            }
            return table("table_theme_music_creative_ani", items);
        }
        if (path.equals("get_all_ads.html")) {
            StringBuilder items = new StringBuilder();
            int pid = 0;
            for (String[] row : rows("ads.txt", "image/icon", 3)) {
                item(items, "pid", "" + ++pid, "name", row[1], "image", row[0], "link", row[2]);
            }
            return table("table_ads", items);
        }
        if (path.equals("get_all_baner.html")) {
            StringBuilder items = new StringBuilder();
            int pid = 0;
            for (String[] row : rows("baners.txt", "image/baner", 4)) {
                item(items, "pid", "" + ++pid, "name", row[1], "baner", row[0], "description", row[2], "link", row[3]);
            }
            return table("table_baner", items);
        }
        String[] parts = path.split("/");
        if (parts.length == 3 && (parts[0].equals("CAT_VIDEO") && parts[2].equals(parts[1] + ".sr")
                || parts[0].equals("CREATIVE_MUSIC_ANI") && parts[2].equals(parts[1] + ".ip"))) {
            return zip(new File(data, parts[0] + "/" + parts[1]));
        }
        List<String> served = Arrays.asList("sound", "CAT_VIDEO", "CREATIVE_MUSIC_ANI", "image");
        File file = new File(data, path);
        if (served.contains(parts[0]) && !Arrays.asList(parts).contains("..") && file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        return null;
    }

    /** The files or folders of dir, by name. */
    private static List<File> list(File dir, boolean folders) {
        List<File> found = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory() == folders) {
                    found.add(file);
                }
            }
        }
        return found;
    }

    /** The rows of a list file whose picture (first field) is in pictureDir. */
    private List<String[]> rows(String listFile, String pictureDir, int fields) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(data, listFile).toPath(), StandardCharsets.UTF_8)) {
            String[] row = line.split("\\|");
            if (row.length == fields && new File(data, pictureDir + "/" + row[0]).isFile()) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static void item(StringBuilder items, String... fields) {
        items.append(items.length() == 0 ? "{" : ",{");
        for (int i = 0; i < fields.length; i += 2) {
            items.append(i == 0 ? "" : ",").append(quote(fields[i])).append(':').append(quote(fields[i + 1]));
        }
        items.append('}');
    }

    private static byte[] table(String name, StringBuilder items) {
        return ("{\"success\":1,\"" + name + "\":[" + items + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The folder's files as a zip, each entry under <folder name>/. */
    private static byte[] zip(File dir) throws IOException {
        if (!dir.isDirectory()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (File file : list(dir, false)) {
            zip.putNextEntry(new ZipEntry(dir.getName() + "/" + file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }
}
