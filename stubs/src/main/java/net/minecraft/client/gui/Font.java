// Stand-in for the game's font renderer (the game can't be had here): GuiGraphics prints text
// instead of drawing it, so nothing is measured.
package net.minecraft.client.gui;

public class Font {
}
