// Stand-in for the game's saved world data (the game can't be had here).
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
