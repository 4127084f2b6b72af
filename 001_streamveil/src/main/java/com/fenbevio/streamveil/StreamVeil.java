/*
 * Common mod entry point that registers the config spec and logs loading. MODID, MOD_NAME and
 * LOGGER are also used by the client entry point.
 */
package com.fenbevio.streamveil;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(StreamVeil.MODID)
public class StreamVeil {

    public static final String MODID = "streamveil";
    public static final String MOD_NAME = "StreamVeil";
    public static final Logger LOGGER = LogUtils.getLogger();

    public StreamVeil(IEventBus modEventBus, ModContainer modContainer) {
        // Registering with the CLIENT type keeps the config on the client side, so its values are
        // kept per client installation.
        modContainer.registerConfig(ModConfig.Type.CLIENT, Config.SPEC);
        LOGGER.info("{} loaded", MOD_NAME);
    }
}
