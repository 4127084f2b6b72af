/*
 * Launches and supervises a separate Java process that shows the chat viewer in its own native
 * window, fed by the local viewer server. ensureOpen first starts that server. Then, under LOCK,
 * it returns if the helper is alive; otherwise, at most once per 2.5 seconds, it extracts the
 * helper jar from mod resources into the temp directory and runs it with the current JVM's java
 * binary and the server URLs. A daemon thread copies the helper's output to the log, and an exit
 * callback clears the tracked process and reports abnormal exits. close and shutdown both stop the
 * helper. Failure notices in chat are limited to one per six seconds.
 */
package com.fenbevio.streamveil.client;

import com.fenbevio.streamveil.Config;
import com.fenbevio.streamveil.StreamVeil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class NativeViewerWindow {
    private static final String HELPER_RESOURCE = "/assets/streamveil/helper/streamveil-native-viewer-helper.jar";
    private static final String HELPER_FILE_NAME = "streamveil-native-viewer-helper.jar";

    /**
     * Guards helperProcess and lastStartAttemptMs. Methods whose names end in Locked expect the
     * caller to already hold it.
     */
    private static final Object LOCK = new Object();

    private static Process helperProcess;
    private static Path helperJarPath;
    /**
     * Start attempts within 2500 ms of the previous one are ignored even if that attempt failed,
     * so repeated calls do not spawn helpers in a tight loop.
     */
    private static long lastStartAttemptMs;
    /**
     * Time of the last chat notice shown, used by notifyNativeFailure for throttling.
     */
    private static long lastFailureNoticeMs;

    private NativeViewerWindow() {
    }

    public static void ensureOpen() {
        LocalViewerServer.ensureRunning();
        // ensureRunning does not report success itself, so isRunning is checked afterwards.
        // Without a running server, the helper would have nothing to connect to.
        if (!LocalViewerServer.isRunning()) {
            notifyNativeFailure("StreamVeil：本地聊天服务未启动，无法打开 helper 小窗");
            return;
        }

        synchronized (LOCK) {
            if (isHelperAliveLocked()) {
                return;
            }

            long now = System.currentTimeMillis();
            if (now - lastStartAttemptMs < 2500L) {
                return;
            }
            // The timestamp is recorded before starting, so a start that throws still counts
            // toward the 2.5-second window.
            lastStartAttemptMs = now;

            try {
                startHelperLocked();
            } catch (Throwable throwable) {
                // Example: an IOException with message "x" gives "IOException: x", and a null
                // message gives just the class name.
                String message = throwable.getClass().getSimpleName() + (throwable.getMessage() == null ? "" : ": " + throwable.getMessage());
                notifyNativeFailure("StreamVeil：helper 小窗启动失败：" + message);
                StreamVeil.LOGGER.warn("Failed to start StreamVeil native viewer helper", throwable);
            }
        }
    }

    private static void startHelperLocked() throws IOException {
        Path javaBinary = locateJavaBinary();
        Path helperJar = extractHelperJar();
        String baseUrl = viewerBaseUrl();
        String eventsUrl = baseUrl + "/events?page=native";

        List<String> command = new ArrayList<>();
        command.add(javaBinary.toString());
        // Forces AWT out of headless mode in the child so it can open a window whatever defaults
        // it inherits.
        command.add("-Djava.awt.headless=false");
        command.add("-jar");
        command.add(helperJar.toString());
        command.add(eventsUrl);
        command.add(baseUrl + "/");

        ProcessBuilder builder = new ProcessBuilder(command);
        // Merges stderr into stdout so one reader thread drains both. An undrained pipe can fill
        // and stall the child.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        // Stored while LOCK is held, so the exit callback waits for the lock and compares an
        // immediate exit against this same process.
        helperProcess = process;

        consumeHelperOutput(process);
        monitorHelperExit(process);

        notifyMinecraft("StreamVeil：已启动独立 helper 原生小窗");
        StreamVeil.LOGGER.info("Started StreamVeil native viewer helper: {}", command);
    }

    private static Path extractHelperJar() throws IOException {
        // Reuses the jar extracted earlier while the file still exists and is non-empty; otherwise
        // the jar is copied again.
        if (helperJarPath != null && Files.isRegularFile(helperJarPath) && Files.size(helperJarPath) > 0L) {
            return helperJarPath;
        }

        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "streamveil-native-helper");
        Files.createDirectories(dir);
        Path target = dir.resolve(HELPER_FILE_NAME);

        try (InputStream in = openHelperResource()) {
            if (in == null) {
                throw new IOException("missing resource " + HELPER_RESOURCE + "；请确认 helper jar 已放入 src/main/resources/assets/streamveil/helper/");
            }
            // REPLACE_EXISTING overwrites a jar left by an earlier run, so the bundled copy is the
            // one launched.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }

        // The file is removed when the game's JVM exits normally, but the directory stays in
        // place.
        target.toFile().deleteOnExit();
        helperJarPath = target;
        return target;
    }

    private static InputStream openHelperResource() {
        // Class.getResourceAsStream accepts the absolute path with its leading slash. ClassLoader
        // lookups need that slash removed, hence substring(1) in both fallbacks.
        InputStream direct = NativeViewerWindow.class.getResourceAsStream(HELPER_RESOURCE);
        if (direct != null) {
            return direct;
        }

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            return loader.getResourceAsStream(HELPER_RESOURCE.substring(1));
        }

        return NativeViewerWindow.class.getClassLoader().getResourceAsStream(HELPER_RESOURCE.substring(1));
    }

    private static Path locateJavaBinary() {
        String javaHome = System.getProperty("java.home", "");
        String executable = isWindows() ? "java.exe" : "java";

        if (!javaHome.isBlank()) {
            Path candidate = Paths.get(javaHome, "bin", executable);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }

        // The fallback is the bare executable name, which ProcessBuilder resolves through the
        // system PATH.
        return Paths.get(executable);
    }

    private static boolean isWindows() {
        // Matches any os.name containing "win", ignoring case.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    static String viewerBaseUrl() {
        return "http://" + Config.VIEWER_HOST.get() + ":" + Config.VIEWER_PORT.getAsInt();
    }

    private static void consumeHelperOutput(Process process) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isBlank()) {
                        StreamVeil.LOGGER.info("[StreamVeil native helper] {}", line);
                    }
                }
            } catch (Throwable throwable) {
                StreamVeil.LOGGER.debug("Stopped reading StreamVeil native helper output", throwable);
            }
        }, "StreamVeil-NativeHelper-Output");
        // Runs as a daemon so a helper that never closes its output cannot keep the game JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static void monitorHelperExit(Process process) {
        process.onExit().thenAccept(done -> {
            boolean closedByMod;
            synchronized (LOCK) {
                // A late exit of an older process must not clear a newer one started since. A
                // helper that close or shutdown ended was cleared already, and its signal exit
                // code is no failure.
                closedByMod = helperProcess != done;
                if (!closedByMod) {
                    helperProcess = null;
                }
            }

            // exitValue does not throw here, because onExit completes only after the process has
            // terminated.
            int exitCode = done.exitValue();
            if (exitCode != 0 && !closedByMod) {
                notifyNativeFailure("StreamVeil：helper 小窗已退出，退出码 " + exitCode);
                StreamVeil.LOGGER.warn("StreamVeil native viewer helper exited with code {}", exitCode);
            } else {
                StreamVeil.LOGGER.info("StreamVeil native viewer helper exited");
            }
        });
    }

    public static boolean isOpen() {
        synchronized (LOCK) {
            return isHelperAliveLocked();
        }
    }

    private static boolean isHelperAliveLocked() {
        // A process that has exited reads as not alive even before its exit callback clears the
        // field, so ensureOpen may start a replacement in that gap.
        return helperProcess != null && helperProcess.isAlive();
    }

    public static void publish(String plain, String type, String time) {
        // 无需处理：helper 启动时已拿到 events 地址，自行接收消息。
    }

    public static void close() {
        synchronized (LOCK) {
            destroyHelperLocked();
        }
    }

    public static void shutdown() {
        synchronized (LOCK) {
            destroyHelperLocked();
        }
    }

    public static void clearHistory() {
        // 无需处理。
    }

    /**
     * Clearing the field before destroying makes the exit callback treat the resulting exit as
     * closed by the mod, so no failure notice appears.
     */
    private static void destroyHelperLocked() {
        if (helperProcess == null) {
            return;
        }

        Process process = helperProcess;
        helperProcess = null;

        try {
            process.destroy();
            // Asks the process to stop, waits up to 1.2 s while still holding LOCK, then kills it
            // forcibly if it is still running.
            if (!process.waitFor(1200L, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
            }
        } catch (Throwable throwable) {
            StreamVeil.LOGGER.debug("Failed to stop StreamVeil native helper cleanly", throwable);
            try {
                process.destroyForcibly();
            } catch (Throwable ignored) {
            }
        }
    }

    private static void notifyNativeFailure(String text) {
        long now = System.currentTimeMillis();
        // Allows at most one notice per 6000 ms. Later notices within that window are dropped, not
        // queued.
        if (now - lastFailureNoticeMs < 6000L) {
            return;
        }
        lastFailureNoticeMs = now;
        notifyMinecraft(text);
    }

    static void notifyMinecraft(String text) {
        // Every error is swallowed so a notice cannot break its caller, including callbacks on
        // helper threads.
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) {
                return;
            }

            // Chat is touched only on the client thread, so the message is posted through execute.
            // It falls back to a player message if the GUI is absent and is dropped if neither
            // exists.
            minecraft.execute(() -> {
                try {
                    Component message = Component.literal(text).withStyle(ChatFormatting.YELLOW);
                    if (minecraft.gui != null) {
                        minecraft.gui.getChat().addMessage(message);
                    } else if (minecraft.player != null) {
                        minecraft.player.displayClientMessage(message, false);
                    }
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }
}
