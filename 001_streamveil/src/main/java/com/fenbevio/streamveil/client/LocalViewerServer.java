package com.fenbevio.streamveil.client;

import com.fenbevio.streamveil.Config;
import com.fenbevio.streamveil.ExternalPageMode;
import com.fenbevio.streamveil.StreamVeil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.chat.Component;

/**
 * Serves the hidden chat on this machine: the full page at /, the mini page at /mini, and the
 * SSE stream at /events that both pages and the native helper read. Every viewer has its own queue
 * and thread, so publish never waits on a slow viewer. server and MESSAGES are only read or
 * replaced under LOCK.
 */
public final class LocalViewerServer {
    private static final String PAGE_RESOURCE = "/assets/streamveil/viewer/viewer.html";
    private static final int MAX_MESSAGES = 200;
    /**
     * ClientEvents retries an open every 40 ticks, up to 4 times, so a page opened within this
     * time is taken as still on its way.
     */
    private static final long PAGE_OPEN_GRACE_MS = 15_000L;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);

    private static final Object LOCK = new Object();
    /**
     * Never reset, so ids keep rising across restarts and a viewer that stayed open drops nothing.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private static final Deque<String> MESSAGES = new ArrayDeque<>();
    private static final List<Viewer> VIEWERS = new CopyOnWriteArrayList<>();
    private static final Map<String, Long> PAGE_OPENED_AT = new ConcurrentHashMap<>();

    private static HttpServer server;
    private static boolean startFailureTold;
    private static boolean browserFailureTold;

    private LocalViewerServer() {
    }

    public static void ensureRunning() {
        synchronized (LOCK) {
            if (server != null) {
                return;
            }
            String host = Config.VIEWER_HOST.get();
            int port = Config.VIEWER_PORT.getAsInt();
            try {
                HttpServer created = HttpServer.create(new InetSocketAddress(host, port), 0);
                created.createContext("/", LocalViewerServer::handlePage);
                created.createContext("/events", LocalViewerServer::handleEvents);
                // Each open stream holds one thread, so the pool grows with the viewers.
                created.setExecutor(Executors.newCachedThreadPool(task -> {
                    Thread thread = new Thread(task, "StreamVeil-Viewer");
                    thread.setDaemon(true);
                    return thread;
                }));
                created.start();
                server = created;
                StreamVeil.LOGGER.info("StreamVeil local viewer at http://{}:{}/", host, port);
            } catch (IOException exception) {
                StreamVeil.LOGGER.warn("Failed to start StreamVeil local viewer on {}:{}", host, port, exception);
                if (!startFailureTold) {
                    startFailureTold = true;
                    NativeViewerWindow.notifyMinecraft("StreamVeil：本地聊天服务无法在 " + host + ":" + port + " 启动（端口被占用？）");
                }
            }
        }
    }

    public static boolean isRunning() {
        synchronized (LOCK) {
            return server != null;
        }
    }

    /**
     * Ends every stream, closes the server and forgets the messages.
     */
    public static void stop() {
        synchronized (LOCK) {
            if (server != null) {
                server.stop(0);
                ((ExecutorService) server.getExecutor()).shutdownNow();
                server = null;
            }
            MESSAGES.clear();
            VIEWERS.clear();
        }
        NativeViewerWindow.clearHistory();
    }

    public static void publish(Component message, String type) {
        ensureRunning();
        String plain = message.getString();
        String time = LocalTime.now().format(TIME);
        synchronized (LOCK) {
            String json = "{\"id\":" + NEXT_ID.incrementAndGet() + ",\"plain\":" + jsonString(plain)
                    + ",\"type\":" + jsonString(type) + ",\"time\":\"" + time + "\"}";
            MESSAGES.addLast(json);
            while (MESSAGES.size() > MAX_MESSAGES) {
                MESSAGES.removeFirst();
            }
            for (Viewer viewer : VIEWERS) {
                viewer.queue.add(json);
            }
        }
        NativeViewerWindow.publish(plain, type, time);
    }

    public static void openExternalViewerIfConfigured() {
        ensureRunning();
        if (!isRunning()) {
            return;
        }
        ExternalPageMode mode = Config.EXTERNAL_PAGE_MODE.get();
        if (mode.opensNormalPage()) {
            openPage("normal", "/");
        }
        if (mode.opensMiniPage()) {
            openPage("mini", "/mini");
        }
        if (mode.opensNativeWindow()) {
            NativeViewerWindow.ensureOpen();
        }
    }

    public static void openNativePreviewIfConfigured() {
        if (Config.EXTERNAL_PAGE_MODE.get().opensNativeWindow()) {
            NativeViewerWindow.ensureOpen();
        }
    }

    static boolean isConnected(String page) {
        return VIEWERS.stream().anyMatch(viewer -> viewer.page.equals(page));
    }

    /**
     * A page whose viewer is connected, or that was opened a moment ago, is not opened again.
     * Started the way the helper's openBrowser does it.
     */
    private static void openPage(String page, String path) {
        long now = System.currentTimeMillis();
        Long openedAt = PAGE_OPENED_AT.get(page);
        if (isConnected(page) || openedAt != null && now - openedAt < PAGE_OPEN_GRACE_MS) {
            return;
        }
        PAGE_OPENED_AT.put(page, now);
        String url = NativeViewerWindow.viewerBaseUrl() + path;
        try {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                new ProcessBuilder("cmd", "/c", "start", "", url).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", url).start();
            } else {
                new ProcessBuilder("xdg-open", url).start();
            }
        } catch (IOException exception) {
            StreamVeil.LOGGER.warn("Failed to open {} in a browser", url, exception);
            if (!browserFailureTold) {
                browserFailureTold = true;
                NativeViewerWindow.notifyMinecraft("StreamVeil：无法打开浏览器，请手动访问 " + url);
            }
        }
    }

    private static void handlePage(HttpExchange exchange) throws IOException {
        try (exchange; InputStream page = LocalViewerServer.class.getResourceAsStream(PAGE_RESOURCE)) {
            String path = exchange.getRequestURI().getPath();
            if (page == null || !(path.equals("/") || path.equals("/mini"))) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = page.readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /**
     * A new viewer first gets the kept messages, then each new one. Every 15 s without a message
     * a comment line is sent, so a viewer that went away is noticed and dropped.
     */
    private static void handleEvents(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Viewer viewer = new Viewer(query != null && query.startsWith("page=") ? query.substring("page=".length()) : "normal");
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        synchronized (LOCK) {
            viewer.queue.addAll(MESSAGES);
            VIEWERS.add(viewer);
        }
        try (exchange; OutputStream out = exchange.getResponseBody()) {
            while (true) {
                String event = viewer.queue.poll(15, TimeUnit.SECONDS);
                out.write((event == null ? ":\n\n" : "data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException ignored) {
            // The viewer left, or stop() ended the stream.
        } finally {
            VIEWERS.remove(viewer);
        }
    }

    /**
     * Escapes so that the helper's parseJsonObject and the pages' JSON.parse read the text back
     * exactly.
     */
    private static String jsonString(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 16).append('"');
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (ch < 0x20) {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
                    } else {
                        sb.append(ch);
                    }
                }
            }
        }
        return sb.append('"').toString();
    }

    private static final class Viewer {
        private final String page;
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        private Viewer(String page) {
            this.page = page;
        }
    }
}
