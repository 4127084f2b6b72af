// Stand-in for the game's button widget (the game can't be had here): bounds, a label, and a
// left click inside the bounds runs the action.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button {
    private final OnPress onPress;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Component message;

    private Button(Component message, OnPress onPress, int x, int y, int width, int height) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawCenteredString(Minecraft.getInstance().font, Component.literal("[" + message.getString() + "]"),
                x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * Unlike the game's button, this ignores whether the button is active or visible and plays no
     * click sound; only button 0 inside the half-open bounds runs the action.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height) {
            return false;
        }
        onPress.onPress(this);
        return true;
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(message, onPress, x, y, width, height);
        }
    }
}
