/*
 * Three chat visibility modes, each with a display label, a fixed toggle cycle and a check for
 * whether the chat HUD should be hidden.
 */
package com.fenbevio.streamveil;

public enum ChatMode {
    NORMAL("正常模式"),
    CHAT_HIDDEN("对话隐藏"),
    ALL_HIDDEN("全部隐藏");

    private final String displayName;

    ChatMode(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public ChatMode next() {
        return switch (this) {
            case NORMAL -> CHAT_HIDDEN;
            case CHAT_HIDDEN -> ALL_HIDDEN;
            case ALL_HIDDEN -> NORMAL;
        };
    }

    /**
     * Both non-NORMAL modes hide the chat HUD, so only NORMAL leaves it visible.
     */
    public boolean hidesChatHud() {
        return this == CHAT_HIDDEN || this == ALL_HIDDEN;
    }
}
