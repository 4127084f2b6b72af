package com.fenbevio.streamveil.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Container;
import java.awt.Frame;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class StreamVeilNativeViewerHelperTest {
    private static void collectLabels(Container container, List<String> texts) {
        for (java.awt.Component child : container.getComponents()) {
            if (child instanceof JLabel label) {
                texts.add(label.getText().replaceAll("<[^>]+>", ""));
            }
            if (child instanceof Container nested) {
                collectLabels(nested, texts);
            }
        }
    }

    private static List<String> labels() throws Exception {
        List<String> texts = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isDisplayable() && frame instanceof JFrame window) {
                    collectLabels(window.getContentPane(), texts);
                }
            }
        });
        return texts;
    }

    @Test
    void showsShortLinesHidesLongOutputAndSkipsIdsAlreadySeen() throws Exception {
        List<String> events = List.of(
                "{\"id\":1,\"plain\":\"<Alex> hi\",\"type\":\"player\",\"time\":\"12:00:00\"}",
                "{\"id\":2,\"plain\":\"" + "y".repeat(300) + "\",\"type\":\"system\",\"time\":\"12:00:01\"}",
                "{\"id\":1,\"plain\":\"<Alex> hi\",\"type\":\"player\",\"time\":\"12:00:00\"}",
                // A line of emoji with no break character is cut hard, between two of them.
                "{\"id\":3,\"plain\":\"" + "\uD83D\uDE00".repeat(89) + "\",\"type\":\"system\",\"time\":\"12:00:01\"}",
                "{\"id\":4,\"plain\":\"<Bob> yo\",\"type\":\"player\",\"time\":\"12:00:02\"}");
        // The first stream ends soon, the next request fails, and the one after gets no answer, so
        // the helper is left reconnecting after the hint for the long output has expired.
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            int request = requests.incrementAndGet();
            try {
                Thread.sleep(request > 2 ? 30_000L : 0L);
                exchange.sendResponseHeaders(request == 1 ? 200 : 500, 0);
                OutputStream out = exchange.getResponseBody();
                for (String event : request == 1 ? events : List.<String>of()) {
                    out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
                Thread.sleep(300L);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            StreamVeilNativeViewerHelper.main(new String[]{base + "/events?page=native", base + "/"});
            long deadline = System.currentTimeMillis() + 15_000L;
            while (!labels().contains("Bob：yo") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100L);
            }
            List<String> texts = labels();
            assertTrue(texts.contains("Bob：yo"), texts.toString());
            assertEquals(1, texts.stream().filter("Alex：hi"::equals).count(), texts.toString());
            assertTrue(texts.stream().anyMatch(text -> text.startsWith("长输出已隐藏")), texts.toString());
            assertTrue(texts.stream().noneMatch(text -> text.contains("yyyy")), texts.toString());
            assertTrue(texts.stream().anyMatch(text -> text.contains("\uD83D\uDE00")), texts.toString());
            assertTrue(texts.stream().noneMatch(text -> text.matches("(?s).*\\p{Cs}.*")), texts.toString());

            Thread.sleep(2500L);
            texts = labels();
            assertTrue(texts.contains("重连中") && !texts.contains("已连接"), texts.toString());
        } finally {
            for (Frame frame : Frame.getFrames()) {
                frame.dispose();
            }
            server.stop(0);
        }
    }
}
