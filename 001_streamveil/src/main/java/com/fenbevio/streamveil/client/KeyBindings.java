/*
 * Declares the two key mappings, both on T in the in-game conflict context and told apart by
 * modifier, and registers them during the key-mapping event. Lazy builds each mapping on first get
 * and returns that same instance afterwards, so the tick handler polls exactly the registered
 * objects.
 */
package com.fenbevio.streamveil.client;

import com.fenbevio.streamveil.StreamVeil;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;
import net.neoforged.neoforge.common.util.Lazy;

import org.lwjgl.glfw.GLFW;

public final class KeyBindings {
  public static final String CATEGORY = "key.categories.streamveil";
  /**
   * Shift+T by default; the tick handler ignores presses made while Control is held.
   */
  public static final Lazy<KeyMapping> OPEN_SETTINGS =
      Lazy.of(
          () ->
              new KeyMapping(
                  "key.streamveil.open_settings",
                  KeyConflictContext.IN_GAME,
                  KeyModifier.SHIFT,
                  InputConstants.Type.KEYSYM,
                  GLFW.GLFW_KEY_T,
                  CATEGORY));
  /**
   * Control+T by default; the tick handler also requires Shift, so the effective trigger is
   * Ctrl+Shift+T.
   */
  public static final Lazy<KeyMapping> EMERGENCY_HIDE =
      Lazy.of(
          () ->
              new KeyMapping(
                  "key.streamveil.emergency_hide",
                  KeyConflictContext.IN_GAME,
                  KeyModifier.CONTROL,
                  InputConstants.Type.KEYSYM,
                  GLFW.GLFW_KEY_T,
                  CATEGORY));

  private KeyBindings() {}

  public static void register(RegisterKeyMappingsEvent event) {
    event.register(OPEN_SETTINGS.get());
    event.register(EMERGENCY_HIDE.get());
    StreamVeil.LOGGER.info("Registered StreamVeil key mappings");
  }

  public static String openSettingsKeyName() {
    // Returns the localized label of the current binding, so it follows any rebinding; the
    // first-world hint uses it.
    return OPEN_SETTINGS.get().getTranslatedKeyMessage().getString();
  }
}
