/*
 * Tests the viewer server end to end over HTTP. Hidden chat reaches /events as escaped JSON, a
 * later viewer replays the kept messages with consecutive ids, both pages are served, and stop
 * cuts open streams. A last test checks how system lines are sorted into player and system types.
 * system posts a system chat event and returns it so the test can read whether the mod cancelled
 * it; id pulls the number out of a payload.
 */
package com.fenbevio.streamveil.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenbevio.streamveil.ChatMode;
import com.fenbevio.streamveil.Config;
import com.fenbevio.streamveil.TestGame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

class LocalViewerServerTest {
    private static ClientChatReceivedEvent.System system(String text) {
        return NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(Component.literal(text), false));
    }

    private static long id(String event) {
        // Relies on publish writing the id first with a comma right after it. For example,
        // {"id":42,"plain":... gives 42.
        return Long.parseLong(event.substring("{\"id\":".length(), event.indexOf(',')));
    }

    @Test
    void hiddenModesSendChatToTheViewerInsteadOfTheHud() throws Exception {
        TestGame.start();
        Config.CHAT_MODE.set(ChatMode.CHAT_HIDDEN);
        Main.command("join server example.org Steve Alex");
        ClientChatReceivedEvent.Player chat = NeoForge.EVENT_BUS.post(
                new ClientChatReceivedEvent.Player(Component.literal("<Alex> \"引号\" \\ 换行\n第二行")));
        assertTrue(chat.isCanceled());
        Config.CHAT_MODE.set(ChatMode.ALL_HIDDEN);
        Main.command("system Server restarting");
        Main.command("system <Alex> hi");
        assertEquals(List.of(), TestGame.hud());

        // Connecting after the messages were sent still yields all three, because a new viewer
        // first receives the kept messages in order.
        List<String> events = TestGame.events("normal", 3);
        // Each quote arrives as \", the backslash as \\ and the newline as \n. The Chinese
        // characters pass through unchanged, since jsonString escapes only quote, backslash and
        // characters below 0x20.
        assertTrue(events.get(0).contains("\"plain\":\"<Alex> \\\"引号\\\" \\\\ 换行\\n第二行\",\"type\":\"player\",\"time\":\""), events.get(0));
        assertTrue(events.get(1).contains("\"plain\":\"Server restarting\",\"type\":\"system\""), events.get(1));
        assertTrue(events.get(2).contains("\"plain\":\"<Alex> hi\",\"type\":\"player\""), events.get(2));
    }

    @Test
    void aLaterViewerGetsTheKeptMessagesAgainAndThePagesAreServed() throws Exception {
        TestGame.start();
        LocalViewerServer.publish(Component.literal("one"), "system");
        LocalViewerServer.publish(Component.literal("two"), "player");
        List<String> first = TestGame.events("normal", 2);
        LocalViewerServer.publish(Component.literal("three"), "system");
        List<String> second = TestGame.events("mini", 3);
        // A mini-page viewer gets the same first two payloads as the earlier normal-page viewer,
        // unchanged, so replay does not depend on the page label.
        assertEquals(first, second.subList(0, 2));
        // Each publish increments NEXT_ID once, so ids of kept messages rise by exactly one.
        assertEquals(id(second.get(0)) + 1, id(second.get(1)));
        assertEquals(id(second.get(1)) + 1, id(second.get(2)));

        for (String path : List.of("/", "/mini", "/nothing")) {
            HttpURLConnection page = (HttpURLConnection) new URL(TestGame.baseUrl() + path).openConnection();
            // / and /mini serve the same resource. Any other path under the "/" context answers
            // 404 with no body.
            assertEquals(path.equals("/nothing") ? 404 : 200, page.getResponseCode(), path);
            if (page.getResponseCode() == 200) {
                assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("new EventSource('/events?page="));
            }
        }

        HttpURLConnection stream = (HttpURLConnection) new URL(TestGame.baseUrl() + "/events?page=normal").openConnection();
        stream.setReadTimeout(5000);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream.getInputStream(), StandardCharsets.UTF_8))) {
            // The first line of a new stream is the first kept message, "one".
            assertTrue(reader.readLine().contains("\"plain\":\"one\""));
            // stop closes the server and interrupts the viewer threads through shutdownNow. The
            // loop reads any lines still buffered, each time checking that the server stays down,
            // until the cut connection throws.
            LocalViewerServer.stop();
            // The connection is cut at once; a stream left open would end on the read timeout.
            IOException end = assertThrows(IOException.class, () -> {
                while (reader.readLine() != null) {
                    assertFalse(LocalViewerServer.isRunning());
                }
            });
            // An IOException that is not a timeout shows that stop closed the stream, rather than
            // the 5 s read timeout ending it.
            assertFalse(end instanceof SocketTimeoutException, end.toString());
        }
        assertFalse(LocalViewerServer.isRunning());
    }

    @Test
    void systemLinesAreRoutedByHowMuchTheyLookLikePlayerChat() throws Exception {
        TestGame.start();
        Config.CHAT_MODE.set(ChatMode.CHAT_HIDDEN);
        Main.command("join server example.org Steve Alex");
        // In CHAT_HIDDEN only lines taken as player chat are hidden: the tagged "Alex:" line is,
        // while the "id:" line and the "minecraft:stone" line stay on the HUD.
        assertTrue(system("[VIP] Alex: hi").isCanceled());
        assertFalse(system("id: Alex: x").isCanceled());
        assertFalse(system("minecraft:stone").isCanceled());

        Config.CHAT_MODE.set(ChatMode.ALL_HIDDEN);
        // In ALL_HIDDEN every system line is hidden, but each one still carries a player or system
        // type into the viewer.
        for (String text : List.of("<Bob> hey", "[INFO] Server: restart", "at a.b.C.run(C.java:10)")) {
            assertTrue(system(text).isCanceled(), text);
        }
        // The kept list holds four lines: the VIP line from above and the three from this loop.
        // The start-of-test leave cleared the earlier messages, and the two lines left visible
        // were never published. The types read player, player, system, system in that order.
        List<String> events = TestGame.events("normal", 4);
        assertEquals(List.of("player", "player", "system", "system"),
                events.stream().map(event -> event.replaceAll(".*\"type\":\"(\\w+)\".*", "$1")).toList());

        Component overlay = Component.literal("<Alex> hi");
        // The true flag marks an action-bar overlay. The mod neither cancels it nor swaps in a
        // different message.
        ClientChatReceivedEvent.System actionBar = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(overlay, true));
        assertFalse(actionBar.isCanceled());
        assertSame(overlay, actionBar.getMessage());
    }
}
