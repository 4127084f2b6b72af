/*
 * Keeps player chat off the HUD according to the configured chat mode, swaps player name tags and
 * chat names for anonymized ones, and drives a delayed, retried opening of an external chat
 * viewer. The tick handler polls both key mappings, then flushes any viewer open deferred while
 * the settings screen was up, then counts down the scheduled open. Login and logout reset the
 * static per-connection state, so the first in-world tick applies the initial mode and the
 * first-world hint again. Chat handlers run at highest priority and classify system messages with
 * name-based and generic text heuristics.
 */
package com.fenbevio.streamveil.client;

import com.fenbevio.streamveil.ChatMode;
import com.fenbevio.streamveil.Config;
import com.fenbevio.streamveil.ExternalPageMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;

import org.lwjgl.glfw.GLFW;

public final class ClientEvents {
  /**
   * True from login or logout until the first tick with both a player and a level, which then
   * shows the first-world hint once.
   */
  private static boolean waitingForWorld = true;
  /**
   * Last non-blank world id found by the hint code; getWorldId returns it only when no server,
   * singleplayer world or level is known.
   */
  private static String currentWorldId = "";
  /**
   * Set on the first in-world tick so the initial chat-mode side effects run once per connection.
   */
  private static boolean appliedInitialMode;
  /**
   * A viewer open held back while the settings screen is open; the tick handler flushes it once no
   * screen is shown.
   */
  private static boolean pendingViewerOpenAfterSettings;
  /**
   * Ticks left before the next open attempt, counted only on ticks with no screen open; -1 means
   * nothing is scheduled.
   */
  private static int scheduledViewerOpenDelayTicks = -1;
  /**
   * Open attempts left; every attempt after the first waits 40 ticks.
   */
  private static int scheduledViewerOpenAttempts;
  /**
   * Chooses the native preview over the external viewer for the scheduled open.
   */
  private static boolean scheduledViewerOpenNativePreviewOnly;

  private ClientEvents() {}

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    // Each buffered press is drained in the same tick. The mapping already needs Control, so the
    // extra Shift check makes the default trigger Ctrl+Shift+T.
    while (KeyBindings.EMERGENCY_HIDE.get().consumeClick()) {
      if (hasShiftDown(mc)) applyEmergencyMode();
    }
    while (KeyBindings.OPEN_SETTINGS.get().consumeClick()) {
      // Skipping presses made with Control held keeps the Ctrl+Shift+T emergency combination from
      // also opening settings through this Shift+T mapping.
      if (hasControlDown(mc)) continue;
      // Only open the settings screen while in a world with no other screen open.
      if (mc.player != null && mc.level != null && mc.screen == null) {
        mc.setScreen(new StreamVeilSettingsScreen());
      }
    }
    // This runs before the countdown, so a delay of 1 scheduled here is already counted down once
    // on this tick.
    if (pendingViewerOpenAfterSettings && mc.screen == null) {
      openPendingViewerFromSettings();
    }
    tickScheduledViewerOpen(mc);
    if (mc.player != null && mc.level != null) {
      // Hidden modes clear the HUD and open the external viewer after 8 ticks with 4 attempts;
      // otherwise native window mode opens the preview after 10 ticks. In native window mode
      // either call is cut to 1 attempt.
      if (!appliedInitialMode) {
        appliedInitialMode = true;
        ChatMode mode = Config.CHAT_MODE.get();
        if (mode.hidesChatHud()) {
          clearChatHud();
          scheduleViewerOpen(false, 8, 4);
        } else if (Config.EXTERNAL_PAGE_MODE.get().opensNativeWindow()) {
          scheduleViewerOpen(true, 10, 2);
        }
      }
      if (waitingForWorld) {
        waitingForWorld = false;
        maybeShowFirstWorldHint(mc);
      }
    }
  }

  @SubscribeEvent
  public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
    // The next tick that has a player and a level reapplies the initial mode and the hint.
    waitingForWorld = true;
    appliedInitialMode = false;
    currentWorldId = "";
    NameService.resetSessionAliases();
  }

  @SubscribeEvent
  public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
    // Unlike login, logout also drops deferred and scheduled opens and stops the viewer server and
    // the native window.
    waitingForWorld = true;
    appliedInitialMode = false;
    currentWorldId = "";
    pendingViewerOpenAfterSettings = false;
    cancelScheduledViewerOpen();
    NameService.resetSessionAliases();
    LocalViewerServer.stop();
    NativeViewerWindow.shutdown();
  }

  /**
   * Highest priority lets this handler cancel or rewrite the message before normal-priority
   * listeners see it.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onPlayerChat(ClientChatReceivedEvent.Player event) {
    ChatMode mode = Config.CHAT_MODE.get();
    Component original = event.getMessage();
    if (mode == ChatMode.NORMAL) {
      // Normal mode keeps chat in the HUD, only anonymizing names when enabled.
      if (NameService.shouldAnonymizeGameNames()) {
        event.setMessage(NameService.anonymizeForChatHud(original));
      }
      return;
    }

    // Hidden modes forward player chat to the viewer instead of the HUD.
    LocalViewerServer.publish(original, "player");
    event.setCanceled(true);
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onSystemChat(ClientChatReceivedEvent.System event) {
    // Overlay (action bar) messages are left unchanged in every mode.
    if (event.isOverlay()) return;
    ChatMode mode = Config.CHAT_MODE.get();
    Component original = event.getMessage();
    boolean looksLikePlayerChat = looksLikePlayerChatSystemMessage(original);

    // Every non-overlay system message leaves the HUD here. The looser generic heuristic is tried
    // only in this mode, and it only changes the tag passed to publish.
    if (mode == ChatMode.ALL_HIDDEN) {
      if (!looksLikePlayerChat) {
        looksLikePlayerChat = looksLikeGenericPlayerChatSystemMessage(original);
      }
      LocalViewerServer.publish(original, looksLikePlayerChat ? "player" : "system");
      event.setCanceled(true);
      return;
    }

    // Only lines that match an online player's name are pulled out; everything else falls through
    // and stays visible.
    if (mode == ChatMode.CHAT_HIDDEN) {
      if (looksLikePlayerChat) {
        // Safety net for servers that send player chat as a SystemChatPacket
        // instead of PlayerChatMessage. Unknown system output stays visible.
        LocalViewerServer.publish(original, "player");
        event.setCanceled(true);
        return;
      }
    }

    // Messages that reach this point stay in the HUD and are only anonymized.
    if (NameService.shouldAnonymizeGameNames()) {
      event.setMessage(NameService.anonymizeForChatHud(original));
    }
  }

  @SubscribeEvent
  public static void onRenderNameTag(RenderNameTagEvent event) {
    // Only Player entities that NameService marks as hidden are changed, and the original tag
    // style is kept.
    if (event.getEntity() instanceof Player player
        && NameService.shouldAnonymizeGameNames()
        && NameService.shouldHidePlayer(player.getUUID(), player.getGameProfile().getName())) {
      event.setContent(
          Component.literal(NameService.namePlateName(player)).withStyle(event.getContent().getStyle()));
    }
  }

  /**
   * Sets the chat mode and persists the choice. Only performs HUD side
   * effects -- it never closes or replaces the currently open screen.
   */
  public static void setChatMode(ChatMode next) {
    // The previous mode is read before it is overwritten so that leaving a hidden mode can tear
    // the viewer down.
    ChatMode previous = Config.CHAT_MODE.get();
    Config.CHAT_MODE.set(next);
    Config.save();
    if (next.hidesChatHud()) {
      clearChatHud();
      // Hold the viewer until the settings screen has closed, instead of
      // opening it now on top of the screen.
      if (Minecraft.getInstance().screen instanceof StreamVeilSettingsScreen) {
        // Following AUTO_OPEN_VIEWER means nothing opens when the screen closes if auto-open is
        // off.
        pendingViewerOpenAfterSettings = Config.AUTO_OPEN_VIEWER.get();
      } else {
        // Outside the settings screen the viewer opens after 1 tick with up to 3 attempts.
        scheduleViewerOpen(false, 1, 3);
      }
    } else if (previous.hidesChatHud()) {
      pendingViewerOpenAfterSettings = false;
      cancelScheduledViewerOpen();
      LocalViewerServer.stop();
      NativeViewerWindow.close();
    }
  }

  public static void openPendingViewerFromSettings() {
    // Does nothing unless an open was deferred; the flag is cleared first so the deferred open is
    // applied once.
    if (!pendingViewerOpenAfterSettings) return;
    pendingViewerOpenAfterSettings = false;
    applyViewerSelectionAfterSettingsClose();
  }

  /**
   * Ignores the pending flag and applies the current selection: hidden chat opens the external
   * viewer (1 tick, 4 attempts), native window mode opens the preview (1 tick, 2 attempts), and
   * anything else cancels and closes the native window.
   */
  public static void applyViewerSelectionAfterSettingsClose() {
    pendingViewerOpenAfterSettings = false;
    if (Config.CHAT_MODE.get().hidesChatHud()) {
      scheduleViewerOpen(false, 1, 4);
    } else if (Config.EXTERNAL_PAGE_MODE.get().opensNativeWindow()) {
      scheduleViewerOpen(true, 1, 2);
    } else {
      cancelScheduledViewerOpen();
      NativeViewerWindow.close();
    }
  }

  private static void scheduleViewerOpen(boolean nativePreviewOnly, int delayTicks, int attempts) {
    // With auto-open off this returns early and leaves any earlier schedule untouched; otherwise
    // it replaces it. Negative delays clamp to 0.
    if (!Config.AUTO_OPEN_VIEWER.get()) return;
    scheduledViewerOpenNativePreviewOnly = nativePreviewOnly;
    scheduledViewerOpenDelayTicks = Math.max(0, delayTicks);
    scheduledViewerOpenAttempts = normalizeViewerOpenAttempts(attempts);
  }

  private static int normalizeViewerOpenAttempts(int attempts) {
    // Attempts are at least 1. Native window mode forces 1 whatever the target, so
    // scheduleViewerOpen(false, 1, 4) yields a single attempt there.
    int normalized = Math.max(1, attempts);
    ExternalPageMode mode = Config.EXTERNAL_PAGE_MODE.get();
    if (mode.opensNativeWindow()) {
      // Native window mode gets a single attempt without retries.
      return 1;
    }
    return normalized;
  }

  private static void cancelScheduledViewerOpen() {
    scheduledViewerOpenDelayTicks = -1;
    scheduledViewerOpenAttempts = 0;
    scheduledViewerOpenNativePreviewOnly = false;
  }

  private static void tickScheduledViewerOpen(Minecraft mc) {
    if (scheduledViewerOpenDelayTicks < 0 || scheduledViewerOpenAttempts <= 0) return;
    // The countdown pauses while any screen is open, so the viewer never opens over a menu.
    if (mc.screen != null) return;
    // Post-decrement: a delay of 1 returns now with 0 left and fires on the next screenless tick,
    // so a delay of N fires on screenless tick N+1.
    if (scheduledViewerOpenDelayTicks-- > 0) return;

    if (scheduledViewerOpenNativePreviewOnly) {
      LocalViewerServer.openNativePreviewIfConfigured();
    } else if (mc.player != null && mc.level != null && Config.CHAT_MODE.get().hidesChatHud()) {
      LocalViewerServer.openExternalViewerIfConfigured();
    }

    // Attempts are used whether or not an open happened. With 3 attempts, opens fire at delay,
    // delay+40 and delay+80 ticks, then the delay goes back to -1.
    scheduledViewerOpenAttempts--;
    scheduledViewerOpenDelayTicks = scheduledViewerOpenAttempts > 0 ? 40 : -1;
  }

  public static void toggleNicknames() {
    // Flips and saves the flag with no HUD or viewer side effects.
    Config.NICKNAMES_ENABLED.set(!Config.NICKNAMES_ENABLED.get());
    Config.save();
  }

  public static void toggleHideSelfName() {
    Config.HIDE_SELF_NAME.set(!Config.HIDE_SELF_NAME.get());
    Config.save();
  }

  public static void cycleExternalPageMode() {
    // In a hiding mode the viewer is reopened for the new page mode, deferred until the settings
    // screen closes if it is open.
    Config.EXTERNAL_PAGE_MODE.set(Config.EXTERNAL_PAGE_MODE.get().next());
    Config.save();
    if (Config.CHAT_MODE.get().hidesChatHud()) {
      if (Minecraft.getInstance().screen instanceof StreamVeilSettingsScreen) {
        pendingViewerOpenAfterSettings = Config.AUTO_OPEN_VIEWER.get();
      } else {
        scheduleViewerOpen(false, 1, 3);
      }
    }
  }

  /**
   * Conservative fallback for servers that send chat as system messages.
   * It only matches known online player names followed by a message separator.
   * Structured command/config output is never treated as player chat.
   */
  private static boolean looksLikePlayerChatSystemMessage(Component message) {
    String text = message == null ? "" : message.getString();
    // Structured output is excluded before any name is tried, so resource ids and item-info lines
    // stay visible.
    if (text == null || text.isBlank()) return false;
    if (looksLikeStructuredSystemOutput(text)) return false;
    for (String name : onlinePlayerNames()) {
      if (name == null || name.isBlank()) continue;
      if (matchesPlayerChatPrefix(text, name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Conservative match for ordinary single-line "&lt;Name&gt; text" or "Name: text"
   * system forwards, skipping structured, log and command output.
   */
  private static boolean looksLikeGenericPlayerChatSystemMessage(Component message) {
    String text = message == null ? "" : message.getString();
    if (text == null || text.isBlank()) return false;
    // Formatting codes are stripped first. Lines longer than 280 characters or spanning lines are
    // rejected.
    text = stripMinecraftFormatting(text).trim();
    if (text.isBlank() || text.length() > 280 || text.contains("\n") || text.contains("\r")) {
      return false;
    }
    if (looksLikeStructuredSystemOutput(text) || looksLikeLogOrCommandOutput(text)) {
      return false;
    }

    // Allows up to four bracketed tags of 1-48 characters each before the speaker, e.g. "[VIP]
    // [Mod] <Steve> hi".
    String rankPrefix = "(?:\\[[^\\]]{1,48}\\]\\s*){0,4}";
    String speaker = extractGenericSpeaker(
        text,
        "^\\s*" + rankPrefix + "<\\s*([^<>]{1,80})\\s*>\\s*\\S.*$");
    if (isPlausiblePlayerSpeaker(speaker)) return true;

    // Lazy matching stops at the first separator, so "Steve: a: b" yields the speaker "Steve".
    speaker = extractGenericSpeaker(
        text,
        "^\\s*" + rankPrefix + "(.{1,80}?)\\s*(?:[:：>»→])\\s*\\S.*$");
    return isPlausiblePlayerSpeaker(speaker);
  }

  private static String extractGenericSpeaker(String text, String regex) {
    // Any failure while compiling or matching the pattern is treated as no match and returns an
    // empty speaker.
    try {
      Matcher matcher = Pattern.compile(regex).matcher(text);
      if (!matcher.matches()) return "";
      return matcher.group(1);
    } catch (Throwable ignored) {
      return "";
    }
  }

  private static boolean isPlausiblePlayerSpeaker(String speaker) {
    if (speaker == null) return false;
    // Brackets and parentheses become spaces and runs of whitespace collapse, so "[Steve]" becomes
    // "Steve" before the length and keyword checks.
    String value = stripMinecraftFormatting(speaker).replaceAll("[\\[\\]【】()（）<>]", " ");
    value = value.replaceAll("\\s+", " ").trim();
    if (value.isBlank() || value.length() > 64) return false;

    String lower = value.toLowerCase(Locale.ROOT);
    // This is a substring match, so a speaker such as "InfoBot" is rejected as well.
    if (lower.matches(".*(?:server|system|console|minecraft|kubejs|command|info|warn|warning|error|debug|trace|exception|stacktrace).*")) {
      return false;
    }
    if (value.matches(".*(?:系统|服务器|控制台|命令|提示|公告|警告|错误|异常|日志).*")) {
      return false;
    }
    // The speaker must contain at least one letter, digit or underscore.
    return value.matches(".*[\\p{L}\\p{N}_].*");
  }

  private static boolean looksLikeLogOrCommandOutput(String text) {
    String lower = text.toLowerCase(Locale.ROOT);
    // Three independent checks: diagnostic keywords, a leading level tag or keyword followed by a
    // separator (e.g. "[WARN]: x"), and a stack-frame shape such as "at a.B(C.java:1)".
    if (lower.contains("kubejs")
        || lower.contains("exception")
        || lower.contains("stacktrace")
        || lower.contains("traceback")
        || lower.contains("caused by:")) {
      return true;
    }
    if (Pattern.compile(
            "^\\s*(?:\\[?(?:info|warn|warning|error|debug|trace)\\]?|(?:系统|服务器|控制台|命令|提示|公告|警告|错误))\\s*[:：>»→-]",
            Pattern.CASE_INSENSITIVE)
        .matcher(text)
        .find()) {
      return true;
    }
    return Pattern.compile("\\bat\\s+[a-zA-Z0-9_.$]+\\([^)]*\\)").matcher(text).find();
  }

  private static String stripMinecraftFormatting(String text) {
    // Removes § followed by a color digit, A-F, K-O or R, in either case.
    return text == null ? "" : text.replaceAll("(?i)§[0-9A-FK-OR]", "");
  }

  private static List<String> onlinePlayerNames() {
    // Collects profile and tab-list names of listed players plus the local player's profile and
    // display names. Failures are swallowed, so a partial list may come back.
    List<String> names = new ArrayList<>();
    Minecraft mc = Minecraft.getInstance();
    try {
      ClientPacketListener connection = mc.getConnection();
      if (connection != null) {
        for (PlayerInfo info : connection.getOnlinePlayers()) {
          addName(names, info.getProfile().getName());
          Component tabName = info.getTabListDisplayName();
          if (tabName != null) addName(names, tabName.getString());
        }
      }
    } catch (Throwable ignored) {
    }
    try {
      if (mc.player != null) {
        addName(names, mc.player.getGameProfile().getName());
        addName(names, mc.player.getDisplayName().getString());
      }
    } catch (Throwable ignored) {
    }
    return names;
  }

  private static void addName(List<String> names, String name) {
    // Skips null, blank, duplicate and over-96-character names; duplicates are found with a linear
    // search.
    if (name != null && !name.isBlank() && name.length() <= 96 && !names.contains(name)) {
      names.add(name);
    }
  }

  private static boolean matchesPlayerChatPrefix(String text, String playerName) {
    // Quoting makes regex metacharacters in a name match literally. The third form accepts up to
    // 32 non-colon characters and a space before the name, e.g. "Guild Steve: hi", but only with a
    // colon.
    String quotedName = Pattern.quote(playerName);
    String rankPrefix = "(?:\\[[^\\]]{1,48}\\]\\s*){0,4}";
    return Pattern.compile("^\\s*" + rankPrefix + "<\\s*" + quotedName + "\\s*>\\s*\\S.*$").matcher(text).matches()
        || Pattern.compile("^\\s*" + rankPrefix + quotedName + "\\s*(?:[:：>»→])\\s*\\S.*$").matcher(text).matches()
        || Pattern.compile("^\\s*" + rankPrefix + "[^:：]{0,32}\\s+" + quotedName + "\\s*[:：]\\s*\\S.*$").matcher(text).matches();
  }

  /**
   * Detects structured command/config output (resource ids, tags, item info
   * lines) so it stays visible even when it resembles a chat line.
   */
  private static boolean looksLikeStructuredSystemOutput(String text) {
    // Structured needs at least one structured line and either half or more of the non-blank
    // lines, rounded up, or a structured first line. For example, 2 of 3 is at least ceil(1.5) =
    // 2, so it counts; 1 of 3 counts only if it is the first line.
    String[] lines = text.split("\\R");
    int total = 0;
    int structured = 0;
    for (String line : lines) {
      String normalized = normalizeStructuredLine(line);
      if (normalized.isBlank()) continue;
      total++;
      if (isStructuredLine(normalized)) {
        structured++;
      }
    }
    return total > 0
        && structured > 0
        && (structured >= Math.ceil(total * 0.5)
            || isStructuredLine(normalizeStructuredLine(lines[0])));
  }

  private static String normalizeStructuredLine(String line) {
    // Strips one leading bullet, a trailing comma and one surrounding quote or backtick, so -
    // "minecraft:stone", becomes minecraft:stone.
    String value = line == null ? "" : line.trim();
    value = value.replaceFirst("^[-*•]\\s*", "");
    value = value.replaceFirst(",$", "");
    value = value.replaceAll("^[\\'\"`]|[\\'\"`]$", "");
    return value.trim();
  }

  private static boolean isStructuredLine(String line) {
    if (line == null || line.isBlank()) return false;
    // Accepts tag ids like "#minecraft:logs", "@" selectors, bare namespaced ids like
    // "minecraft:stone", and item-info labels such as "Count: 3".
    return line.matches("(?i)^(?:#|%)[a-z0-9_.-]+:[a-z0-9_./-]+$")
        || line.matches("(?i)^@[a-z0-9_.-]+(?::[a-z0-9_./-]+)?$")
        || line.matches("(?i)^[a-z0-9_.-]+:[a-z0-9_./-]+$")
        || Pattern.compile("^(?:item in hand|held block|held item|tags?|components?|nbt|id|count|damage)\\s*:", Pattern.CASE_INSENSITIVE)
            .matcher(line)
            .find();
  }

  public static void applyEmergencyMode() {
    // Sets the config directly instead of calling setChatMode, so there is no teardown; the viewer
    // open still depends on AUTO_OPEN_VIEWER, and the confirmation goes to the action bar.
    Config.CHAT_MODE.set(ChatMode.ALL_HIDDEN);
    Config.NICKNAMES_ENABLED.set(false);
    Config.HIDE_SELF_NAME.set(true);
    Config.save();
    clearChatHud();
    scheduleViewerOpen(false, 1, 4);
    Minecraft mc = Minecraft.getInstance();
    if (mc.player != null) {
      mc.player.displayClientMessage(
          Component.literal("StreamVeil：已启用紧急隐藏").withStyle(ChatFormatting.GREEN), true);
    }
  }

  public static void clearChatHud() {
    Minecraft mc = Minecraft.getInstance();
    if (mc.gui != null) {
      // false keeps the sent-message history and clears only the displayed lines.
      mc.gui.getChat().clearMessages(false);
    }
  }

  private static void maybeShowFirstWorldHint(Minecraft mc) {
    // Shown only when enabled and the chat HUD is visible. Hinted world ids are stored in config,
    // so each world sees the hint once across sessions.
    if (!Config.SHOW_FIRST_WORLD_HINT.get() || Config.CHAT_MODE.get().hidesChatHud()) return;
    String worldId = getWorldId(mc);
    if (worldId.isBlank()) return;
    currentWorldId = worldId;
    List<String> hinted = Config.hintedWorldsCopy();
    if (hinted.contains(worldId)) return;
    mc.gui
        .getChat()
        .addMessage(Component.literal("请按下 " + KeyBindings.openSettingsKeyName() + " 打开主播模式")
            .withStyle(ChatFormatting.GREEN));
    Config.markWorldHinted(worldId);
  }

  private static String getWorldId(Minecraft mc) {
    // Tries the multiplayer address, then the singleplayer level name, then the dimension id, then
    // the last stored id (empty after login, which suppresses the hint).
    try {
      ServerData server = mc.getCurrentServer();
      if (server != null && server.ip != null && !server.ip.isBlank()) {
        return "server:" + server.ip;
      }
    } catch (Throwable ignored) {
    }
    try {
      IntegratedServer integrated = mc.getSingleplayerServer();
      if (integrated != null) {
        return "singleplayer:" + integrated.getWorldData().getLevelName();
      }
    } catch (Throwable ignored) {
    }
    if (mc.level != null) {
      return "level:" + mc.level.dimension().location();
    }
    return currentWorldId;
  }

  private static boolean hasShiftDown(Minecraft mc) {
    // Reads raw GLFW key state of the game window, either side, independent of key mappings.
    long window = mc.getWindow().getWindow();
    return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
        || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
  }

  private static boolean hasControlDown(Minecraft mc) {
    long window = mc.getWindow().getWindow();
    return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_LEFT_CONTROL) == GLFW.GLFW_PRESS
        || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_RIGHT_CONTROL) == GLFW.GLFW_PRESS;
  }
}
