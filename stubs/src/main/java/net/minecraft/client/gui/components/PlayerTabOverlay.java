// Stand-in for the game's tab list (the game can't be had here): only the name it shows for a
// player. The stand-in applies no mixins.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    public Component getNameForDisplay(PlayerInfo info) {
        Component tabName = info.getTabListDisplayName();
        return tabName != null ? tabName : Component.literal(info.getProfile().getName());
    }
}
