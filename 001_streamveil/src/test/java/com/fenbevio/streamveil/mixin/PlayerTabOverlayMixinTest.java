/*
 * Checks the tab-list name hook by calling PlayerTabOverlayMixin's handler by hand on
 * getNameForDisplay's own result, as the injection would at return. With nicknames on, the other
 * player keeps his name. With them off he reads "玩家", while the local player keeps his own name.
 */
package com.fenbevio.streamveil.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenbevio.streamveil.Config;
import com.fenbevio.streamveil.TestGame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class PlayerTabOverlayMixinTest {
    /**
     * The stand-in applies no mixins, so the injected handler is run on the method's own result.
     */
    private static String tabName(PlayerInfo info) {
        // The true argument makes the callback cancellable, which the handler's setReturnValue
        // needs.
        CallbackInfoReturnable<Component> result =
                new CallbackInfoReturnable<>("getNameForDisplay", true, new PlayerTabOverlay().getNameForDisplay(info));
        new PlayerTabOverlayMixin().streamveil$tabName(info, result);
        return result.getReturnValue().getString();
    }

    @Test
    void tabListNamesReadPlayerWhileNicknamesAreOff() throws Exception {
        Minecraft mc = TestGame.start();
        Main.command("join server example.org Steve Alex");
        // The online list follows the join command's name order: Steve, the local player, first,
        // then Alex.
        PlayerInfo steve = mc.getConnection().getOnlinePlayers().stream().toList().get(0);
        PlayerInfo alex = mc.getConnection().getOnlinePlayers().stream().toList().get(1);
        assertEquals("Alex", tabName(alex));
        Config.NICKNAMES_ENABLED.set(false);
        assertEquals("玩家", tabName(alex));
        assertEquals("Steve", tabName(steve));
    }
}
