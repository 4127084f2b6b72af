/*
 * Loads the mod once per test JVM and resets shared game and config state on every call, so tests
 * can run in any order. The first call creates a temporary game folder, loads the mod from the
 * compiled classes, keeps a copy of the config file as first written, and picks a free port. Every
 * call, the first included, then leaves any world, reassigns the settings and clears the HUD chat.
 * ticks, hud, baseUrl and events let tests advance the client, read the visible chat and talk to
 * the viewer server on that port.
 */
package com.fenbevio.streamveil;

import com.fenbevio.streamveil.client.NativeViewerWindow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

/**
 * The mod started once for all tests as the stand-in launcher starts it, in a temporary game
 * folder and on a free viewer port; each test begins out of any world with the default settings.
 */
public final class TestGame {
    public static Path gameDir;
    /**
     * Read right after loadMod and before any test changes a setting, so it holds the defaults the
     * mod wrote.
     */
    public static String configAtLoad;
    private static int port;

    private TestGame() {
    }

    public static synchronized Minecraft start() throws Exception {
        if (gameDir == null) {
            gameDir = Files.createTempDirectory("streamveil-game");
            Minecraft.getInstance();
            Main.loadMod(Path.of("target/classes"), gameDir);
            configAtLoad = Files.readString(gameDir.resolve("config/streamveil-client.toml"));
            // With port 0 the OS picks a free port. The socket closes at the end of the try, so
            // the viewer server can bind that number later through VIEWER_PORT.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Closes the native viewer window when the JVM exits, so a helper that a test started
            // does not outlive the run.
            Runtime.getRuntime().addShutdownHook(new Thread(NativeViewerWindow::close));
        }
        // Leaving stops the viewer server and clears its kept messages, as
        // leavingTheWorldStopsTheViewer shows. Each test therefore starts with an empty event
        // history.
        Main.command("leave");
        Config.CHAT_MODE.set(ChatMode.NORMAL);
        Config.NICKNAMES_ENABLED.set(true);
        Config.HIDE_SELF_NAME.set(false);
        Config.EXTERNAL_PAGE_MODE.set(ExternalPageMode.NORMAL);
        Config.HINTED_WORLDS.set(new ArrayList<>());
        // Reapplied on every call so the port the tests connect to never changes between tests.
        Config.VIEWER_PORT.set(port);
        // Empties the HUD chat so that hud() shows only what the current test produced.
        Minecraft.getInstance().gui.getChat().clearMessages(false);
        return Minecraft.getInstance();
    }

    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            Main.tick();
        }
    }

    public static List<String> hud() {
        return Minecraft.getInstance().gui.getChat().messages().stream().map(Component::getString).toList();
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /**
     * Connects a new viewer of the page and returns the first count event payloads it gets.
     */
    public static List<String> events(String page, int count) throws IOException {
        // handleEvents takes everything after "page=" as the viewer's page label, so this query
        // decides which page the connection counts as.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + "/events?page=" + page).openConnection();
        connection.setReadTimeout(5000);
        List<String> events = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Blank separators and ":" keepalive lines are skipped. The loop stops after count
            // payloads. If fewer arrive, the 5 s read timeout fires before the 15 s keepalive and
            // readLine throws instead of hanging.
            while (events.size() < count && (line = reader.readLine()) != null) {
                if (line.startsWith("data: ")) {
                    events.add(line.substring("data: ".length()));
                }
            }
        } finally {
            // Ends the stream early. The server's next write to it then fails, and the server
            // drops this viewer from its list.
            connection.disconnect();
        }
        return events;
    }
}
