package com.velrorio.raja_blmlih.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a SHOUTcast-style internet radio server, which can't be had here. It plays the first
 * .ogg file of its folder in a loop at /stream (audio/ogg), answers the SHOUTcast v1 status page
 * /7.html ("current,status,peak,max,unique,bitrate,title" in an HTML body) from its own state, and
 * serves the other files of the folder under / (remote M3U playlists such as /list.m3u).
 *
 *     java -cp target/classes com.velrorio.raja_blmlih.stub.StreamServer [port] [folder]
 *
 * Port 8000 and folder stubs/stream by default. Tests use new StreamServer(folder).start(0), which
 * returns the free port it took, and stop().
 */
public class StreamServer {

    public static final int MAX_LISTENERS = 32;
    /** kbit/s: the rate /stream is sent at and the bitrate /7.html reports. */
    public static final int BITRATE = 32;

    private final File folder;
    private final File playing;
    private final Set<String> clients = new HashSet<>();
    private int current;
    private int peak;
    private HttpServer server;
    private ExecutorService threads;
    private volatile boolean running;

    public StreamServer(String folder) {
        this.folder = new File(folder);
        File[] oggs = this.folder.listFiles((dir, name) -> name.endsWith(".ogg"));
        if (oggs == null || oggs.length == 0) {
            throw new IllegalArgumentException("no .ogg file in " + folder);
        }
        Arrays.sort(oggs);
        playing = oggs[0];
    }

    /** Starts listening on port (0 = any free port) and returns the port taken. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        threads = Executors.newCachedThreadPool();
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        running = true;
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                String body;
                synchronized (this) {
                    body = current + ",1," + peak + "," + MAX_LISTENERS + "," + clients.size() + "," + BITRATE
                            + "," + playing.getName();
                }
                send(exchange, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, path.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream",
                            Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the playing file over and over at BITRATE until the client goes or the server stops. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(playing.toPath());
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            clients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = BITRATE * 1000 / 8 / 10;
            for (int at = 0; running; ) {
                int n = Math.min(chunk, audio.length - at);
                out.write(audio, at, n);
                out.flush();
                at = (at + n) % audio.length;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        String folder = args.length > 1 ? args[1] : "stubs/stream";
        new StreamServer(folder).start(port);
        System.out.println("Stream server: http://localhost:" + port + "/stream, status /7.html, files of " + folder);
    }
}
