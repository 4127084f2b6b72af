// Stand-in for the game's chat HUD (the game can't be had here): keeps the lines it shows and
// prints each one.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
        System.out.println("[chat] " + message.getString());
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        messages.clear();
        System.out.println("[chat cleared]");
    }

    /**
     * The lines the HUD shows now, oldest first.
     */
    public List<Component> messages() {
        return List.copyOf(messages);
    }
}
