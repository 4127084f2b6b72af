// Stand-in for the game's mutable chat component (the game can't be had here).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(Style style) {
        return setStyle(style);
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    /**
     * This gives the bare text, whereas the game's component also prints its contents' kind, its
     * style and its siblings.
     */
    @Override
    public String toString() {
        return text;
    }
}
