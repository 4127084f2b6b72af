// Stand-in for the game's client world (the game can't be had here): only its dimension.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ClientLevel {
    private final ResourceKey<ClientLevel> dimension;

    public ClientLevel(ResourceLocation dimension) {
        this.dimension = new ResourceKey<>(dimension);
    }

    public ResourceKey<ClientLevel> dimension() {
        return dimension;
    }
}
