// Stand-in for NeoForge's key modifier (not served here): held when either of its keys is down in
// the game window.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

public enum KeyModifier {
    CONTROL("Ctrl", GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL),
    SHIFT("Shift", GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT);

    private final String displayName;
    private final int left;
    private final int right;

    KeyModifier(String displayName, int left, int right) {
        this.displayName = displayName;
        this.left = left;
        this.right = right;
    }

    public String displayName() {
        return displayName;
    }

    public boolean isActive() {
        long window = Minecraft.getInstance().getWindow().getWindow();
        return GLFW.glfwGetKey(window, left) == GLFW.GLFW_PRESS || GLFW.glfwGetKey(window, right) == GLFW.GLFW_PRESS;
    }
}
