package com.zalmefen.passguardpro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the vendor's licence server behind Config.BASE_URL, which can't be had here. It
 * reads the requests as the app sends them and always refuses:
 * GET verify.php?device_id=..., POST activate.php (form: device_id and license_key, or device_id
 * and trial=1). A well-formed request gets 200 {"valid":false,"message":...}; a malformed one 400,
 * a wrong method 405. Listens on 127.0.0.1 only; point the app at it with
 * -Dpassguardpro.baseUrl=baseUrl().
 */
public class LicenseServerStub {

    private final HttpServer server;

    public LicenseServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/verify.php", ex -> {
            if (!"GET".equals(ex.getRequestMethod())) {
                answer(ex, 405, "GET only");
            } else if (form(ex.getRequestURI().getRawQuery()).getOrDefault("device_id", "").isEmpty()) {
                answer(ex, 400, "device_id missing");
            } else {
                answer(ex, 200, "No license for this device");
            }
        });
        server.createContext("/activate.php", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "POST only");
                return;
            }
            Map<String, String> form;
            try (InputStream in = ex.getRequestBody()) {
                form = form(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            if (form.getOrDefault("device_id", "").isEmpty()) {
                answer(ex, 400, "device_id missing");
            } else if ("1".equals(form.get("trial"))) {
                answer(ex, 200, "No trial available for this device");
            } else if (!form.getOrDefault("license_key", "").isEmpty()) {
                answer(ex, 200, "License key not recognised");
            } else {
                answer(ex, 400, "license_key missing");
            }
        });
        server.start();
    }

    /** The value for passguardpro.baseUrl: endpoints are appended to it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** Every answer is a refusal; messages are fixed text, so no JSON escaping is needed. */
    private static void answer(HttpExchange ex, int code, String message) throws IOException {
        byte[] body = ("{\"valid\":false,\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Standalone: java stubs/java/com/zalmefen/passguardpro/stubs/LicenseServerStub.java [port] */
    public static void main(String[] args) throws IOException {
        LicenseServerStub stub = new LicenseServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Licence server stand-in (always refuses): -Dpassguardpro.baseUrl=" + stub.baseUrl());
    }
}
