/*
 * Declares every client config value on one shared builder, freezes them into SPEC, and offers
 * helpers to persist changes and to record the worlds that have already shown the first-entry
 * hint. Callers read and write values through the static handles. markWorldHinted copies the list,
 * appends to it, sets it and saves, in that order.
 */
package com.fenbevio.streamveil;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {
    private Config() {
    }

    /**
     * Each field initializer below adds its entry to this builder in declaration order, so SPEC
     * must stay the last definition or later entries would be left out of the built spec.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.EnumValue<ChatMode> CHAT_MODE = BUILDER
            .comment("StreamVeil chat mode: NORMAL, CHAT_HIDDEN, ALL_HIDDEN")
            .defineEnum("chatMode", ChatMode.NORMAL);

    public static final ModConfigSpec.BooleanValue NICKNAMES_ENABLED = BUILDER
            .comment("When false, player names visible in the Minecraft game view are anonymized.")
            .define("nicknamesEnabled", true);

    public static final ModConfigSpec.BooleanValue HIDE_SELF_NAME = BUILDER
            .comment("When true and nicknames are disabled, the local player's own name is anonymized too.")
            .define("hideSelfName", false);

    public static final ModConfigSpec.BooleanValue SHOW_FIRST_WORLD_HINT = BUILDER
            .comment("Show the green first-entry hint in the chat HUD for worlds/servers that have not been prompted yet.")
            .define("showFirstWorldHint", true);

    public static final ModConfigSpec.ConfigValue<List<? extends String>> HINTED_WORLDS = BUILDER
            .comment("Internal list of world/server ids where the first-entry hint has already been shown.")
            .defineListAllowEmpty("hintedWorlds", ArrayList::new, () -> "", value -> value instanceof String);

    public static final ModConfigSpec.ConfigValue<String> VIEWER_HOST = BUILDER
            .comment("Local viewer bind host. Keep this at 127.0.0.1 for privacy.")
            .define("viewerHost", "127.0.0.1");

    public static final ModConfigSpec.IntValue VIEWER_PORT = BUILDER
            .comment("Local viewer HTTP/SSE port.")
            .defineInRange("viewerPort", 18765, 1024, 65535);

    public static final ModConfigSpec.BooleanValue AUTO_OPEN_VIEWER = BUILDER
            .comment("Automatically open the configured local viewer page when a hidden chat mode is enabled.")
            .define("autoOpenViewer", true);

    public static final ModConfigSpec.EnumValue<ExternalPageMode> EXTERNAL_PAGE_MODE = BUILDER
            .comment("Which external viewer should be opened automatically: NORMAL, MINI, BOTH, NATIVE. BOTH opens normal web page, mini web page, and native window.")
            .defineEnum("externalPageMode", ExternalPageMode.NORMAL);

    public static final ModConfigSpec SPEC = BUILDER.build();

    public static void save() {
        SPEC.save();
    }

    /**
     * Returns a fresh mutable ArrayList, so callers can edit it without changing the config's
     * stored list. Each element passes through String.valueOf.
     */
    public static List<String> hintedWorldsCopy() {
        return new ArrayList<>(HINTED_WORLDS.get().stream().map(String::valueOf).toList());
    }

    /**
     * A duplicate id changes nothing and triggers no save. A new id writes the whole list back and
     * saves the spec to disk immediately.
     */
    public static void markWorldHinted(String worldId) {
        List<String> values = hintedWorldsCopy();
        if (!values.contains(worldId)) {
            values.add(worldId);
            HINTED_WORLDS.set(values);
            save();
        }
    }
}
