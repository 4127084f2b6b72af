/*
 * Decides which player names are replaced by the generic label 玩家 while in-game nicknames are
 * turned off, and rewrites name plates, tab-list entries and chat lines to match. Every check goes
 * through shouldHidePlayer: other players are hidden whenever nicknames are disabled, and the
 * local player is hidden only when the hide-self option is also on. Chat text is rewritten in
 * three steps. First, the names of hidden online players are collected. Each name is then mapped
 * to a numbered alias from chatAlias. Finally, the names are substituted longest first. Aliases
 * live in two static maps until resetSessionAliases clears them, so a player keeps the same number
 * across messages.
 */
package com.fenbevio.streamveil.client;

import com.fenbevio.streamveil.Config;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.player.Player;

public final class NameService {
    /**
     * Aliases keyed by player UUID. The map's size gives the next number, and the shown code
     * removes entries only by clearing the whole map.
     */
    private static final Map<UUID, String> UUID_ALIASES = new LinkedHashMap<>();
    /**
     * Fallback aliases for callers with no UUID, keyed by exact name. They are numbered
     * independently of UUID_ALIASES, so both maps can hand out 玩家1.
     */
    private static final Map<String, String> NAME_ALIASES = new LinkedHashMap<>();

    private NameService() {
    }

    public static boolean shouldAnonymizeGameNames() {
        return !Config.NICKNAMES_ENABLED.get();
    }

    public static boolean shouldHidePlayer(UUID uuid, String name) {
        if (!shouldAnonymizeGameNames()) {
            return false;
        }

        // With anonymization on, any player other than the local one is hidden, and the local
        // player is hidden only if HIDE_SELF_NAME is set. With no local player, isSelf is false,
        // so everyone is hidden.
        return !isSelf(uuid, name) || Config.HIDE_SELF_NAME.get();
    }

    public static String namePlateName(Player player) {
        if (!shouldHidePlayer(player.getUUID(), player.getGameProfile().getName())) {
            return player.getDisplayName().getString();
        }

        return "玩家";
    }

    public static Component tabName(PlayerInfo info, Component original) {
        GameProfile profile = info.getProfile();
        if (!shouldHidePlayer(profile.getId(), profile.getName())) {
            return original;
        }

        // Keeps the original's style so the tab entry's colour and formatting survive. A null
        // original falls back to the empty style.
        Style style = original == null ? Style.EMPTY : original.getStyle();
        return Component.literal("玩家").withStyle(style);
    }

    public static Component anonymizeForChatHud(Component original) {
        if (!shouldAnonymizeGameNames()) {
            return original;
        }

        Map<String, String> replacements = collectOnlineNameAliases();
        if (replacements.isEmpty()) {
            return original;
        }

        // Matching runs on the flattened plain text. The rebuilt literal below carries the
        // original's top-level style only.
        String text = original.getString();
        String replaced = replaceAll(text, replacements);
        // When nothing matched, the original object is returned untouched with its full component
        // tree.
        if (Objects.equals(text, replaced)) {
            return original;
        }

        MutableComponent result = Component.literal(replaced);
        result.setStyle(original.getStyle());
        return result;
    }

    public static String chatAlias(UUID uuid, String currentName) {
        if (uuid != null && !shouldHidePlayer(uuid, currentName)) {
            return currentName;
        }

        if (uuid != null) {
            // The mapping function runs before insertion, so the first new UUID gets 玩家1 and the
            // second gets 玩家2. A repeated UUID gets its stored alias.
            return UUID_ALIASES.computeIfAbsent(uuid, ignored -> "玩家" + (UUID_ALIASES.size() + 1));
        }

        if (currentName != null && !currentName.isBlank()) {
            return NAME_ALIASES.computeIfAbsent(currentName, ignored -> "玩家" + (NAME_ALIASES.size() + 1));
        }

        // A null or blank name with no UUID gets the next number without storing it. Repeated
        // calls therefore return the same label until a named entry is added.
        return "玩家" + (NAME_ALIASES.size() + 1);
    }

    private static Map<String, String> collectOnlineNameAliases() {
        Map<String, String> replacements = new LinkedHashMap<>();
        Minecraft mc = Minecraft.getInstance();

        ClientPacketListener connection = mc.getConnection();
        if (connection != null) {
            for (PlayerInfo info : connection.getOnlinePlayers()) {
                GameProfile profile = info.getProfile();
                String name = profile.getName();
                if (name == null || name.isBlank() || !shouldHidePlayer(profile.getId(), name)) {
                    continue;
                }

                // Both the profile name and the tab-list display text map to the same alias,
                // because chat may show either form.
                replacements.put(name, chatAlias(profile.getId(), name));
                Component tabDisplay = info.getTabListDisplayName();
                if (tabDisplay != null) {
                    String display = tabDisplay.getString();
                    if (!display.isBlank()) {
                        replacements.put(display, chatAlias(profile.getId(), name));
                    }
                }
            }
        }

        // The local player is added separately, so its names are replaced even if it is absent
        // from the connection's player list.
        if (mc.player != null) {
            String selfName = mc.player.getGameProfile().getName();
            if (shouldHidePlayer(mc.player.getUUID(), selfName)) {
                replacements.put(selfName, chatAlias(mc.player.getUUID(), selfName));
                replacements.put(mc.player.getDisplayName().getString(), chatAlias(mc.player.getUUID(), selfName));
            }
        }

        return replacements;
    }

    private static String replaceAll(String text, Map<String, String> replacements) {
        List<Map.Entry<String, String>> entries = new ArrayList<>(replacements.entrySet());
        // Longest keys go first. With Steve→玩家1 and Steve12→玩家2, replacing Steve first would turn
        // "Steve12" into "玩家112" instead of "玩家2".
        entries.sort(Comparator.<Map.Entry<String, String>>comparingInt(entry -> entry.getKey().length()).reversed());

        String result = text;
        for (Map.Entry<String, String> entry : entries) {
            // An empty target in String.replace would insert the alias between every character, so
            // blank keys are skipped.
            if (!entry.getKey().isBlank()) {
                result = result.replace(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    private static boolean isSelf(UUID uuid, String name) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return false;
        }

        // A UUID match wins outright. Otherwise the check compares against the local game-profile
        // name, which covers callers that pass a null UUID.
        if (uuid != null && uuid.equals(mc.player.getUUID())) {
            return true;
        }

        String selfName = mc.player.getGameProfile().getName();
        return name != null && name.equals(selfName);
    }

    public static void resetSessionAliases() {
        UUID_ALIASES.clear();
        NAME_ALIASES.clear();
    }
}
