// Stand-in for the game's text style (the game can't be had here): only a colour, which nothing
// here draws.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final ChatFormatting color;

    private Style(ChatFormatting color) {
        this.color = color;
    }

    public Style applyFormat(ChatFormatting format) {
        return new Style(format);
    }
}
