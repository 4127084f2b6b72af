/*
 * Client-only entry point under the same mod id. It hooks key binding registration onto the mod
 * event bus and puts ClientEvents' handlers on the game event bus.
 */
package com.fenbevio.streamveil;

import com.fenbevio.streamveil.client.ClientEvents;
import com.fenbevio.streamveil.client.KeyBindings;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = StreamVeil.MODID, dist = Dist.CLIENT)
public class StreamVeilClient {
    public StreamVeilClient(IEventBus modEventBus, ModContainer container) {
        modEventBus.addListener(KeyBindings::register);
        // Passing the class rather than an instance registers only its static annotated handler
        // methods.
        NeoForge.EVENT_BUS.register(ClientEvents.class);
        StreamVeil.LOGGER.info("{} client initialized", StreamVeil.MOD_NAME);
    }
}
