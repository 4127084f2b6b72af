// Stand-in for the game's 2D renderer (the game can't be had here): prints the text it is asked
// to draw, with its position in GUI pixels; fills draw nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        System.out.println("[screen " + x + "," + y + "] " + text.getString());
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        System.out.println("[screen " + x + "," + y + "] " + text.getString());
    }
}
