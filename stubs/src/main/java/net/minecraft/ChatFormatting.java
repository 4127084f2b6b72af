// Stand-in for the game's text formatting codes (the game can't be had here).
package net.minecraft;

public enum ChatFormatting {
    GRAY,
    GREEN,
    YELLOW
}
