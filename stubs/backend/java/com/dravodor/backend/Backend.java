// Stand-in for the company's backend, which can't be had here: its PHP web services (https on port
// 443, for every host name the app uses), the store page the update check reads, and its socket.io
// servers. It answers from stubs/backend/data.json, keeps the changes it is asked
// for, and has a control URL of its own (http://localhost/control/...) through which tries and
// tests post GPS fixes and trip events, set the store's version, or reset the data.
package com.dravodor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend implements HttpHandler {
    static final String PASSWORD = "changeit";

    private final Services services;
    private final Sockets sockets;

    private Backend(Services services, Sockets sockets) {
        this.services = services;
        this.sockets = sockets;
    }

    /** Arguments: the data file and the PKCS12 key store made by make-keys.sh. */
    public static void main(String[] args) throws Exception {
        Services services = new Services(Paths.get(args[0]));
        Backend backend = new Backend(services, new Sockets(services.subId(), args[1]));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https}) {
            server.createContext("/", backend);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("Backend stand-in ready");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = form(exchange);
        String type = "application/json";
        String answer;
        try {
            if (path.startsWith("/control/")) {
                answer = control(name, form);
            } else if (!(exchange instanceof HttpsExchange)) {
                answer = null;
            } else if (path.equals("/store/apps/details")) {
                type = "text/html";
                answer = services.storePage(form.get("id"));
            } else {
                answer = services.answer(name, Crypto.decrypt(form));
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = null;
        }
        byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String control(String name, Map<String, String> form) throws IOException {
        switch (name) {
            case "reset":
                services.reset();
                return "{\"status\":\"1\"}";
            case "version":
                return services.setStoreVersion(form.get("v"));
            case "gps":
                return services.gpsFix(form, sockets);
            case "trip":
                return services.tripEvent(form.get("tsid"), form.get("event"), sockets);
            default:
                return null;
        }
    }

    /** The query string's and the form body's parameters. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        for (String part : ((query == null ? "" : query) + "&" + new String(body, StandardCharsets.UTF_8)).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
