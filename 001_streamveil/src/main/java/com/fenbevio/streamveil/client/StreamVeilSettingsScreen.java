/*
 * Draws a centered settings panel with four rows, each holding a label, a one-line description and
 * a button that cycles or toggles one option through ClientEvents. After each click, all button
 * texts are rebuilt from Config, so the screen keeps no copy of the option state. Layout comes
 * from the same left/top formula in init and render, so widgets and the painted panel stay aligned
 * after a resize. Closing the screen dismisses it first and then asks ClientEvents to open the
 * external viewers chosen here.
 */
package com.fenbevio.streamveil.client;

import com.fenbevio.streamveil.ChatMode;
import com.fenbevio.streamveil.Config;
import com.fenbevio.streamveil.ExternalPageMode;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class StreamVeilSettingsScreen extends Screen {
    /**
     * Panel size in GUI pixels. Rows sit at fixed offsets inside it, so changing the height also
     * means moving every row.
     */
    private static final int PANEL_WIDTH = 380;
    private static final int PANEL_HEIGHT = 252;

    private Button chatModeButton;
    private Button nicknameButton;
    private Button hideSelfButton;
    private Button externalPageButton;

    public StreamVeilSettingsScreen() {
        super(Component.literal("主播模式设置"));
    }

    @Override
    protected void init() {
        int left = (this.width - PANEL_WIDTH) / 2;
        // Centers the panel but keeps it at least 24 px from the top. A 854x480 screen gives left
        // (854-380)/2 = 237 and top (480-252)/2 = 114, while a height of 260 gives 4, which is
        // raised to 24.
        int top = Math.max(24, (this.height - PANEL_HEIGHT) / 2);

        // Buttons sit in the right column at left + 218 and are 126 wide, ending 36 px before the
        // panel's right edge. Rows are 39 px apart, starting at top + 62.
        int buttonX = left + 218;
        int buttonWidth = 126;

        // The handler reads CHAT_MODE at click time, so each click advances one step from the
        // currently stored mode.
        this.chatModeButton = Button.builder(Component.literal(Config.CHAT_MODE.get().displayName()), button -> {
                    ClientEvents.setChatMode(Config.CHAT_MODE.get().next());
                    refreshButtonTexts();
                })
                .bounds(buttonX, top + 62, buttonWidth, 24)
                .build();

        this.nicknameButton = Button.builder(nicknameText(), button -> {
                    ClientEvents.toggleNicknames();
                    refreshButtonTexts();
                })
                .bounds(buttonX, top + 101, buttonWidth, 24)
                .build();

        this.hideSelfButton = Button.builder(hideSelfText(), button -> {
                    ClientEvents.toggleHideSelfName();
                    refreshButtonTexts();
                })
                .bounds(buttonX, top + 140, buttonWidth, 24)
                .build();

        this.externalPageButton = Button.builder(externalPageText(), button -> {
                    ClientEvents.cycleExternalPageMode();
                    refreshButtonTexts();
                })
                .bounds(buttonX, top + 179, buttonWidth, 24)
                .build();

        this.addRenderableWidget(this.chatModeButton);
        this.addRenderableWidget(this.nicknameButton);
        this.addRenderableWidget(this.hideSelfButton);
        this.addRenderableWidget(this.externalPageButton);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A translucent black backdrop over the whole game view is drawn first, so the panel
        // paints over it.
        graphics.fill(0, 0, this.width, this.height, 0xA8000000);

        int left = (this.width - PANEL_WIDTH) / 2;
        int top = Math.max(24, (this.height - PANEL_HEIGHT) / 2);
        int right = left + PANEL_WIDTH;
        int bottom = top + PANEL_HEIGHT;

        // Colours are ARGB. The panel body is followed by a 3 px accent bar along the top and 1 px
        // borders on the other three sides.
        graphics.fill(left, top, right, bottom, 0xF2131720);
        graphics.fill(left, top, right, top + 3, 0xFF62FFA0);
        graphics.fill(left, bottom - 1, right, bottom, 0xFF2B3442);
        graphics.fill(left, top, left + 1, bottom, 0xFF2B3442);
        graphics.fill(right - 1, top, right, bottom, 0xFF2B3442);

        graphics.drawCenteredString(this.font, this.title, this.width / 2, top + 16, 0xFFFFFFFF);
        graphics.drawCenteredString(this.font, Component.literal("关闭此页面后，再按当前设置打开外置显示").withStyle(ChatFormatting.GRAY), this.width / 2, top + 34, 0xFFC7D0DE);

        int labelX = left + 34;
        int descX = left + 34;

        // Labels sit 7 px below their button's top and descriptions 26 px below it, lining up with
        // the buttons at top + 62, 101, 140 and 179.
        drawLabel(graphics, "对话模式", labelX, top + 69);
        drawLabel(graphics, "玩家昵称", labelX, top + 108);
        drawLabel(graphics, "隐藏自己昵称", labelX, top + 147);
        drawLabel(graphics, "外置显示", labelX, top + 186);

        graphics.drawString(this.font, Component.literal(chatModeDescription()), descX, top + 88, 0xFF8F9BAD, true);
        graphics.drawString(this.font, Component.literal("关闭后，游戏画面昵称会脱敏"), descX, top + 127, 0xFF8F9BAD, true);
        graphics.drawString(this.font, Component.literal("开启后，自己的昵称也会脱敏"), descX, top + 166, 0xFF8F9BAD, true);
        graphics.drawString(this.font, Component.literal(externalPageDescription()), descX, top + 205, 0xFF8F9BAD, true);

        Component hint = Component.literal("紧急隐藏：Ctrl + Shift + T").withStyle(ChatFormatting.GRAY);
        graphics.drawCenteredString(this.font, hint, this.width / 2, top + 232, 0xFFADB7C6);

        // super.render is not called, so the registered buttons are painted here. The null checks
        // cover a render before init has created them.
        if (this.chatModeButton != null) {
            this.chatModeButton.render(graphics, mouseX, mouseY, partialTick);
        }
        if (this.nicknameButton != null) {
            this.nicknameButton.render(graphics, mouseX, mouseY, partialTick);
        }
        if (this.hideSelfButton != null) {
            this.hideSelfButton.render(graphics, mouseX, mouseY, partialTick);
        }
        if (this.externalPageButton != null) {
            this.externalPageButton.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void drawLabel(GuiGraphics graphics, String text, int x, int y) {
        graphics.drawString(this.font, Component.literal(text), x, y, 0xFFFFFFFF, true);
    }

    /**
     * A switch expression over an enum must cover every constant, so adding a ChatMode value fails
     * compilation until a description is added here. The same holds for ExternalPageMode below.
     */
    private String chatModeDescription() {
        return switch (Config.CHAT_MODE.get()) {
            case NORMAL -> "左下角正常显示，独立页面关闭";
            case CHAT_HIDDEN -> "玩家聊天进独立页面，系统消息保留";
            case ALL_HIDDEN -> "左下角全部进入独立页面";
        };
    }

    private String externalPageDescription() {
        return switch (Config.EXTERNAL_PAGE_MODE.get()) {
            case NORMAL -> "隐藏模式下只打开完整网页";
            case MINI -> "隐藏模式下只打开 /mini 迷你网页";
            case BOTH -> "隐藏模式下打开完整网页、/mini 和原生小窗";
            case NATIVE -> "关闭设置页后只打开原生小窗";
        };
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // The screen is dismissed before the viewer selection is applied, matching the header line
        // saying external display opens after this page closes.
        Minecraft.getInstance().setScreen(null);
        ClientEvents.applyViewerSelectionAfterSettingsClose();
    }

    /**
     * Needs all four buttons to exist, so it must run after init. In the shown code it is called
     * only from their click handlers.
     */
    private void refreshButtonTexts() {
        this.chatModeButton.setMessage(Component.literal(Config.CHAT_MODE.get().displayName()));
        this.nicknameButton.setMessage(nicknameText());
        this.hideSelfButton.setMessage(hideSelfText());
        this.externalPageButton.setMessage(externalPageText());
    }

    private Component nicknameText() {
        // Shows 开 when nicknames are enabled. Note that the 关 state is the one that anonymizes
        // names.
        return Component.literal(Config.NICKNAMES_ENABLED.get() ? "开" : "关");
    }

    private Component hideSelfText() {
        return Component.literal(Config.HIDE_SELF_NAME.get() ? "开" : "关");
    }

    private Component externalPageText() {
        return Component.literal(Config.EXTERNAL_PAGE_MODE.get().displayName());
    }
}
