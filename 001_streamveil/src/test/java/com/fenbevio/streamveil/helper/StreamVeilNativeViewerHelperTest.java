/*
 * Runs the helper's main inside the test JVM against a small local SSE server and inspects the
 * Swing labels it builds. The server sends four events at once: a short player line, a
 * 300-character system line, a repeat of id 1 and a new player line. The test polls the window
 * until the last line appears. It then checks the repeat shows once and the long line is replaced
 * by a notice. collectLabels and labels walk every displayable JFrame on the Swing event thread.
 */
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

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class StreamVeilNativeViewerHelperTest {
    private static void collectLabels(Container container, List<String> texts) {
        for (java.awt.Component child : container.getComponents()) {
            if (child instanceof JLabel label) {
                // HTML tags are stripped so comparisons see only the label's visible text.
                texts.add(label.getText().replaceAll("<[^>]+>", ""));
            }
            if (child instanceof Container nested) {
                collectLabels(nested, texts);
            }
        }
    }

    private static List<String> labels() throws Exception {
        List<String> texts = new ArrayList<>();
        // Swing components are read on the event dispatch thread. invokeAndWait runs the walk
        // there and blocks until texts is filled.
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
        // The third event repeats id 1 with the same content, so showing it once proves the helper
        // skips ids it has already seen. The run of 300 y's is long enough to count as long
        // output.
        List<String> events = List.of(
                "{\"id\":1,\"plain\":\"<Alex> hi\",\"type\":\"player\",\"time\":\"12:00:00\"}",
                "{\"id\":2,\"plain\":\"" + "y".repeat(300) + "\",\"type\":\"system\",\"time\":\"12:00:01\"}",
                "{\"id\":1,\"plain\":\"<Alex> hi\",\"type\":\"player\",\"time\":\"12:00:00\"}",
                "{\"id\":3,\"plain\":\"<Bob> yo\",\"type\":\"player\",\"time\":\"12:00:02\"}");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            // A length of 0 sends a chunked body with no fixed size, so the helper reads it as an
            // open stream, like the real /events.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (String event : events) {
                out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
            }
            out.flush();
            try {
                // Held open, so the helper does not reconnect while the test reads its window.
                Thread.sleep(30_000L);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The first argument is the event stream URL and the second the page base URL. main
            // returns while its window keeps updating, which the polling below depends on.
            StreamVeilNativeViewerHelper.main(new String[]{base + "/events?page=native", base + "/"});
            long deadline = System.currentTimeMillis() + 15_000L;
            // Bob's line is the last event sent, so once it is shown the earlier events have all
            // been handled. The 15 s deadline covers the helper's connect and render.
            while (!labels().contains("Bob：yo") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100L);
            }
            List<String> texts = labels();
            assertTrue(texts.contains("Bob：yo"), texts.toString());
            // Exactly one "Alex：hi" even though id 1 arrived twice.
            assertEquals(1, texts.stream().filter("Alex：hi"::equals).count(), texts.toString());
            assertTrue(texts.stream().anyMatch(text -> text.startsWith("长输出已隐藏")), texts.toString());
            // The long line's notice is shown and none of its text is.
            assertTrue(texts.stream().noneMatch(text -> text.contains("yyyy")), texts.toString());
        } finally {
            // Every frame is disposed, including the helper's. stop(0) closes the server at once,
            // without waiting for the handler still sleeping.
            for (Frame frame : Frame.getFrames()) {
                frame.dispose();
            }
            server.stop(0);
        }
    }
}
