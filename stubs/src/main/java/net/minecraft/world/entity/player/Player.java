// Stand-in for the game's player (the game can't be had here).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    private final GameProfile profile;

    public Player(GameProfile profile) {
        super(profile.getId());
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Component getDisplayName() {
        return Component.literal(profile.getName());
    }

    /**
     * The action bar is printed; anything else goes to the chat HUD.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            System.out.println("[action bar] " + message.getString());
        } else {
            Minecraft.getInstance().gui.getChat().addMessage(message);
        }
    }
}
