package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's HTTP server: the five hosts of the app (both API bases, firmware, APK and
 * getvideo) on one loopback port. Every answer is built from a content folder:
 * <pre>
 *   templates/&lt;id&gt;-&lt;version&gt;-&lt;name&gt;.zip   thumbnail.jpg and the entry page (first .html, the
 *                                            "gateway"), maybe in one top folder
 *   videos/&lt;typeId&gt;-&lt;name&gt;/                  one folder per category
 *   videos/&lt;typeId&gt;-&lt;name&gt;/&lt;videoId&gt;-&lt;seconds&gt;-&lt;name&gt;.mp4   (+ same name .jpg: thumbnail)
 *   firmware/&lt;type&gt;-&lt;version&gt;.pov              firmware per device type
 *   help/&lt;version&gt;.pdf                        the help document (highest version is offered)
 *   app/&lt;version&gt;.apk                         the app package (highest version is reported)
 * </pre>
 * Any item file may have a .properties file of the same base name whose keys are added to (or
 * replace) the item's JSON fields, e.g. name_en, gateway, duration, frames, description, price.
 * Replies are {"code":0,"msg":"","data":...}; code 1 with a message when the folder has nothing.
 * obtainvideos reads "page" as the 1-based index of the first item (what the app sends).
 * getvideo decrypts "enstr" with the private key and sends the video only for "&lt;token&gt;-&lt;id&gt;"
 * with the token last issued to the "deviceid" (HTTP 403 otherwise); each video answer carries a
 * fresh "token" header.
 * <p>
 * Run: java stubs/server/ContentServer.java &lt;folder&gt; &lt;port&gt; [private_key.der]
 * Sample folder: java stubs/server/ContentServer.java --sample &lt;folder&gt;
 */
public class ContentServer {

    static final String KEY = "stubs/server/private_key.der";

    final File root;
    final PrivateKey privateKey;
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();

    ContentServer(File root, PrivateKey privateKey) {
        this.root = root;
        this.privateKey = privateKey;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("--sample")) {
            sample(new File(args[1]));
            return;
        }
        if (args.length < 2) {
            System.err.println("usage: ContentServer <folder> <port> [private_key.der] | --sample <folder>");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), new File(args.length > 2 ? args[2] : KEY));
        System.out.println("serving " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts serving folder on 127.0.0.1:port (0 picks a free port); stop() the result when done. */
    public static HttpServer start(File folder, int port, File privateKeyFile) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKeyFile.toPath())));
        ContentServer content = new ContentServer(folder, key);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "content-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", content::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            Object data;
            switch (path) {
                case "/api/backend/app/obtaintemplates":
                    data = templates(base);
                    break;
                case "/api/backend/app/obtaintypes":
                    data = types(field(body, "deivceid"));
                    break;
                case "/api/backend/app/obtainvideos":
                    data = videos(base, number(body, "type"), number(body, "page"), number(body, "pagecount"));
                    break;
                case "/api/backend/app/getdocument":
                    data = document(base, field(body, "packagename"));
                    break;
                case "/api/backend/package/obtainapplication":
                    data = application(field(body, "packagename"));
                    break;
                case "/api/backend/package/obtainfirmwarelist":
                    data = firmware(number(body, "platform"));
                    break;
                case "/api/service/app/getvideo":
                    getVideo(exchange, body);
                    return;
                default:
                    if (path.startsWith("/files/")) {
                        send(exchange, 200, Files.readAllBytes(file(path.substring(7)).toPath()), null);
                    } else if (path.startsWith("/thumbnail/")) {
                        send(exchange, 200, thumbnail(file(path.substring(11))), "image/jpeg");
                    } else {
                        send(exchange, 404, new byte[0], null);
                    }
                    return;
            }
            Map<String, Object> reply = new LinkedHashMap<>();
            boolean found = data != null;
            reply.put("code", found ? 0 : 1);
            reply.put("msg", found ? "" : "Nothing on the server for " + path.substring(path.lastIndexOf('/') + 1));
            reply.put("data", data);
            send(exchange, 200, json(reply).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (IOException | RuntimeException e) {
            send(exchange, 404, new byte[0], null);
        } finally {
            exchange.close();
        }
    }

    List<Object> templates(String base) throws IOException {
        List<Object> list = new ArrayList<>();
        for (File zip : files("templates", ".zip")) {
            String[] parts = name(zip).split("-", 3);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", Integer.parseInt(parts[0]));
            item.put("version", Integer.parseInt(parts[1]));
            item.put("name", parts[2]);
            item.put("name_en", parts[2]);
            item.put("gateway", entryPage(zip));
            item.put("duration", 1);
            item.put("frames", 1);
            item.put("description", "");
            item.put("path", base + "files/" + url(zip));
            item.put("thumbnail", base + "thumbnail/" + url(zip));
            list.add(extra(zip, item));
        }
        return list;
    }

    Map<String, Object> types(String deviceId) throws IOException {
        String token = Long.toHexString(random.nextLong());
        tokens.put(deviceId, token);
        List<Object> types = new ArrayList<>();
        for (File folder : files("videos", "")) {
            String[] parts = folder.getName().split("-", 2);
            Map<String, Object> type = new LinkedHashMap<>();
            type.put("id", Integer.parseInt(parts[0]));
            type.put("name", parts[1]);
            type.put("name_en", parts[1]);
            types.add(extra(folder, type));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", token);
        data.put("types", types);
        return data;
    }

    List<Object> videos(String base, int type, int page, int pageCount) throws IOException {
        List<Object> list = new ArrayList<>();
        for (File folder : files("videos", "")) {
            if (Integer.parseInt(folder.getName().split("-", 2)[0]) != type) continue;
            List<File> videos = files(relative(folder), ".mp4");
            videos.sort(Comparator.comparingInt(ContentServer::id));
            for (File video : videos.subList(Math.min(page - 1, videos.size()), Math.min(page - 1 + pageCount, videos.size()))) {
                String[] parts = name(video).split("-", 3);
                File thumbnail = new File(folder, name(video) + ".jpg");
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", id(video));
                item.put("duration", Integer.parseInt(parts[1]));
                item.put("name", parts[2]);
                item.put("name_en", parts[2]);
                item.put("thumbnail", thumbnail.exists() ? base + "files/" + url(thumbnail) : "");
                item.put("size", video.length());
                item.put("price", 0);
                list.add(extra(video, item));
            }
        }
        return list;
    }

    Map<String, Object> document(String base, String packageName) throws IOException {
        File pdf = newest("help", ".pdf");
        if (pdf == null) return null;
        Map<String, Object> item = packageItem(pdf, 2, packageName, Integer.parseInt(name(pdf)));
        item.put("path", base + "files/" + url(pdf));
        return extra(pdf, item);
    }

    Map<String, Object> application(String packageName) throws IOException {
        File apk = newest("app", ".apk");
        if (apk == null) return null;
        return extra(apk, packageItem(apk, 4, packageName, Integer.parseInt(name(apk))));
    }

    List<Object> firmware(int platform) throws IOException {
        List<Object> list = new ArrayList<>();
        for (File pov : files("firmware", ".pov")) {
            String[] parts = name(pov).split("-", 2);
            Map<String, Object> item = packageItem(pov, platform, "", Integer.parseInt(parts[1]));
            item.put("type", Integer.parseInt(parts[0]));
            list.add(extra(pov, item));
        }
        return list;
    }

    /** A PackageInfo/DocumentInfo; its path is relative (the app puts its host in front). */
    Map<String, Object> packageItem(File file, int platform, String packageName, int version) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", version);
        item.put("platform_id", platform);
        item.put("name", file.getName());
        item.put("packagename", packageName);
        item.put("version", version);
        item.put("path", "files/" + url(file));
        item.put("description", "Version " + version);
        return item;
    }

    void getVideo(HttpExchange exchange, String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String plain;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            plain = new String(cipher.doFinal(Base64.getDecoder().decode(form.getOrDefault("enstr", ""))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            plain = "";
        }
        int dash = plain.lastIndexOf('-');
        String deviceId = form.getOrDefault("deviceid", "");
        File video = null;
        if (dash > 0 && plain.substring(0, dash).equals(tokens.get(deviceId))) {
            for (File folder : files("videos", "")) {
                for (File file : files(relative(folder), ".mp4")) {
                    if (String.valueOf(id(file)).equals(plain.substring(dash + 1))) video = file;
                }
            }
        }
        if (video == null) {
            send(exchange, 403, new byte[0], null);
            return;
        }
        String token = Long.toHexString(random.nextLong());
        tokens.put(deviceId, token);
        exchange.getResponseHeaders().set("token", token);
        send(exchange, 200, Files.readAllBytes(video.toPath()), "video/mp4");
    }

    static byte[] thumbnail(File zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().endsWith("thumbnail.jpg") && !entry.getName().contains("__MACOSX")) {
                    return in.readAllBytes();
                }
            }
        }
        throw new IOException("no thumbnail.jpg in " + zip);
    }

    /** File name of the zip's entry page: its first .html file. */
    static String entryPage(File zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (name.endsWith(".html") && !name.contains("__MACOSX")) return name.substring(name.lastIndexOf('/') + 1);
            }
        }
        throw new IOException("no .html page in " + zip);
    }

    static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        // Content-Length is the byte count; -1 means no body
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A file below the folder; names leading out of it are refused. */
    File file(String relative) throws IOException {
        File file = new File(root, relative).getCanonicalFile();
        if (!file.toPath().startsWith(root.getCanonicalFile().toPath()) || !file.isFile()) {
            throw new IOException("not served: " + relative);
        }
        return file;
    }

    /** Entries of a sub-folder ending with suffix ("" = folders), in name order. */
    List<File> files(String folder, String suffix) {
        File[] found = new File(root, folder).listFiles(f -> suffix.isEmpty() ? f.isDirectory() : f.getName().endsWith(suffix));
        List<File> list = new ArrayList<>(Arrays.asList(found == null ? new File[0] : found));
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    File newest(String folder, String suffix) {
        return files(folder, suffix).stream().max(Comparator.comparingInt(f -> Integer.parseInt(name(f)))).orElse(null);
    }

    String relative(File file) {
        return root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    /** The path below the folder as it goes into a URL. */
    String url(File file) {
        try {
            return new URI(null, null, relative(file), null).getRawPath();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The number in front of the first '-' of a file name. */
    static int id(File file) {
        return Integer.parseInt(file.getName().split("-", 2)[0]);
    }

    static String name(File file) {
        String name = file.getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    /** Adds the keys of the item's .properties file, whole numbers as numbers. */
    static Map<String, Object> extra(File file, Map<String, Object> item) throws IOException {
        File extra = new File(file.getParentFile(), name(file) + ".properties");
        if (extra.isFile()) {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(extra.toPath())) {
                properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            }
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                item.put(key, value.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(value) : value);
            }
        }
        return item;
    }

    /** A string or number value of a flat JSON request, "" when absent. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(json);
        return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(1);
    }

    static int number(String json, String key) {
        return Integer.parseInt(field(json, key));
    }

    static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (out.length() > 1) out.append(',');
                out.append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            out.append('[');
            for (Object item : (List<?>) value) {
                if (out.length() > 1) out.append(',');
                out.append(json(item));
            }
            return out.append(']').toString();
        }
        out.append('"');
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    /**
     * Writes a small sample folder: one template, two categories (20 + 1 videos, so paging shows),
     * firmware for device type 1, help document version 1, app version 1004 (the app's own: no
     * update dialog; rename to 1005.apk to get it). Videos are placeholder bytes, not playable:
     * put real .mp4 files there to watch them.
     */
    public static void sample(File folder) throws IOException {
        write(new File(folder, "templates/1-1-Stars.zip"), zip("stars/index.html",
                "<html><body><canvas id=\"c\"></canvas></body></html>".getBytes(StandardCharsets.UTF_8),
                "stars/thumbnail.jpg", jpeg(0x3366cc)));
        write(new File(folder, "templates/1-1-Stars.properties"), "name_en=Stars\nduration=5\nframes=100\n".getBytes(StandardCharsets.UTF_8));
        for (int i = 1; i <= 20; i++) {
            write(new File(folder, "videos/1-Nature/" + i + "-10-Forest " + i + ".mp4"), filler(64 * 1024, i));
        }
        write(new File(folder, "videos/1-Nature/1-10-Forest 1.jpg"), jpeg(0x228833));
        write(new File(folder, "videos/2-City/21-8-Street.mp4"), filler(32 * 1024, 21));
        write(new File(folder, "firmware/1-2.pov"), filler(4096, 2));
        write(new File(folder, "help/1.pdf"), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\n"
                + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        write(new File(folder, "app/1004.apk"), filler(8192, 4));
    }

    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    static byte[] zip(String name1, byte[] bytes1, String name2, byte[] bytes2) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // the top folder's own entry first, as zip tools write it (the app unzips entries in order)
            if (name1.contains("/")) zip.putNextEntry(new ZipEntry(name1.substring(0, name1.indexOf('/') + 1)));
            zip.putNextEntry(new ZipEntry(name1));
            zip.write(bytes1);
            zip.putNextEntry(new ZipEntry(name2));
            zip.write(bytes2);
        }
        return out.toByteArray();
    }

    static byte[] jpeg(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 160; y++) for (int x = 0; x < 160; x++) image.setRGB(x, y, (x + y) % 40 < 20 ? rgb : 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static byte[] filler(int length, int seed) {
        byte[] bytes = new byte[length];
        new java.util.Random(seed).nextBytes(bytes);
        return bytes;
    }
}
