// A working replacement for the app's backend, written for this project from the app's own calls:
// HTTP front (address from string resource "server", GBK forms and answers, apkUpdate/ files).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    static final Charset GBK = Charset.forName("GBK");
    static final Path HOME = Paths.get("stubs/server");
    private static HttpServer server;
    private static Store store;

    public static void main(String[] args) throws Exception {
        start(false);
        System.out.println("stub server listening at " + baseUrl());
    }

    /** Starts the server in this JVM on daemon threads, unless something already answers on its port. */
    public static synchronized void ensureRunning() {
        if (server != null) {
            return;
        }
        URI u = URI.create(baseUrl());
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(u.getHost(), port(u)), 500);
            return;
        } catch (IOException free) {
            // nothing listens: start our own
        }
        try {
            start(true);
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    private static void start(boolean daemon) throws Exception {
        URI u = URI.create(baseUrl());
        String base = u.getPath().isEmpty() ? "/" : u.getPath();
        store = new Store(HOME);
        HttpServer s = HttpServer.create(new InetSocketAddress(u.getHost(), port(u)), 50);
        s.createContext("/", ex -> handle(ex, base, store));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(daemon);
            return t;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(s::start);
        starter.setDaemon(daemon);
        starter.start();
        starter.join();
        server = s;
    }

    /**
     * Changes one of the server's settings (seed settings.tsv) while it runs, as its operator would; returns the old value.
     * Setting "refused" (a regex of paths below the base URL) makes the server answer those paths 503 as if under maintenance.
     */
    public static String setting(String key, String value) {
        return store.setting(key, value);
    }

    static String baseUrl() {
        try {
            String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<string name=\"server\">([^<]*)</string>").matcher(xml);
            if (!m.find()) {
                throw new IllegalStateException("no string resource 'server'");
            }
            return m.group(1).trim();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read src/main/res/values/strings.xml", e);
        }
    }

    private static int port(URI u) {
        return u.getPort() < 0 ? 80 : u.getPort();
    }

    private static void handle(HttpExchange ex, String base, Store store) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            String rel = path.startsWith(base) ? path.substring(base.length()) : "";
            Matcher call = Pattern.compile("yswl/(\\w+)\\.do").matcher(rel);
            String refused = store.setting("refused");
            if (refused != null && rel.matches(refused)) {
                send(ex, 503, "maintenance".getBytes(GBK));
            } else if (rel.matches("apkUpdate/[\\w.-]+") && Files.isRegularFile(HOME.resolve(rel))) {
                byte[] file = Files.readAllBytes(HOME.resolve(rel));
                ex.getResponseHeaders().set("Content-Type", rel.endsWith(".xml") ? "text/xml;charset=utf-8" : "application/vnd.android.package-archive");
                send(ex, 200, file);
            } else if (call.matches()) {
                Map<String, String> p = new LinkedHashMap<>();
                parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
                parse(new String(body, StandardCharsets.ISO_8859_1), GBK, p);
                String answer = store.call(call.group(1) + "." + p.get("action"), p, session(ex));
                if (answer == null) {
                    send(ex, 404, new byte[0]);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "text/plain;charset=GBK");
                    send(ex, 200, answer.getBytes(GBK));
                }
            } else {
                send(ex, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, new byte[0]);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
        return m.find() ? m.group(1) : "";
    }

    private static void parse(String form, Charset cs, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
            } catch (IllegalArgumentException bad) {
                into.put(k, v);
            }
        }
    }

    /** JSON string literal; characters GBK cannot carry are written as \\u escapes. */
    static String q(String s) {
        CharsetEncoder gbk = GBK.newEncoder();
        StringBuilder b = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e && !gbk.canEncode(c)) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
