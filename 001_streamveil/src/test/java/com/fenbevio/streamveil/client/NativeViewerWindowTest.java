/*
 * Starts the native helper process through NativeViewerWindow and waits up to 20 s, polling every
 * 200 ms, until it connects to /events as page "native". It then checks that close leaves the
 * window reported closed and no live helper child process.
 */
package com.fenbevio.streamveil.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenbevio.streamveil.TestGame;

import org.junit.jupiter.api.Test;

class NativeViewerWindowTest {
    @Test
    void ensureOpenStartsTheEmbeddedHelperWhichConnectsAndCloseEndsIt() throws Exception {
        TestGame.start();
        // A start within 2.5 s of an earlier one is skipped, so this keeps asking until it connects.
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!LocalViewerServer.isConnected("native") && System.currentTimeMillis() < deadline) {
            NativeViewerWindow.ensureOpen();
            Thread.sleep(200L);
        }
        assertTrue(LocalViewerServer.isConnected("native"));

        NativeViewerWindow.close();
        assertFalse(NativeViewerWindow.isOpen());
        // Looks at live child processes whose command line names the helper. A count of zero shows
        // close ended the process itself, not just the window flag.
        assertEquals(0, ProcessHandle.current().children()
                .filter(process -> process.isAlive() && process.info().commandLine().orElse("").contains("streamveil-native-viewer-helper"))
                .count());
    }
}
