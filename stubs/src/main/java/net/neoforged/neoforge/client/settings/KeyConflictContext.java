// Stand-in for NeoForge's key conflict context (not served here).
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext {
    IN_GAME;

    /**
     * In game means no screen is open.
     */
    public boolean isActive() {
        return Minecraft.getInstance().screen == null;
    }
}
