// Stand-in for the app's backend server: logic channel (7071), ECG page port (7078) and HTTP (80) on 127.0.0.1.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EcgServer {
    public static final int LOGIC_PORT = 7071;
    public static final int DATA_PORT = 7078;
    public static final int HTTP_PORT = 80;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final File dir;
    private final Store store;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private ServerSocket logic, data;
    private HttpServer http;

    private EcgServer(File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        new File(dir, "orgdata").mkdirs();
        copySeeds(new File(System.getProperty("stubserver.seed", "stubs/server/data")), dir);
        store = new Store(dir, this);
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "target/server-data"));
    }

    /** Starts all three listeners on 127.0.0.1 with state in dataDir (seed files copied in when absent). */
    public static EcgServer start(File dataDir) throws IOException {
        EcgServer server = new EcgServer(dataDir);
        InetAddress host = InetAddress.getByName(System.getProperty("stubserver.host", "127.0.0.1"));
        server.logic = new ServerSocket(LOGIC_PORT, 50, host);
        server.data = new ServerSocket(DATA_PORT, 50, host);
        server.http = HttpServer.create(new InetSocketAddress(host, HTTP_PORT), 0);
        server.http.createContext("/", server::http);
        server.http.setExecutor(server.pool);
        server.http.start();
        server.accept(server.logic, true);
        server.accept(server.data, false);
        server.log("started, data in " + dataDir.getAbsolutePath());
        return server;
    }

    synchronized void log(String line) {
        System.out.println("[server] " + line);
        try {
            Files.write(new File(dir, "server.log").toPath(), (Store.now() + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
        }
    }

    private static void copySeeds(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) return;
        for (File f : files) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) {
                t.mkdirs();
                copySeeds(f, t);
            } else if (!t.exists()) {
                Files.copy(f.toPath(), t.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    // ---- sockets: one line in, one JSON line out, per connection ----

    private void accept(final ServerSocket ss, final boolean isLogic) {
        pool.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    final Socket s = ss.accept();
                    pool.execute(() -> serve(s, isLogic));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void serve(Socket s, boolean isLogic) {
        try (Socket sock = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line == null) return;
            String reply = gson.toJson(isLogic ? logic(line) : page(line.trim()));
            Writer out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
            out.write(reply + "\n");
            out.flush();
        } catch (IOException e) {
            log("socket error " + e);
        }
    }

    private Map<String, Object> logic(String line) {
        try {
            JsonObject req = JsonParser.parseString(line).getAsJsonObject();
            String resource = req.get("resource").getAsString(), op = req.get("op").getAsString();
            List<String> values = new ArrayList<>(), ops = new ArrayList<>();
            JsonArray items = req.has("data") ? req.getAsJsonArray("data") : new JsonArray();
            for (JsonElement e : items) {
                JsonObject o = e.getAsJsonObject();
                values.add(o.has("field_value") ? o.get("field_value").getAsString() : "");
                ops.add(o.has("match") ? o.get("match").getAsString() : "=");
            }
            while (values.size() < 16) {
                values.add("");
                ops.add("=");
            }
            Map<String, Object> r = store.handle(resource, op, values, ops);
            log(resource + "/" + op + " " + values.subList(0, items.size()) + " -> " + r.get("result_code"));
            return r;
        } catch (Exception e) {
            log("bad request " + line + " " + e);
            return Store.reply("400", "请求格式有误");
        }
    }

    /** One ECG page as hex text: check its MD5 and append its samples to the recording's .dat file. */
    private Map<String, Object> page(String hex) {
        try {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            String header = new String(bytes, 0, 58, StandardCharsets.ISO_8859_1);
            String name = header.substring(0, 2) + "_" + header.substring(2, 20) + "_" + header.substring(20, 44) + "_" + header.substring(44, 58) + ".dat";
            byte[] samples = Arrays.copyOfRange(bytes, 156, bytes.length);
            byte[] md5 = MessageDigest.getInstance("MD5").digest(samples);
            if (!Arrays.equals(md5, Arrays.copyOfRange(bytes, 82, 98))) {
                log("page rejected " + name);
                return Store.reply("70", "心电数据异常");
            }
            File f = new File(dir, "orgdata/" + name);
            synchronized (this) {
                Files.write(f.toPath(), samples, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            log("page " + name + " " + new String(bytes, 102, 4, StandardCharsets.ISO_8859_1) + "/"
                    + new String(bytes, 98, 4, StandardCharsets.ISO_8859_1) + " pages=" + f.length() / samples.length);
            return Store.reply("100", "成功");
        } catch (Exception e) {
            log("page error " + e);
            return Store.reply("70", "心电数据异常");
        }
    }

    // ---- HTTP ----

    private void http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int code = 200;
        String type = "text/html; charset=utf-8";
        byte[] body;
        try {
            if (path.equals("/consumer/sms_verify/sms_verify_server.php")) {
                JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                Map<String, Object> r = "idcode".equals(str(req, "resource")) && "get".equals(str(req, "op"))
                        ? store.issueCode(str(req, "phoneno"), str(req, "sendclass")) : Store.reply("400", "请求格式有误");
                type = "application/json; charset=utf-8";
                body = gson.toJson(r).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/datatest/orgdata/")) {
                File f = file("orgdata", path.substring("/datatest/orgdata/".length()));
                type = "application/octet-stream";
                body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            } else if (path.startsWith("/datatest/ecgdata/") && path.endsWith(".json")) {
                String name = path.substring("/datatest/ecgdata/".length(), path.length() - 5);
                File f = file("orgdata", name);
                type = "application/json; charset=utf-8";
                if (f.isFile() && f.length() > 0) {
                    body = gson.toJson(analyze(f)).getBytes(StandardCharsets.UTF_8);
                } else {
                    code = 404;
                    body = "{}".getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith("/doctor/doctorsign/")) {
                File f = file("doctorsign", path.substring("/doctor/doctorsign/".length()));
                type = "image/png";
                code = f.isFile() ? 200 : 404;
                body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            } else if (path.startsWith("/appmanual/")) {
                body = Pages.manual().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/datatest/heart_rate.php")) {
                body = Pages.heartRate(this, q.get("userid"), q.get("startdatetime")).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/datatest/user_data.php")) {
                body = Pages.records(this, q.get("userid")).getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
                body = "<html><body>404</body></html>".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log("http error " + path + " " + e);
            code = 500;
            body = ("<html><body>" + e + "</body></html>").getBytes(StandardCharsets.UTF_8);
        }
        log("HTTP " + ex.getRequestMethod() + " " + path + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A file of a data subfolder. */
    private File file(String sub, String name) {
        return new File(dir, sub + "/" + name);
    }

    Store store() {
        return store;
    }

    /** The analysis of a stored .dat file, named as the data port names it. */
    Map<String, Object> analyze(File f) throws Exception {
        String n = f.getName();
        return Analysis.analyze(Files.readAllBytes(f.toPath()), Store.pageBytes(n) == 6000, n.substring(n.length() - 18, n.length() - 4));
    }
}
