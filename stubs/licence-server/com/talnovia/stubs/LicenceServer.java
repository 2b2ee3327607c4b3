// Stand-in for the scanner's licence server at https://keys.example, which can't be had here.
// It serves the HAL root and refuses every licence key (403): it grants no licence, ever.
// It listens with HTTPS on 127.0.0.1:443 with the certificate test-net.sh makes for keys.example;
// the JVM's hosts file (-Djdk.net.hosts.file) points keys.example at this machine.
package com.talnovia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenceServer {

    private static final String HAL_ROOT =
        "{\"_links\":{\"self\":{\"href\":\"/\"},\"LicenseKey\":{\"href\":\"/LicenseKey/{id}\",\"templated\":true}}}";

    private static HttpsServer server;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Starts the server once; later calls leave it running.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/test-net/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestMethod() + " " + path);
                if (path.equals("/")) {
                    respond(exchange, 200, "application/hal+json", HAL_ROOT);
                } else if (path.startsWith("/LicenseKey/")) {
                    respond(exchange, 403, "text/plain", "Licence refused");
                } else {
                    respond(exchange, 404, "text/plain", "Not found");
                }
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The requests served so far, as "METHOD path".
     */
    public static List<String> requests() {
        return requests;
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
