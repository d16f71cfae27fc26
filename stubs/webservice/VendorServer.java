/*
 * Stand-in for the vendor's web service and update server (they can't be had here). Run it with
 *   java stubs/webservice/VendorServer.java <port> [data folder, default stubs/webservice]
 * It answers the SOAP call findVersion at /app/services/Service, the network check's ping at
 * /app/images/, the update checks at /update/apps and /update/apps/<package>, and serves the
 * update package at /app/files/app.apk. The releases it holds come from releases.txt in the data
 * folder, the package from app.apk there.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class VendorServer {

    record Release(String client, String pkg, int code, String name, String description) {
    }

    final File data;

    VendorServer(File data) {
        this.data = data;
    }

    List<Release> releases() throws IOException {
        List<Release> list = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, "releases.txt").toPath())) {
            String[] f = line.split("\t");
            if (!line.startsWith("#") && f.length == 5) {
                list.add(new Release(f[0], f[1], Integer.parseInt(f[2]), f[3], f[4]));
            }
        }
        return list;
    }

    Release newest(List<Release> list, boolean byClient, String key) {
        Release best = null;
        for (Release r : list) {
            if ((byClient ? r.client : r.pkg).equals(key) && (best == null || r.code > best.code)) {
                best = r;
            }
        }
        return best;
    }

    static String json(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    String apkUrl(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host") + "/app/files/app.apk";
    }

    String appJson(Release r, HttpExchange exchange) {
        return "{\"packageName\":" + json(r.pkg) + ",\"versionName\":" + json(r.name) + ",\"versionCode\":" + r.code
                + ",\"buildUpdateDescription\":" + json(r.description.replace("/r/n", "\n"))
                + ",\"downloadURL\":" + json(apkUrl(exchange)) + "}";
    }

    /** findVersion: "0" when old_version is the newest release, else the newest as VersionInfo JSON. */
    String findVersion(Map<String, String> params, HttpExchange exchange) throws IOException {
        Release newest = newest(releases(), true, params.getOrDefault("client_id", ""));
        if (newest == null || newest.name.equals(params.get("old_version"))) {
            return "0";
        }
        long size = new File(data, "app.apk").length();
        return "{\"version\":" + json(newest.name) + ",\"version_url\":" + json(apkUrl(exchange))
                + ",\"version_size\":\"" + size + "\",\"description\":" + json(newest.description) + "}";
    }

    void soap(HttpExchange exchange) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(exchange.getRequestBody());
        Element body = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
        Element call = first(body);
        Map<String, String> params = new LinkedHashMap<>();
        for (Element p = first(call); p != null; p = next(p)) {
            params.put(p.getLocalName(), p.getTextContent());
        }
        if (!"findVersion".equals(call.getLocalName())) {
            // An unknown operation gets plain text with status 500, not the soap:Fault envelope
            // that SOAP 1.1 uses to report an error, so the caller gets no fault element to read.
            send(exchange, 500, "text/plain", "unknown method " + call.getLocalName());
            return;
        }
        String result = findVersion(params, exchange).replace("&", "&amp;").replace("<", "&lt;");
        String ns = call.getNamespaceURI();
        send(exchange, 200, "text/xml;charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soap:Body><ns:findVersionResponse xmlns:ns=\"" + ns + "\"><return>" + result
                        + "</return></ns:findVersionResponse></soap:Body></soap:Envelope>");
    }

    static Element first(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    static Element next(Node node) {
        Node n = node.getNextSibling();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void update(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<Release> list = releases();
        if (path.equals("/update/apps")) {
            StringBuilder all = new StringBuilder("[");
            for (Release r : list) {
                if (newest(list, false, r.pkg) == r) {
                    all.append(all.length() > 1 ? "," : "").append(appJson(r, exchange));
                }
            }
            send(exchange, 200, "application/json", all.append(']').toString());
            return;
        }
        Release r = newest(list, false, path.substring("/update/apps/".length()));
        if (r == null) {
            send(exchange, 404, "text/plain", "");
        } else {
            send(exchange, 200, "application/json", appJson(r, exchange));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        VendorServer server = new VendorServer(new File(args.length > 1 ? args[1] : "stubs/webservice"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/app/services/Service", exchange -> {
            try {
                server.soap(exchange);
            } catch (Exception e) {
                // Any other failure, such as a request body that is not XML or has no SOAP Body
                // element, is also answered with plain text and status 500 rather than a
                // soap:Fault envelope.
                send(exchange, 500, "text/plain", e.toString());
            }
        });
        http.createContext("/app/images/", exchange -> send(exchange, 200, "text/plain", "images"));
        http.createContext("/app/files/app.apk", exchange ->
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(new File(server.data, "app.apk").toPath())));
        http.createContext("/update/apps", server::update);
        http.start();
        System.out.println("vendor server ready on port " + port);
    }
}
