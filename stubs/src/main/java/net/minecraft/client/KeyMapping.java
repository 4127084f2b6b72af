// Stand-in for the game's key mapping with NeoForge's modifier and conflict context (the game
// can't be had here). Also the host's key dispatch: a key press clicks each registered mapping
// with that key whose modifier is held and whose context is active.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping {
    /**
     * The mappings registered through RegisterKeyMappingsEvent.
     */
    public static final List<KeyMapping> ALL = new ArrayList<>();

    private final KeyConflictContext conflictContext;
    private final KeyModifier keyModifier;
    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext conflictContext, KeyModifier keyModifier,
                      InputConstants.Type type, int keyCode, String category) {
        this.conflictContext = conflictContext;
        this.keyModifier = keyModifier;
        this.keyCode = keyCode;
    }

    public static void click(int keyCode) {
        for (KeyMapping mapping : ALL) {
            if (mapping.keyCode == keyCode && mapping.keyModifier.isActive() && mapping.conflictContext.isActive()) {
                mapping.click();
            }
        }
    }

    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /**
     * The modifier and the key, as in "Shift + T"; letter keys' GLFW codes are their letters.
     */
    public Component getTranslatedKeyMessage() {
        return Component.literal(keyModifier.displayName() + " + " + (char) keyCode);
    }
}
