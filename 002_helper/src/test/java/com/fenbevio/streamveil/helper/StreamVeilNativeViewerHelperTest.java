/*
 * Checks that the viewer helper, started through its main method with a stream address and a base
 * address, opens a Swing window that shows a chat line read from that stream. A local HTTP server
 * on a free loopback port serves one server-sent event. The test then polls the labels of every
 * open window on the event thread until the expected text appears or 15 seconds pass. Afterwards
 * it disposes every window and stops the server.
 */
package com.fenbevio.streamveil.helper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Container;
import java.awt.Frame;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class StreamVeilNativeViewerHelperTest {
    private static void collectLabels(Container container, List<String> texts) {
        for (java.awt.Component child : container.getComponents()) {
            if (child instanceof JLabel label) {
                // Tags are removed so that a label written as HTML compares by its visible text
                // alone; "<b>x</b>" becomes "x".
                texts.add(label.getText().replaceAll("<[^>]+>", ""));
            }
            if (child instanceof Container nested) {
                collectLabels(nested, texts);
            }
        }
    }

    @Test
    void startedAloneItReadsTheGivenStreamAndShowsTheLine() throws Exception {
        // Port 0 lets the system choose a free port, which the base address below reads back from
        // the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events", exchange -> {
            // A response length of 0 makes the server send a chunked body, so the event text can
            // be written without declaring its size first.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("data: {\"id\":1,\"plain\":\"<Alex> hi\",\"type\":\"player\"}\n\n".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            StreamVeilNativeViewerHelper.main(new String[]{base + "/events", base + "/"});
            List<String> texts = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 15_000L;
            // The expected text has a full-width colon between name and message, not the "<Alex>
            // hi" form that the event carries.
            while (!texts.contains("Alex：hi") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100L);
                texts.clear();
                // Swing components are read on the event dispatch thread; the list is cleared
                // before each pass so that only current labels count.
                SwingUtilities.invokeAndWait(() -> {
                    for (Frame frame : Frame.getFrames()) {
                        if (frame instanceof JFrame window) {
                            collectLabels(window.getContentPane(), texts);
                        }
                    }
                });
            }
            assertTrue(texts.contains("Alex：hi"), texts.toString());
        } finally {
            // Every frame is disposed, not only JFrames, so that windows the helper opened don't
            // outlive the test.
            for (Frame frame : Frame.getFrames()) {
                frame.dispose();
            }
            server.stop(0);
        }
    }
}
