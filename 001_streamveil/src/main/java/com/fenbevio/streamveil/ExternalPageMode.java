/*
 * Four choices for which external viewer opens automatically. The opens* predicates decide this
 * for each target, and BOTH enables the normal page, the mini page and the native window together.
 * next() cycles NORMAL, MINI, BOTH, NATIVE and then back to NORMAL.
 */
package com.fenbevio.streamveil;

public enum ExternalPageMode {
    NORMAL("正常网页"),
    MINI("迷你网页"),
    BOTH("全部打开"),
    NATIVE("原生小窗");

    private final String displayName;

    ExternalPageMode(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    public boolean opensNormalPage() {
        return this == NORMAL || this == BOTH;
    }

    public boolean opensMiniPage() {
        return this == MINI || this == BOTH;
    }

    /**
     * True for NORMAL, MINI and BOTH, and false only for NATIVE.
     */
    public boolean opensWebPage() {
        return opensNormalPage() || opensMiniPage();
    }

    public boolean opensNativeWindow() {
        return this == NATIVE || this == BOTH;
    }

    public ExternalPageMode next() {
        return switch (this) {
            case NORMAL -> MINI;
            case MINI -> BOTH;
            case BOTH -> NATIVE;
            case NATIVE -> NORMAL;
        };
    }
}
