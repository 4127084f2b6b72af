/*
 * Drives the client through loading, joining, chatting and leaving with Main commands and ticks.
 * Each test then checks the HUD chat, the saved config file, name-tag events or the viewer server
 * state. Every test begins with TestGame.start, which resets settings and leaves any world.
 * savedConfig rereads the config file on disk, which shows that a change was written out and not
 * only held in memory.
 */
package com.fenbevio.streamveil.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenbevio.streamveil.ChatMode;
import com.fenbevio.streamveil.Config;
import com.fenbevio.streamveil.ExternalPageMode;
import com.fenbevio.streamveil.TestGame;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

class ClientEventsTest {
    private static String savedConfig() throws Exception {
        return Files.readString(TestGame.gameDir.resolve("config/streamveil-client.toml"));
    }

    @Test
    void loadingBuildsBothModClassesRegistersTheKeysAndWritesTheDefaults() throws Exception {
        TestGame.start();
        // The whole list is compared, so an extra registered key or a different order fails the
        // test.
        assertEquals(List.of(KeyBindings.OPEN_SETTINGS.get(), KeyBindings.EMERGENCY_HIDE.get()), KeyMapping.ALL);
        // Checked against the copy taken at load rather than the current file, because other tests
        // change settings. viewerPort = 18765 is the written default, before TestGame points the
        // port elsewhere.
        for (String line : List.of("chatMode = \"NORMAL\"", "nicknamesEnabled = true", "hideSelfName = false",
                "hintedWorlds = []", "viewerHost = \"127.0.0.1\"", "viewerPort = 18765", "externalPageMode = \"NORMAL\"")) {
            assertTrue(TestGame.configAtLoad.contains(line), line);
        }
    }

    @Test
    void theFirstWorldHintShowsOncePerServer() throws Exception {
        TestGame.start();
        Main.command("join server example.org Steve Alex");
        TestGame.ticks(2);
        // The hint appears exactly once after joining, and the joined server's key is written into
        // hintedWorlds on disk.
        assertEquals(1, Collections.frequency(TestGame.hud(), "请按下 Shift + T 打开主播模式"));
        assertTrue(savedConfig().contains("server:example.org"));

        // A second join of the same server adds no second hint, because its key is already in
        // hintedWorlds. The HUD is not cleared in between, so the count stays at one.
        Main.command("join server example.org Steve Alex");
        TestGame.ticks(2);
        assertEquals(1, Collections.frequency(TestGame.hud(), "请按下 Shift + T 打开主播模式"));
    }

    @Test
    void nicknamesOffRenamePlayersInChatAndNameTags() throws Exception {
        Minecraft mc = TestGame.start();
        // With nicknames off, another player's name in chat becomes a numbered replacement, "<玩家1>
        // hi" for Alex.
        Config.NICKNAMES_ENABLED.set(false);
        Main.command("join world Test Steve Alex");
        Main.command("chat <Alex> hi");
        assertEquals(List.of("<玩家1> hi"), TestGame.hud());

        // A new Player with a random UUID acts as some other player. post returns the event, whose
        // content the mod's handler may have replaced.
        Player alex = new Player(new GameProfile(UUID.randomUUID(), "Alex"));
        assertEquals("玩家", NeoForge.EVENT_BUS.post(new RenderNameTagEvent(alex, Component.literal("Alex"))).getContent().getString());
        assertEquals("Steve", NeoForge.EVENT_BUS.post(new RenderNameTagEvent(mc.player, Component.literal("Steve"))).getContent().getString());
        Config.HIDE_SELF_NAME.set(true);
        // The local player keeps his tag until HIDE_SELF_NAME is set; after that his tag is
        // replaced too.
        assertEquals("玩家", NeoForge.EVENT_BUS.post(new RenderNameTagEvent(mc.player, Component.literal("Steve"))).getContent().getString());
    }

    @Test
    void theSettingsScreenChangesSavesAndRelabelsThenOpensTheViewerOnlyOnceClosed() throws Exception {
        Minecraft mc = TestGame.start();
        Main.command("join server example.org Steve Alex");
        // click() only records the key press. One tick lets the client handle it and open the
        // settings screen.
        KeyBindings.OPEN_SETTINGS.get().click();
        TestGame.ticks(1);
        StreamVeilSettingsScreen screen = assertInstanceOf(StreamVeilSettingsScreen.class, mc.screen);

        List<Button> buttons = screen.children();
        // Each click lands one pixel inside a button's corner. Indexes 0, 1 and 2 are each pressed
        // once. Index 3 is pressed three times, which takes the external page mode from NORMAL to
        // NATIVE, as the labels and the saved file then show.
        for (int index : new int[]{0, 1, 2, 3, 3, 3}) {
            Button button = buttons.get(index);
            assertTrue(screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0));
        }
        // The labels show that every button relabels itself on click. The saved file shows each
        // click writes its change at once.
        assertEquals(List.of("对话隐藏", "关", "开", "原生小窗"), buttons.stream().map(button -> button.getMessage().getString()).toList());
        String saved = savedConfig();
        for (String line : List.of("chatMode = \"CHAT_HIDDEN\"", "nicknamesEnabled = false", "hideSelfName = true", "externalPageMode = \"NATIVE\"")) {
            assertTrue(saved.contains(line), line);
        }

        // While the screen is open, ticks do not start the viewer. The server comes up only on
        // ticks after onClose has cleared the screen.
        TestGame.ticks(3);
        assertFalse(LocalViewerServer.isRunning());
        screen.onClose();
        assertNull(mc.screen);
        TestGame.ticks(3);
        assertTrue(LocalViewerServer.isRunning());
    }

    @Test
    void emergencyHideHidesChatAndEveryName() throws Exception {
        TestGame.start();
        Main.command("join server example.org Steve Alex");
        Main.command("chat <Alex> hi");
        // Called directly rather than through the EMERGENCY_HIDE key.
        ClientEvents.applyEmergencyMode();
        assertEquals(ChatMode.ALL_HIDDEN, Config.CHAT_MODE.get());
        assertFalse(Config.NICKNAMES_ENABLED.get());
        assertTrue(Config.HIDE_SELF_NAME.get());
        // The "hi" line already on the HUD is gone as well, so emergency mode clears existing chat
        // and does not only block new lines.
        assertEquals(List.of(), TestGame.hud());
        assertTrue(savedConfig().contains("chatMode = \"ALL_HIDDEN\""));
    }

    @Test
    void joiningInAHiddenModeClearsTheHudThenOpensTheViewer() throws Exception {
        TestGame.start();
        // A line shown before joining, which must be cleared when joining in a hidden mode.
        Main.command("system earlier line");
        Config.CHAT_MODE.set(ChatMode.ALL_HIDDEN);
        Config.EXTERNAL_PAGE_MODE.set(ExternalPageMode.NATIVE);
        Main.command("join world Test Steve");
        // After one tick the HUD is already empty but the viewer is not running. It is up by ten
        // ticks in total, so opening it waits some ticks after the join.
        TestGame.ticks(1);
        assertEquals(List.of(), TestGame.hud());
        assertFalse(LocalViewerServer.isRunning());
        TestGame.ticks(9);
        assertTrue(LocalViewerServer.isRunning());
    }

    @Test
    void leavingTheWorldStopsTheViewer() throws Exception {
        TestGame.start();
        Config.CHAT_MODE.set(ChatMode.CHAT_HIDDEN);
        Main.command("join server example.org Steve Alex");
        Main.command("chat <Alex> hi");
        // In CHAT_HIDDEN the hidden line is published, and publish calls ensureRunning, so the
        // server is up without any tick.
        assertTrue(LocalViewerServer.isRunning());
        Main.command("leave");
        assertFalse(LocalViewerServer.isRunning());
    }
}
