package com.fenbevio.streamveil.mixin;

import com.fenbevio.streamveil.client.NameService;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * NeoForge fires no event for tab list names, so the name the tab list shows for a player is
 * handed through NameService.tabName on its way out.
 */
@Mixin(PlayerTabOverlay.class)
public class PlayerTabOverlayMixin {
    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    void streamveil$tabName(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        cir.setReturnValue(NameService.tabName(info, cir.getReturnValue()));
    }
}
