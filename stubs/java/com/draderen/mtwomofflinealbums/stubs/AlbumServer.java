/*
 * Serves the files of one folder over HTTP on the loopback address, mapping each request path onto
 * that folder and answering 404 with a plain-text body when no regular file is there.
 */
package com.draderen.mtwomofflinealbums.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the albums' server, which can't be had here: serves the files of a folder over HTTP
 * on this machine (GET /path gives folder/path, with a type from its extension; 404 when missing).
 */
public final class AlbumServer {
    private final HttpServer server;

    /** Serves folder on the loopback address at port (0 for any free port). */
    public AlbumServer(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
    }

    /** The base address of the served folder, ending in '/'. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(File folder, HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        boolean found = file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", found ? type(file.getName()) : "text/plain");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String type(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    /** Serves the folder given first on the port given second (0 for any) until stopped. */
    public static void main(String[] args) throws IOException {
        AlbumServer server = new AlbumServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Serving " + args[0] + " at " + server.baseUrl());
    }
}
