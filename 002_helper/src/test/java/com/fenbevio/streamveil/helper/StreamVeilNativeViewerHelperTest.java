package com.fenbevio.streamveil.helper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Container;
import java.awt.Frame;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JLabel;
import javax.swing.JFrame;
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
                if (frame instanceof JFrame window) {
                    collectLabels(window.getContentPane(), texts);
                }
            }
        });
        return texts;
    }

    @Test
    void startedAloneItReadsTheGivenStreamAndShowsTheLine() throws Exception {
        // A line of emoji with no break character is cut hard, between two of them. The first
        // stream ends soon, the next request fails, and the one after gets no answer, so the helper
        // is left reconnecting after the hint for the long line has expired.
        String events = "data: {\"id\":1,\"plain\":\"<Alex> hi\",\"type\":\"player\"}\n\n"
                + "data: {\"id\":2,\"plain\":\"" + "\uD83D\uDE00".repeat(89) + "\"}\n\n"
                + "data: {\"id\":3,\"plain\":\"" + "y".repeat(300) + "\"}\n\n";
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            int request = requests.incrementAndGet();
            try {
                Thread.sleep(request > 2 ? 30_000L : 0L);
                exchange.sendResponseHeaders(request == 1 ? 200 : 500, 0);
                exchange.getResponseBody().write((request == 1 ? events : "").getBytes(StandardCharsets.UTF_8));
                exchange.getResponseBody().flush();
                Thread.sleep(300L);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            StreamVeilNativeViewerHelper.main(new String[]{base + "/events", base + "/"});
            List<String> texts = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 15_000L;
            while (texts.stream().noneMatch(text -> text.contains("\uD83D\uDE00")) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100L);
                texts = labels();
            }
            assertTrue(texts.contains("Alex：hi"), texts.toString());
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
