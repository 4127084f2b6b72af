// Stand-in for the game's tab list entry (the game can't be had here).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;

public class PlayerInfo {
    private final GameProfile profile;
    private Component tabListDisplayName;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    public void setTabListDisplayName(Component tabListDisplayName) {
        this.tabListDisplayName = tabListDisplayName;
    }
}
