/*
 * Shows a small undecorated desktop window that reads a server-sent event stream and draws each
 * event as a coloured message card. A daemon reader thread keeps a connection open, turns each
 * data block into a flat key/value map, classifies it into a Kind and posts a Message to the Swing
 * event thread. On that thread, long or structured output is replaced by a throttled hint, and
 * every other message joins a bounded history that is re-rendered in full. New messages, font or
 * spacing changes and debounced window resizes all trigger that rebuild, which wraps, escapes and
 * lays out every card again. Window bounds, font size, spacing, opacity and the always-on-top flag
 * are stored in user Preferences.
 */
package com.fenbevio.streamveil.helper;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * StreamVeil 原生桌面小字幕 Helper。
 *
 * 设计目标：
 * 1. 尽量不干扰游戏：窗口不抢焦点、不可聚焦；短消息直显，超长输出只显示一条提示，不刷入小窗。
 * 2. 轻量现代卡片：半透明深色背景、圆角、细边框、透明滚动条，不引入外部 UI 依赖。
 * 3. 记住用户习惯：位置、大小、字体、间距、透明度、置顶状态写入用户 Preferences。
 *
 * 长文本策略：
 * - 结构化输出、超长或多行消息只显示“长输出已隐藏”提示，避免小窗被刷屏。
 */
public final class StreamVeilNativeViewerHelper {
    /**
     * Cap on retained visible messages. addVisibleMessage drops the oldest once the deque holds
     * more than this, so a rebuild creates at most 100 cards plus their spacer struts.
     */
    private static final int MAX_HISTORY = 100;

    /**
     * Size used on first start and as the default when no bounds were saved. bodyHtmlWidth also
     * uses DEFAULT_WIDTH as the frame width before the frame exists.
     */
    private static final int DEFAULT_WIDTH = 320;
    private static final int DEFAULT_HEIGHT = 190;
    /**
     * Lower bounds are applied in three places: the frame's minimum size, the clamp in
     * restoreBounds and the floor in the resize drag.
     */
    private static final int MIN_WIDTH = 220;
    private static final int MIN_HEIGHT = 105;

    // 短字幕显示阈值：超过这个长度的非玩家消息不在小窗显示，只提示有长输出。
    private static final int LONG_TEXT_THRESHOLD = 180;
    /**
     * Player and private messages get this looser limit, together with a six-line limit, in
     * isLongOutput. They are never tested against the structured-output pattern.
     */
    private static final int PLAYER_LONG_TEXT_THRESHOLD = 420;
    /**
     * Non-player kinds count as long from this many lines. For example, "a\nb\nc\nd" counts as 4
     * lines, so it is hidden.
     */
    private static final int LONG_LINE_THRESHOLD = 4;
    /**
     * Minimum gap between two inserted hint cards. The header flash still happens for every hidden
     * message, whatever the gap.
     */
    private static final long LONG_OUTPUT_HINT_INTERVAL_MS = 12_000L;

    /**
     * Text of the system card added to history when a long output is hidden. It is added at most
     * once per LONG_OUTPUT_HINT_INTERVAL_MS.
     */
    private static final String LONG_OUTPUT_HINT = "长输出已隐藏；按快捷键或点右上角 ⋮ 打开完整网页查看";

    /**
     * Used as the timestamp when an event has no "time" field, and for locally created hint cards.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);
    /**
     * Node keyed by this class's package. All saved settings and window bounds are read from and
     * written to it.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(StreamVeilNativeViewerHelper.class);

    /**
     * Colours with a fourth argument carry alpha. The custom panels that paint them stay
     * non-opaque, so Swing does not fill a plain rectangle over the rounded shapes.
     */
    private static final Color BG = new Color(9, 13, 20, 238);
    private static final Color HEADER_TOP = new Color(17, 24, 39, 236);
    private static final Color HEADER_BOTTOM = new Color(15, 23, 42, 196);
    private static final Color BORDER = new Color(98, 255, 160, 72);
    private static final Color CARD_BG = new Color(15, 23, 42, 128);
    private static final Color CARD_BORDER = new Color(51, 65, 85, 90);
    private static final Color TEXT = new Color(229, 231, 235);
    private static final Color SOFT = new Color(203, 213, 225);
    private static final Color MUTED = new Color(139, 152, 170);
    /**
     * Title colour and the colour of the small "new messages" button text. BORDER uses the same
     * RGB at lower alpha.
     */
    private static final Color ACCENT = new Color(98, 255, 160);
    /**
     * typeColor maps each Kind to one of these six colours. Each card uses it for its left stripe
     * and for the bold prefix ending in '：'.
     */
    private static final Color PLAYER = new Color(56, 189, 248);
    private static final Color SYSTEM = new Color(148, 163, 184);
    private static final Color PRIVATE = new Color(216, 180, 254);
    private static final Color SUCCESS = new Color(74, 222, 128);
    private static final Color WARNING = new Color(251, 191, 36);
    private static final Color ERROR = new Color(248, 113, 113);

    /**
     * Case-insensitive markers of logs, stack traces, package names, bracketed timestamps and
     * command output. A single find() anywhere in the text marks a non-player message as long; a
     * lone '{' is enough. MULTILINE lets '^' match at every line start, so a "- " bullet on any
     * line counts.
     */
    private static final Pattern STRUCTURED_OUTPUT_PATTERN = Pattern.compile(
            "(?i)(kubejs|rhino|architectury|fabric|neoforge|forge|mixin|exception|stacktrace|traceback|" +
                    "caused by:|java\\.lang\\.|org\\.[a-z0-9_.$]+|com\\.[a-z0-9_.$]+|net\\.[a-z0-9_.$]+|" +
                    "\\bat\\s+[a-z0-9_.$]+\\(|\\[[0-9]{2}:[0-9]{2}:[0-9]{2}\\]|\\{|^\\s*[-*>]\\s+|={3,}|^-{3,}|command output|指令输出)",
            Pattern.MULTILINE
    );

    /**
     * Stream endpoint the reader thread connects to, taken from the first program argument.
     */
    private final String eventsUrl;
    /**
     * Page handed to the platform opener by openBrowser, taken from the second program argument.
     */
    private final String browserUrl;
    /**
     * Visible messages, oldest first. Reads and writes go through the deque's own monitor, and
     * rebuildMessages copies it before building cards.
     */
    private final ArrayDeque<Message> history = new ArrayDeque<>();

    /**
     * The UI fields are assigned only in createAndShow. Helpers that can run before that
     * (setStatus, applyOpacity, rebuildMessages, updateNewMessageButton, flashHint) check them for
     * null first.
     */
    private JFrame frame;
    private JPanel root;
    private JPanel header;
    private JPanel messageList;
    private JScrollPane scrollPane;
    private JLabel status;
    private JButton newMessageButton;
    private JPopupMenu menu;
    /**
     * One-shot timer that puts connectionStatus back into the status label after a hint.
     */
    private Timer hintTimer;
    /**
     * One-shot timer that debounces re-wrapping during a resize. Each resize event restarts it, so
     * a drag ends in one rebuild 100 ms after the last event.
     */
    private Timer resizeRenderTimer;
    /**
     * One-shot timer that debounces writing bounds to Preferences after moves, resizes and drag
     * releases.
     */
    private Timer saveBoundsTimer;

    /**
     * Stored values are clamped on load, so a hand-edited preference still lands in range. A
     * stored font size of 30 becomes 18, and a stored 4 becomes 10.
     */
    private int fontSize = clamp(PREFS.getInt("fontSize", 12), 10, 18);
    private int lineSpacing = clamp(PREFS.getInt("lineSpacing", 2), 0, 8);
    /**
     * Clamped to 0.55–1.0, so the window never becomes nearly invisible. The menu offers 0.60 to
     * 1.0.
     */
    private float opacity = clampFloat(PREFS.getFloat("opacity", 0.92f), 0.55f, 1.0f);
    private boolean alwaysOnTop = PREFS.getBoolean("alwaysOnTop", true);
    /**
     * True while the view follows the newest message. installScrollAwareness clears it when the
     * user scrolls up away from the bottom.
     */
    private boolean autoScroll = true;
    /**
     * Number of messages added while the user was scrolled up. It drives the visibility and label
     * of newMessageButton and is reset whenever the view returns to the bottom.
     */
    private int pendingWhileReading = 0;
    /**
     * Source of ids for events whose id is missing or not a number, and for hint cards.
     */
    private long nextLocalId = 1L;
    /**
     * Running total of hidden outputs since start. Clearing the window does not reset it.
     */
    private int skippedLongOutputs = 0;
    /**
     * Epoch milliseconds of the last inserted hint card. The starting value 0 lets the first hint
     * through.
     */
    private long lastLongOutputHintAt = 0L;
    /**
     * The stream's own state, set on the event thread; a hint shows it again when it expires.
     */
    private String connectionStatus = "连接中";

    /**
     * Drag state, set on a left-button press and cleared on release. While either field is null,
     * mouseDragged does nothing.
     */
    private Point dragStartOnScreen;
    private Point frameStart;

    /**
     * args[0] overrides the event URL and args[1] the browser URL; otherwise built-in defaults
     * apply. The window is built on the event thread, and the reader thread starts only after
     * createAndShow returns, so the frame and status label exist before the stream posts its first
     * update.
     */
    public static void main(String[] args) {
        String events = args.length > 0 ? args[0] : "http://127.0.0.1:18765/events?page=native";
        String browser = args.length > 1 ? args[1] : "http://127.0.0.1:18765/";
        StreamVeilNativeViewerHelper helper = new StreamVeilNativeViewerHelper(events, browser);
        EventQueue.invokeLater(() -> {
            helper.createAndShow();
            Thread reader = new Thread(helper::runSseLoop, "StreamVeil-NativeHelper-SSE");
            // As a daemon, the reader thread does not keep the JVM alive once the window has gone.
            reader.setDaemon(true);
            reader.start();
        });
    }

    private StreamVeilNativeViewerHelper(String eventsUrl, String browserUrl) {
        this.eventsUrl = eventsUrl;
        this.browserUrl = browserUrl;
    }

    /**
     * Builds the whole window on the event thread. Bounds and opacity are set before any content
     * is added. The timers are created before the component listener is attached, and
     * rebuildMessages runs once before the frame becomes visible, so the window first appears with
     * the placeholder card.
     */
    private void createAndShow() {
        frame = new JFrame("StreamVeil Native Viewer");
        // No decoration, no focus request on show and a non-focusable window state. Together these
        // mean showing or clicking the window does not take keyboard focus from the foreground
        // application.
        frame.setUndecorated(true);
        frame.setAutoRequestFocus(false);
        frame.setFocusableWindowState(false);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setAlwaysOnTop(alwaysOnTop);
        frame.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
        // restoreBounds sets the size before the location, because placeInitialWindow reads the
        // frame size to place the window.
        restoreBounds();
        applyOpacity();

        // RoundedPanel paints the rounded background itself. Turning opacity off stops the
        // superclass from filling a rectangle over the corners.
        root = new RoundedPanel();
        root.setOpaque(false);
        root.setLayout(new BorderLayout(0, 0));
        root.setBorder(BorderFactory.createEmptyBorder(5, 6, 6, 6));
        frame.setContentPane(root);

        header = new HeaderPanel();
        header.setOpaque(false);
        header.setLayout(new BorderLayout(4, 0));
        header.setBorder(BorderFactory.createEmptyBorder(2, 7, 3, 2));
        // The move cursor covers the whole header. The drag listeners are installed on the header,
        // the title and the status label further down.
        header.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        header.setToolTipText("拖动移动；右下角缩放；右上角 ⋮ 调整显示");

        JLabel title = new JLabel("StreamVeil", SwingConstants.LEFT);
        title.setForeground(ACCENT);
        title.setFont(new Font("SansSerif", Font.BOLD, 12));

        // Starts with the same text connectionStatus holds, so a hint that expires before the
        // first stream update shows the same value.
        status = new JLabel("连接中", SwingConstants.RIGHT);
        status.setForeground(MUTED);
        status.setFont(new Font("SansSerif", Font.PLAIN, 10));

        JButton menuButton = iconButton("⋮", "显示设置");
        // menu is assigned further down in this method. The listener reads it only when clicked,
        // by which point it is set. The popup opens just below the button.
        menuButton.addActionListener(e -> menu.show(menuButton, 0, menuButton.getHeight()));

        JButton closeButton = iconButton("×", "关闭小窗");
        // Bounds are written synchronously, because the debounced saveBoundsTimer would never fire
        // once System.exit runs.
        closeButton.addActionListener(e -> {
            saveBoundsNow();
            System.exit(0);
        });

        JPanel rightActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        rightActions.setOpaque(false);
        rightActions.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        rightActions.add(menuButton);
        rightActions.add(closeButton);

        JPanel right = new JPanel(new BorderLayout(8, 0));
        right.setOpaque(false);
        right.add(status, BorderLayout.CENTER);
        right.add(rightActions, BorderLayout.EAST);

        header.add(title, BorderLayout.WEST);
        header.add(right, BorderLayout.CENTER);
        root.add(header, BorderLayout.NORTH);

        messageList = new JPanel();
        messageList.setOpaque(false);
        messageList.setLayout(new BoxLayout(messageList, BoxLayout.Y_AXIS));
        messageList.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        scrollPane = new JScrollPane(messageList);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Scroll step grows with text size. At font 12 and spacing 2 it is max(14, 20) = 20 px.
        scrollPane.getVerticalScrollBar().setUnitIncrement(Math.max(14, fontSize + lineSpacing + 6));
        // Horizontal scrolling is off because wrapTextToWidth already breaks text to
        // bodyHtmlWidth.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        installScrollBarStyle(scrollPane.getVerticalScrollBar());
        installScrollAwareness();
        root.add(scrollPane, BorderLayout.CENTER);

        newMessageButton = smallButton("↓ 新消息");
        newMessageButton.setVisible(false);
        // Returns to follow mode, hides the button and jumps to the newest card.
        newMessageButton.addActionListener(e -> {
            autoScroll = true;
            pendingWhileReading = 0;
            updateNewMessageButton();
            scrollToBottomLater();
        });
        // Sits in the WEST region beside the scroll pane. updateNewMessageButton shows it only
        // while the user is scrolled up and messages are pending.
        root.add(newMessageButton, BorderLayout.WEST);

        // Bottom-row grip. installResizeHandlers makes dragging it resize the frame from the
        // bottom-right corner.
        JLabel resizeGrip = new JLabel("◢", SwingConstants.RIGHT);
        resizeGrip.setForeground(new Color(148, 163, 184, 145));
        resizeGrip.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        resizeGrip.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));
        root.add(resizeGrip, BorderLayout.SOUTH);

        menu = buildMenu();

        installDragHandlers(header, title, status);
        installResizeHandlers(resizeGrip);

        // 提示文字显示 1.7 秒后恢复为当前连接状态，不常驻占用视野。
        hintTimer = new Timer(1700, e -> setStatus(connectionStatus));
        hintTimer.setRepeats(false);

        // Card width and wrapping depend on the frame width, so a resize needs a full rebuild once
        // it has settled.
        resizeRenderTimer = new Timer(100, e -> rebuildMessages());
        resizeRenderTimer.setRepeats(false);

        saveBoundsTimer = new Timer(600, e -> saveBoundsNow());
        saveBoundsTimer.setRepeats(false);

        // Moves and resizes both schedule a bounds save; resizes also schedule a re-wrap.
        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (resizeRenderTimer != null) resizeRenderTimer.restart();
                scheduleSaveBounds();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                scheduleSaveBounds();
            }
        });

        rebuildMessages();
        frame.setVisible(true);
        frame.revalidate();
        frame.repaint();
    }

    /**
     * Flat, transparent header button with a fixed 28×22 size. It is non-focusable, so clicking it
     * does not pull focus into the window.
     */
    private JButton iconButton(String text, String tip) {
        JButton button = new JButton(text);
        button.setToolTipText(tip);
        button.setFocusable(false);
        button.setBorder(BorderFactory.createEmptyBorder(1, 7, 1, 7));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setPreferredSize(new Dimension(28, 22));
        button.setMinimumSize(new Dimension(28, 22));
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        button.setForeground(SOFT);
        button.setFont(new Font("SansSerif", Font.BOLD, 13));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /**
     * Outlined button used for the new-message jump. It is non-focusable like the icon buttons.
     */
    private JButton smallButton(String text) {
        JButton button = new JButton(text);
        button.setFocusable(false);
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(51, 65, 85, 140), 1),
                BorderFactory.createEmptyBorder(2, 5, 2, 5)
        ));
        button.setBackground(new Color(15, 23, 42, 230));
        button.setForeground(ACCENT);
        button.setFont(new Font("SansSerif", Font.BOLD, 10));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    /**
     * Every action writes its preference at once and flashes a short confirmation in the header.
     * The spacing and opacity submenus use button groups, so only one choice in each shows as
     * selected.
     */
    private JPopupMenu buildMenu() {
        JPopupMenu popup = new JPopupMenu();
        popup.setBorder(BorderFactory.createLineBorder(new Color(51, 65, 85), 1));

        // The checkbox starts from the flag loaded from Preferences.
        JCheckBoxMenuItem top = new JCheckBoxMenuItem("始终置顶", alwaysOnTop);
        top.addActionListener(e -> {
            alwaysOnTop = top.isSelected();
            PREFS.putBoolean("alwaysOnTop", alwaysOnTop);
            frame.setAlwaysOnTop(alwaysOnTop);
            flashHint(alwaysOnTop ? "已置顶" : "取消置顶");
        });
        popup.add(top);

        JMenu font = new JMenu("字体大小");
        JMenuItem smaller = new JMenuItem("减小");
        smaller.addActionListener(e -> changeFontSize(-1));
        font.add(smaller);
        JMenuItem bigger = new JMenuItem("增大");
        bigger.addActionListener(e -> changeFontSize(1));
        font.add(bigger);
        popup.add(font);

        JMenu spacing = new JMenu("文字间距");
        // Values 0, 2, 4 and 7. A stored spacing that matches none of them, such as 3, leaves
        // every item unchecked until one is picked.
        ButtonGroup spacingGroup = new ButtonGroup();
        addSpacingItem(spacing, spacingGroup, "极紧", 0);
        addSpacingItem(spacing, spacingGroup, "紧凑", 2);
        addSpacingItem(spacing, spacingGroup, "标准", 4);
        addSpacingItem(spacing, spacingGroup, "宽松", 7);
        popup.add(spacing);

        JMenu opacityMenu = new JMenu("透明度");
        ButtonGroup opacityGroup = new ButtonGroup();
        addOpacityItem(opacityMenu, opacityGroup, "100%", 1.0f);
        addOpacityItem(opacityMenu, opacityGroup, "92%", 0.92f);
        addOpacityItem(opacityMenu, opacityGroup, "80%", 0.80f);
        addOpacityItem(opacityMenu, opacityGroup, "70%", 0.70f);
        addOpacityItem(opacityMenu, opacityGroup, "60%", 0.60f);
        popup.add(opacityMenu);

        popup.addSeparator();

        JMenuItem clear = new JMenuItem("清空小窗");
        // Empties history under its lock and resets follow mode. The rebuild then shows the
        // placeholder. skippedLongOutputs keeps its count.
        clear.addActionListener(e -> {
            synchronized (history) {
                history.clear();
            }
            autoScroll = true;
            pendingWhileReading = 0;
            rebuildMessages();
            updateNewMessageButton();
            flashHint("已清空");
        });
        popup.add(clear);

        JMenuItem open = new JMenuItem("打开完整网页");
        open.addActionListener(e -> openBrowser());
        popup.add(open);

        popup.addSeparator();
        JMenuItem close = new JMenuItem("关闭小窗");
        close.addActionListener(e -> {
            saveBoundsNow();
            System.exit(0);
        });
        popup.add(close);
        return popup;
    }

    /**
     * An item starts selected only when its value equals the current spacing. Choosing one updates
     * the scroll step and rebuilds every card, because both the card heights and the HTML
     * line-height depend on spacing.
     */
    private void addSpacingItem(JMenu parent, ButtonGroup group, String text, int value) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(text, lineSpacing == value);
        item.addActionListener(e -> {
            lineSpacing = value;
            PREFS.putInt("lineSpacing", lineSpacing);
            scrollPane.getVerticalScrollBar().setUnitIncrement(Math.max(14, fontSize + lineSpacing + 6));
            rebuildMessages();
            flashHint("文字间距：" + text);
        });
        group.add(item);
        parent.add(item);
    }

    /**
     * Stored floats are compared with a 0.01 tolerance rather than exact equality, so an opacity
     * read back from Preferences still ticks its matching item.
     */
    private void addOpacityItem(JMenu parent, ButtonGroup group, String text, float value) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(text, Math.abs(opacity - value) < 0.01f);
        item.addActionListener(e -> {
            opacity = value;
            PREFS.putFloat("opacity", opacity);
            applyOpacity();
            flashHint("透明度 " + text);
        });
        group.add(item);
        parent.add(item);
    }

    /**
     * Clamped to 10–18. Pressing "bigger" at 18 keeps 18 but still rebuilds and flashes "字体 18px".
     */
    private void changeFontSize(int delta) {
        fontSize = clamp(fontSize + delta, 10, 18);
        PREFS.putInt("fontSize", fontSize);
        scrollPane.getVerticalScrollBar().setUnitIncrement(Math.max(14, fontSize + lineSpacing + 6));
        rebuildMessages();
        flashHint("字体 " + fontSize + "px");
    }

    /**
     * Does nothing before the frame exists. It is called once in createAndShow and again from the
     * opacity menu.
     */
    private void applyOpacity() {
        if (frame == null) return;
        try {
            frame.setOpacity(opacity);
        } catch (Throwable ignored) {
            // 某些平台/WM 不支持窗口透明度，忽略即可。
        }
    }

    /**
     * Endless loop on the reader thread, with a fresh connection on every pass. A non-200 reply or
     * any throwable sets the status to reconnecting and waits 1.2 s before the next attempt. A
     * stream that ends normally returns from readSse and reconnects at once, without the pause.
     */
    private void runSseLoop() {
        while (true) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(eventsUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // A 2.5 s connect timeout. Read timeout 0 means no read timeout, so a quiet stream
                // stays open indefinitely.
                conn.setConnectTimeout(2500);
                conn.setReadTimeout(0);
                conn.setRequestProperty("Accept", "text/event-stream");
                conn.setRequestProperty("Cache-Control", "no-cache");
                int code = conn.getResponseCode();
                if (code != 200) throw new IllegalStateException("HTTP " + code);
                // The assignment runs inside the lambda on the event thread, the same thread on
                // which hintTimer later reads connectionStatus.
                EventQueue.invokeLater(() -> setStatus(connectionStatus = "已连接"));
                readSse(conn);
            } catch (Throwable ignored) {
                EventQueue.invokeLater(() -> setStatus(connectionStatus = "重连中"));
                sleep(1200L);
            } finally {
                // Disconnect runs after success and failure alike, before the next attempt opens a
                // new connection.
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * Minimal server-sent-events reader. Lines starting with "data:" are joined with '\n', and a
     * blank line dispatches the block. Comment lines (":") and other fields such as "event:" are
     * skipped. A block still open when the stream ends is never dispatched.
     */
    private void readSse(HttpURLConnection conn) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder data = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    // Consecutive blank lines with no data in between dispatch nothing.
                    if (data.length() > 0) {
                        String payload = data.toString();
                        data.setLength(0);
                        handleSseData(payload);
                    }
                    continue;
                }
                if (line.startsWith(":")) continue;
                if (!line.startsWith("data:")) continue;
                if (data.length() > 0) data.append('\n');
                // substring(5) drops "data:", and trim removes the optional leading space as well
                // as trailing whitespace. "data: {\"a\":1}" yields {"a":1}.
                data.append(line.substring(5).trim());
            }
        }
    }

    /**
     * Runs on the reader thread. Events whose "plain" is missing or blank are dropped. A missing
     * "type" becomes "system" and a missing "time" becomes the local clock time. Classification
     * happens here, and only the finished Message is posted to the event thread.
     */
    private void handleSseData(String payload) {
        Map<String, String> json = parseJsonObject(payload);
        String plain = json.getOrDefault("plain", "").trim();
        if (plain.isEmpty()) return;

        String type = json.getOrDefault("type", "system");
        String time = json.getOrDefault("time", LocalTime.now().format(TIME));
        // nextLocalId++ is evaluated as an argument before parseLong runs, so the local counter
        // advances for every event, even one whose own id parses.
        long id = parseLong(json.get("id"), nextLocalId++);
        Message message = new Message(id, plain, type, time, classify(type, plain));
        EventQueue.invokeLater(() -> addMessage(message));
    }

    /**
     * Long output never enters history; only the throttled hint does.
     */
    private void addMessage(Message message) {
        if (isLongOutput(message)) {
            showLongOutputHint();
            return;
        }
        addVisibleMessage(message);
    }

    /**
     * Whether to keep following is decided before the rebuild adds a card and changes the scroll
     * range. Following continues when autoScroll is set or the view already sits at the bottom.
     * Otherwise the pending count rises, so the button can show how many messages arrived.
     */
    private void addVisibleMessage(Message message) {
        boolean shouldStickToBottom = autoScroll || isAtBottom();
        synchronized (history) {
            history.addLast(message);
            while (history.size() > MAX_HISTORY) history.removeFirst();
        }
        if (!shouldStickToBottom) pendingWhileReading++;
        rebuildMessages();
        if (shouldStickToBottom) {
            autoScroll = true;
            pendingWhileReading = 0;
            scrollToBottomLater();
        }
        updateNewMessageButton();
    }

    /**
     * The header flash happens for every hidden message and shows the running total; the third
     * hidden message shows "已隐藏 3 条长输出". A card is inserted only when 12 s have passed since the
     * last one. With hidden outputs at 0 s, 5 s and 13 s, cards appear at 0 s and 13 s.
     */
    private void showLongOutputHint() {
        skippedLongOutputs++;
        flashHint(skippedLongOutputs == 1 ? "已隐藏长输出" : "已隐藏 " + skippedLongOutputs + " 条长输出");

        long now = System.currentTimeMillis();
        if (now - lastLongOutputHintAt < LONG_OUTPUT_HINT_INTERVAL_MS) return;
        lastLongOutputHintAt = now;

        addVisibleMessage(new Message(
                nextLocalId++,
                LONG_OUTPUT_HINT,
                "system",
                LocalTime.now().format(TIME),
                Kind.SYSTEM
        ));
    }

    /**
     * At the bottom when the visible range ends within a tolerance of the maximum. The tolerance
     * is max(18, font + spacing + 8), which is 22 px at font 12 and spacing 2. It returns true
     * before the scroll pane exists, so the first messages follow.
     */
    private boolean isAtBottom() {
        if (scrollPane == null) return true;
        JScrollBar bar = scrollPane.getVerticalScrollBar();
        int value = bar.getValue();
        int maximum = bar.getMaximum();
        return value + bar.getVisibleAmount() >= maximum - Math.max(18, fontSize + lineSpacing + 8);
    }

    /**
     * Recreates every card on each call. keepBottom is computed before removeAll, because removing
     * children can change the scroll metrics. History is copied under its lock, and the cards are
     * built from the copy outside it.
     */
    private void rebuildMessages() {
        if (messageList == null) return;
        boolean keepBottom = autoScroll || isAtBottom();
        messageList.removeAll();

        List<Message> snapshot;
        synchronized (history) {
            snapshot = new ArrayList<>(history);
        }

        if (snapshot.isEmpty()) {
            messageList.add(new EmptyPanel("等待短消息…"));
        } else {
            for (Message message : snapshot) {
                messageList.add(createMessageCard(message));
                // Gap after each card, at least 1 px even when spacing is 0.
                messageList.add(Box.createVerticalStrut(Math.max(1, lineSpacing)));
            }
        }

        messageList.revalidate();
        messageList.repaint();
        if (keepBottom) scrollToBottomLater();
    }

    /**
     * The card's height is pinned to the label's preferred height, and its maximum width is
     * unbounded. The vertical BoxLayout can therefore stretch cards sideways but never taller. The
     * minimum height is font + spacing + 12, which is 26 px at 12 and 2.
     */
    private JPanel createMessageCard(Message message) {
        Color accent = typeColor(message.kind);
        JPanel card = new MessageCard(accent);
        card.setOpaque(false);
        card.setLayout(new BorderLayout(0, 0));
        card.setBorder(new EmptyBorder(2, 6, 2, 6));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);

        String body = displayText(message);
        Font font = new Font("SansSerif", Font.PLAIN, fontSize);
        JLabel label = new JLabel(toHtml(body, accent, bodyHtmlWidth(), font));
        label.setFont(font);
        label.setForeground(TEXT);
        // The tooltip shows the time and the original, unwrapped text.
        label.setToolTipText(message.time + " · " + message.plain);
        card.add(label, BorderLayout.CENTER);

        Dimension preferred = card.getPreferredSize();
        // Content width plus 16 px. bodyHtmlWidth gives the content width.
        int width = Math.max(1, bodyHtmlWidth() + 16);
        int height = Math.max(fontSize + lineSpacing + 12, preferred.height);
        card.setPreferredSize(new Dimension(width, height));
        card.setMinimumSize(new Dimension(1, height));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        return card;
    }

    /**
     * Player and private lines are split into name and body, with a fallback name when none is
     * found. "<name> hi" as a player message shows "name：hi". System messages show the plain text
     * unchanged. Success, warning and error get their label and '：' as a prefix.
     */
    private String displayText(Message message) {
        PlayerLine player = (message.kind == Kind.PLAYER || message.kind == Kind.PRIVATE)
                ? parsePlayer(message.plain)
                : new PlayerLine("", message.plain);

        if (message.kind == Kind.PLAYER) {
            String name = player.name.isBlank() ? "玩家" : player.name;
            return name + "：" + player.body;
        }
        if (message.kind == Kind.PRIVATE) {
            String name = player.name.isBlank() ? "私聊" : player.name;
            return "私聊 " + name + "：" + player.body;
        }
        if (message.kind == Kind.SYSTEM) {
            return player.body;
        }
        return label(message.kind) + "：" + message.plain;
    }

    /**
     * Frame width minus 50 px, never below 120. At the 320 px default this gives 270.
     */
    private int bodyHtmlWidth() {
        return Math.max(120, (frame == null ? DEFAULT_WIDTH : frame.getWidth()) - 50);
    }

    /**
     * Wraps the text first with real font metrics, then escapes it; the '\n' breaks from wrapping
     * become <br>. The div's width matches the wrap width. Line height is max(font + 2, font +
     * spacing + 3), which gives 17 px at font 12 and spacing 2.
     */
    private String toHtml(String text, Color accent, int width, Font font) {
        String safe = wrapTextToWidth(text, font, width);
        safe = escapeHtmlWithBreaks(safe);
        int lineHeight = Math.max(fontSize + 2, fontSize + lineSpacing + 3);
        String mainColor = cssColor(TEXT);
        String accentColor = cssColor(accent);

        // The index is taken on the escaped, wrapped text, so entities such as "&lt;" and inserted
        // "<br>" count toward the 18. Only a '：' within that span gets the accent colour;
        // displayText() puts one there for player, private and labelled kinds.
        int idx = safe.indexOf('：');
        if (idx > 0 && idx <= 18) {
            safe = "<span style='color:" + accentColor + ";font-weight:700;'>" + safe.substring(0, idx + 1) + "</span>" + safe.substring(idx + 1);
        }

        return "<html><div style='width:" + width + "px;line-height:" + lineHeight + "px;color:" + mainColor + ";'>" + safe + "</div></html>";
    }

    /**
     * Checks run in a fixed order. A type containing "long" always hides the message. Player and
     * private messages use only their length and line limits, so chat that mentions a word from
     * the pattern still shows. Other kinds are hidden on a pattern match, above 180 characters or
     * from 4 lines; 180 characters show and 181 are hidden.
     */
    private boolean isLongOutput(Message message) {
        String text = message.plain == null ? "" : message.plain;
        if (text.isBlank()) return false;
        String type = message.type == null ? "" : message.type.toLowerCase(Locale.ROOT);
        int lines = countLines(text);

        if (type.contains("long")) return true;
        if (message.kind == Kind.PLAYER || message.kind == Kind.PRIVATE) {
            return text.length() > PLAYER_LONG_TEXT_THRESHOLD || lines >= 6;
        }
        if (STRUCTURED_OUTPUT_PATTERN.matcher(text).find()) return true;
        return text.length() > LONG_TEXT_THRESHOLD || lines >= LONG_LINE_THRESHOLD;
    }

    /**
     * Newlines plus one. "a\r\nb" counts 2, and a trailing newline adds a line, so "a\n" counts 2.
     */
    private static int countLines(String message) {
        if (message == null || message.isEmpty()) return 0;
        int count = 1;
        for (int i = 0; i < message.length(); i++) if (message.charAt(i) == '\n') count++;
        return count;
    }

    /**
     * The first matching rule wins, in the order private, player, success, warning, error. A
     * "player" event whose text contains "whisper" becomes PRIVATE. Text containing both "saved"
     * and "failed" becomes SUCCESS.
     */
    private static Kind classify(String type, String plain) {
        String lowerType = type == null ? "" : type.toLowerCase(Locale.ROOT);
        String lowerPlain = plain == null ? "" : plain.toLowerCase(Locale.ROOT);
        if (lowerType.contains("private") || lowerPlain.contains("whisper") || lowerPlain.contains("私聊")) return Kind.PRIVATE;
        if (lowerType.contains("player")) return Kind.PLAYER;
        if (lowerType.contains("success") || lowerPlain.contains("成功") || lowerPlain.contains("saved")) return Kind.SUCCESS;
        if (lowerType.contains("warn") || lowerPlain.contains("warning") || lowerPlain.contains("警告")) return Kind.WARNING;
        if (lowerType.contains("error") || lowerPlain.contains("exception") || lowerPlain.contains("failed") || lowerPlain.contains("错误")) return Kind.ERROR;
        return Kind.SYSTEM;
    }

    /**
     * Tries the "<name> body" form first. That form needs a non-empty name and some text after
     * '>'. Otherwise the text is split at the earliest ':' or '：' found within the first 36
     * characters, so "ab: c：d" gives name "ab" and body "c：d". With no split point the name is
     * empty and the whole trimmed text is the body.
     */
    private PlayerLine parsePlayer(String raw) {
        if (raw == null) return new PlayerLine("", "");
        String text = raw.trim();
        if (text.startsWith("<")) {
            int end = text.indexOf('>');
            if (end > 1 && end + 1 < text.length()) {
                return new PlayerLine(text.substring(1, end).trim(), text.substring(end + 1).trim());
            }
        }
        int en = text.indexOf(':');
        int zh = text.indexOf('：');
        int split = -1;
        if (en > 0 && en < 36) split = en;
        if (zh > 0 && zh < 36 && (split < 0 || zh < split)) split = zh;
        if (split > 0) return new PlayerLine(text.substring(0, split).trim(), text.substring(split + 1).trim());
        return new PlayerLine("", text);
    }

    /**
     * Switch expressions over an enum must cover every constant. A new Kind therefore fails to
     * compile until it has a case here and in label.
     */
    private Color typeColor(Kind kind) {
        return switch (kind) {
            case PLAYER -> PLAYER;
            case SYSTEM -> SYSTEM;
            case PRIVATE -> PRIVATE;
            case SUCCESS -> SUCCESS;
            case WARNING -> WARNING;
            case ERROR -> ERROR;
        };
    }

    private static String label(Kind kind) {
        return switch (kind) {
            case PLAYER -> "玩家";
            case SYSTEM -> "系统";
            case PRIVATE -> "私聊";
            case SUCCESS -> "成功";
            case WARNING -> "警告";
            case ERROR -> "错误";
        };
    }

    /**
     * The URL is passed as its own argument to the platform opener. With cmd's start command, the
     * empty string fills the window-title slot, so the URL is not taken as a title. "已打开网页" only
     * means the process started.
     */
    private void openBrowser() {
        try {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                new ProcessBuilder("cmd", "/c", "start", "", browserUrl).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", browserUrl).start();
            } else {
                new ProcessBuilder("xdg-open", browserUrl).start();
            }
            flashHint("已打开网页");
        } catch (Throwable ignored) {
            flashHint("网页打开失败");
        }
    }

    /**
     * Each call restarts the 1.7 s timer, so back-to-back hints keep the newest text showing for
     * the full time.
     */
    private void flashHint(String text) {
        setStatus(text);
        if (hintTimer != null) hintTimer.restart();
    }

    private void setStatus(String text) {
        if (status != null) status.setText(text);
    }

    /**
     * Size is clamped to 220–900 × 105–700. Integer.MIN_VALUE marks a position that was never
     * saved. A saved position is used only if enough of the window would still be on screen;
     * otherwise the window goes to the default corner.
     */
    private void restoreBounds() {
        int w = clamp(PREFS.getInt("width", DEFAULT_WIDTH), MIN_WIDTH, 900);
        int h = clamp(PREFS.getInt("height", DEFAULT_HEIGHT), MIN_HEIGHT, 700);
        int x = PREFS.getInt("x", Integer.MIN_VALUE);
        int y = PREFS.getInt("y", Integer.MIN_VALUE);
        frame.setSize(w, h);
        if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE && isReasonableWindowPosition(x, y, w, h)) {
            frame.setLocation(x, y);
        } else {
            placeInitialWindow();
        }
    }

    /**
     * Bottom-right corner of the default screen, at least 16 px from its top-left. On a 1920×1080
     * screen with a 320×190 window, x = 1920 - 320 - 26 = 1574 and y = 1080 - 190 - 72 = 818.
     */
    private void placeInitialWindow() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int x = Math.max(16, screen.width - frame.getWidth() - 26);
        int y = Math.max(16, screen.height - frame.getHeight() - 72);
        frame.setLocation(x, y);
    }

    /**
     * Requires more than 40 px of overlap with the screen on each axis. With w = 320 on a
     * 1920-wide screen, x must lie in -279 to 1879.
     */
    private boolean isReasonableWindowPosition(int x, int y, int w, int h) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        return x > -w + 40 && y > -h + 40 && x < screen.width - 40 && y < screen.height - 40;
    }

    private void scheduleSaveBounds() {
        if (saveBoundsTimer != null) saveBoundsTimer.restart();
    }

    /**
     * Writes all four bounds values at once. Any throwable is swallowed, so a failed write never
     * interrupts the window.
     */
    private void saveBoundsNow() {
        if (frame == null) return;
        try {
            PREFS.putInt("x", frame.getX());
            PREFS.putInt("y", frame.getY());
            PREFS.putInt("width", frame.getWidth());
            PREFS.putInt("height", frame.getHeight());
        } catch (Throwable ignored) {
            // 保存失败不影响小窗使用。
        }
    }

    /**
     * The new position is the frame's start position plus the pointer's movement in screen
     * coordinates. Component coordinates would shift as the window moves under the pointer, so
     * screen coordinates keep the drag steady. One adapter instance is shared by all three
     * components, so the drag state lives in the outer fields.
     */
    private void installDragHandlers(JPanel panel, JLabel title, JLabel statusLabel) {
        MouseAdapter drag = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only the left button starts a drag. Other buttons leave the state null, so
                // mouseDragged ignores them.
                if (e.getButton() != MouseEvent.BUTTON1) return;
                dragStartOnScreen = e.getLocationOnScreen();
                frameStart = frame.getLocation();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragStartOnScreen == null || frameStart == null) return;
                Point now = e.getLocationOnScreen();
                frame.setLocation(
                        frameStart.x + now.x - dragStartOnScreen.x,
                        frameStart.y + now.y - dragStartOnScreen.y
                );
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                dragStartOnScreen = null;
                frameStart = null;
                // The final position is saved through the debounce rather than on every drag step.
                scheduleSaveBounds();
            }
        };

        for (Component component : new Component[]{panel, title, statusLabel}) {
            component.addMouseListener(drag);
            component.addMouseMotionListener(drag);
        }
    }

    /**
     * The new size is the start size plus the pointer's movement, floored at the minimums. No
     * upper limit applies during the drag, but restoreBounds caps the size at 900×700 on the next
     * start.
     */
    private void installResizeHandlers(JLabel grip) {
        MouseAdapter resize = new MouseAdapter() {
            private Point start;
            private Dimension startSize;

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) return;
                start = e.getLocationOnScreen();
                startSize = frame.getSize();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (start == null || startSize == null) return;
                Point now = e.getLocationOnScreen();
                int w = Math.max(MIN_WIDTH, startSize.width + now.x - start.x);
                int h = Math.max(MIN_HEIGHT, startSize.height + now.y - start.y);
                frame.setSize(w, h);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                start = null;
                startSize = null;
                scheduleSaveBounds();
            }
        };
        grip.addMouseListener(resize);
        grip.addMouseMotionListener(resize);
    }

    /**
     * Values reported while the thumb is being dragged are ignored. A settled move upward that
     * leaves the bottom turns following off. Reaching the bottom turns it back on and clears the
     * pending count. lastValue is kept per listener so the direction can be compared.
     */
    private void installScrollAwareness() {
        scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            private int lastValue;

            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                if (e.getValueIsAdjusting()) return;
                Adjustable bar = e.getAdjustable();
                int value = bar.getValue();
                int max = bar.getMaximum();
                boolean atBottom = value + bar.getVisibleAmount() >= max - Math.max(18, fontSize + lineSpacing + 8);
                if (value < lastValue && !atBottom) autoScroll = false;
                else if (atBottom) {
                    autoScroll = true;
                    pendingWhileReading = 0;
                    updateNewMessageButton();
                }
                lastValue = value;
            }
        });
    }

    /**
     * Waits two turns of the event queue, so the layout queued by revalidate() in rebuildMessages
     * has run. Only then does getMaximum() include the new cards when the value is set.
     */
    private void scrollToBottomLater() {
        EventQueue.invokeLater(() -> EventQueue.invokeLater(() -> {
            if (scrollPane == null) return;
            JScrollBar bar = scrollPane.getVerticalScrollBar();
            bar.setValue(bar.getMaximum());
            autoScroll = true;
            pendingWhileReading = 0;
            updateNewMessageButton();
        }));
    }

    /**
     * The label shows a count once more than one message is pending, so 3 reads "↓ 3 条". The root
     * is revalidated because showing or hiding the button changes the width of the WEST region.
     */
    private void updateNewMessageButton() {
        if (newMessageButton == null) return;
        boolean visible = !autoScroll && pendingWhileReading > 0;
        newMessageButton.setText(pendingWhileReading > 1 ? "↓ " + pendingWhileReading + " 条" : "↓ 新消息");
        newMessageButton.setVisible(visible);
        root.revalidate();
        root.repaint();
    }

    /**
     * A 6 px bar with zero-size arrow buttons, so only the thumb and track draw. It also sets its
     * own unit increment of 18.
     */
    private static void installScrollBarStyle(JScrollBar bar) {
        bar.setOpaque(false);
        bar.setPreferredSize(new Dimension(6, 6));
        bar.setUnitIncrement(18);
        bar.setUI(new BasicScrollBarUI() {
            @Override
            protected void configureScrollBarColors() {
                thumbColor = new Color(98, 255, 160, 110);
                trackColor = new Color(15, 23, 42, 50);
            }

            @Override
            protected JButton createDecreaseButton(int orientation) {
                JButton b = new JButton();
                b.setPreferredSize(new Dimension(0, 0));
                b.setMinimumSize(new Dimension(0, 0));
                b.setMaximumSize(new Dimension(0, 0));
                return b;
            }

            @Override
            protected JButton createIncreaseButton(int orientation) {
                JButton b = new JButton();
                b.setPreferredSize(new Dimension(0, 0));
                b.setMinimumSize(new Dimension(0, 0));
                b.setMaximumSize(new Dimension(0, 0));
                return b;
            }
        });
    }

    /**
     * Lenient parser for one flat object. Keys must be quoted strings. Values are either quoted
     * strings or raw trimmed text up to the next ',' or '}', so "id": 42 yields "42" and null
     * yields "null". Input that is not an object gives an empty map, which handleSseData drops.
     * Malformed input stops the loop and keeps the pairs read so far. A repeated key keeps its
     * last value.
     */
    private static Map<String, String> parseJsonObject(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        if (json == null) return map;
        int i = 0;
        int n = json.length();
        i = skipWhitespace(json, i);
        if (i >= n || json.charAt(i) != '{') return map;
        i++;
        while (i < n) {
            i = skipWhitespace(json, i);
            if (i < n && json.charAt(i) == '}') break;
            ParseResult key = parseJsonString(json, i);
            if (key == null) break;
            i = skipWhitespace(json, key.next);
            if (i >= n || json.charAt(i) != ':') break;
            i = skipWhitespace(json, i + 1);
            String value;
            if (i < n && json.charAt(i) == '"') {
                ParseResult val = parseJsonString(json, i);
                if (val == null) break;
                value = val.value;
                i = val.next;
            } else {
                int start = i;
                while (i < n && ",}".indexOf(json.charAt(i)) < 0) i++;
                value = json.substring(start, i).trim();
            }
            map.put(key.value, value);
            i = skipWhitespace(json, i);
            if (i < n && json.charAt(i) == ',') i++;
        }
        return map;
    }

    private static ParseResult parseJsonString(String json, int start) {
        if (start >= json.length() || json.charAt(start) != '"') return null;
        StringBuilder out = new StringBuilder();
        int i = start + 1;
        while (i < json.length()) {
            char c = json.charAt(i++);
            if (c == '"') return new ParseResult(out.toString(), i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (i >= json.length()) return null;
            char e = json.charAt(i++);
            switch (e) {
                case '"' -> out.append('"');
                case '\\' -> out.append('\\');
                case '/' -> out.append('/');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (i + 4 <= json.length()) {
                        String hex = json.substring(i, i + 4);
                        try {
                            out.append((char) Integer.parseInt(hex, 16));
                        } catch (NumberFormatException ignored) {
                        }
                        i += 4;
                    }
                }
                default -> out.append(e);
            }
        }
        return null;
    }

    private static int skipWhitespace(String text, int index) {
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) index++;
        return index;
    }

    /**
     * Blank or non-numeric input returns the fallback; "  7 " gives 7.
     */
    private static long parseLong(String value, long fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Breaks each paragraph to the pixel width. Carriage returns are removed, and split with -1
     * keeps empty paragraphs, so blank lines survive. Before the frame exists there are no
     * metrics, and the text is returned unwrapped.
     */
    private String wrapTextToWidth(String text, Font font, int width) {
        if (text == null || text.isEmpty()) return "";
        FontMetrics metrics = frame == null ? null : frame.getFontMetrics(font);
        if (metrics == null || width <= 0) return text;

        StringBuilder out = new StringBuilder(text.length() + 16);
        String[] paragraphs = text.replace("\r", "").split("\n", -1);
        for (int pi = 0; pi < paragraphs.length; pi++) {
            if (pi > 0) out.append('\n');
            appendWrappedLine(out, paragraphs[pi], metrics, width);
        }
        return out.toString();
    }

    /**
     * Greedy wrap. It adds up character widths, remembers the position just after the last
     * whitespace or soft-break character, and cuts there once the width is exceeded, or before the
     * current character if there is no break. With 10 px characters and width 30, "abc def"
     * becomes "abc \ndef".
     */
    private static void appendWrappedLine(StringBuilder out, String line, FontMetrics metrics, int width) {
        if (line == null || line.isEmpty()) return;

        int segmentStart = 0;
        int lastBreak = -1;
        int currentWidth = 0;

        for (int index = 0; index < line.length(); index++) {
            // The index is moved onto the low surrogate below, so a hard cut is made here, where
            // the code point starts, and never splits a pair.
            int codePointStart = index;
            int codePoint = line.codePointAt(index);
            if (Character.charCount(codePoint) == 2) index++;

            // charWidth takes a single char, so a code point beyond the Basic Multilingual Plane
            // is measured as the width of '?'.
            char drawable = codePoint <= 0xFFFF ? (char) codePoint : '?';
            currentWidth += metrics.charWidth(drawable);

            if (Character.isWhitespace(codePoint) || isSoftBreakChar(codePoint)) {
                // The break position is set after the current character, so the space or
                // punctuation stays at the end of the cut line; "a/b" cuts as "a/" then "b".
                lastBreak = index + 1;
            }

            // The codePointStart > segmentStart guard means every segment keeps at least one
            // character. A single glyph wider than the width therefore cannot loop forever.
            if (currentWidth > width && codePointStart > segmentStart) {
                // Falls back to a hard cut before the current character when no break was seen in
                // this segment.
                int cutEnd = lastBreak > segmentStart ? lastBreak : codePointStart;
                out.append(line, segmentStart, cutEnd).append('\n');
                segmentStart = cutEnd;
                while (segmentStart < line.length() && Character.isWhitespace(line.charAt(segmentStart))) segmentStart++;
                // Setting the index one before segmentStart lets the loop's increment resume
                // there, measuring the new segment from zero.
                index = segmentStart - 1;
                currentWidth = 0;
                lastBreak = -1;
            }
        }

        // The last segment is appended with no trailing newline.
        if (segmentStart < line.length()) out.append(line.substring(segmentStart));
    }

    /**
     * ASCII separators plus full-width comma, period, semicolon, colon and the enumeration comma.
     * A line may be cut just after any of them.
     */
    private static boolean isSoftBreakChar(int codePoint) {
        return codePoint == '/' || codePoint == '\\' || codePoint == '.' || codePoint == ',' || codePoint == ';'
                || codePoint == ':' || codePoint == '-' || codePoint == '_' || codePoint == ')' || codePoint == ']'
                || codePoint == '}' || codePoint == '，' || codePoint == '。' || codePoint == '；' || codePoint == '：'
                || codePoint == '、';
    }

    /**
     * Turns markup characters into entities, so message text shows literally instead of being read
     * as HTML. Each '\n' becomes <br>, and '\r' is dropped.
     */
    private static String escapeHtmlWithBreaks(String text) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                case '\n' -> out.append("<br>");
                case '\r' -> {
                }
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The same escaping, but '\n' and '\r' each become a space, so the result stays on one line.
     */
    private static String escapeHtml(String text) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                case '\n', '\r' -> out.append(' ');
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Alpha is dropped; TEXT gives "#e5e7eb".
     */
    private static String cssColor(Color c) {
        return String.format(Locale.ROOT, "#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * clamp(30, 10, 18) is 18 and clamp(4, 10, 18) is 10.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static float clampFloat(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Restores the interrupt flag it catches. runSseLoop keeps looping either way.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Chooses a card's colour, its label and which long-output rule applies.
     */
    private enum Kind {
        PLAYER, SYSTEM, PRIVATE, SUCCESS, WARNING, ERROR
    }

    /**
     * type holds the raw event type, and kind is derived from it and the text by classify.
     */
    private record Message(long id, String plain, String type, String time, Kind kind) {
    }

    /**
     * name may be empty, and displayText then substitutes a default label.
     */
    private record PlayerLine(String name, String body) {
    }

    /**
     * next is the index just after the closing quote.
     */
    private record ParseResult(String value, int next) {
    }

    /**
     * Paints a translucent rounded body and a border, then lets the superclass paint. Drawing to
     * width - 1 and height - 1 keeps the one-pixel stroke inside the clip on the right and bottom
     * edges.
     */
    private final class RoundedPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(BG);
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
                g2.setColor(BORDER);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
            } finally {
                g2.dispose();
            }
            super.paintComponent(g);
        }
    }

    /**
     * The gradient runs from HEADER_TOP at the top to HEADER_BOTTOM at the bottom edge. Filling 8
     * px past the height pushes the lower rounded corners outside the clip, so only the top
     * corners look rounded.
     */
    private final class HeaderPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setPaint(new GradientPaint(0, 0, HEADER_TOP, 0, Math.max(1, getHeight()), HEADER_BOTTOM));
                g2.fillRoundRect(0, 0, getWidth(), getHeight() + 8, 10, 10);
            } finally {
                g2.dispose();
            }
            super.paintComponent(g);
        }
    }

    /**
     * Translucent rounded card with a border, plus a 3 px stripe at the left edge in the card's
     * Kind colour.
     */
    private final class MessageCard extends JPanel {
        private final Color accent;

        private MessageCard(Color accent) {
            this.accent = accent;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(CARD_BG);
                g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
                g2.setColor(CARD_BORDER);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
                // The accent's RGB with alpha 125, so the stripe stays softer than the bold name
                // text.
                g2.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 125));
                g2.fillRoundRect(0, 1, 3, Math.max(1, getHeight() - 2), 3, 3);
            } finally {
                g2.dispose();
            }
            super.paintComponent(g);
        }
    }

    /**
     * Placeholder shown when history is empty. The fixed 56 px height and unbounded width let
     * BoxLayout stretch it sideways only.
     */
    private final class EmptyPanel extends JPanel {
        private final String text;

        private EmptyPanel(String text) {
            this.text = text;
            setOpaque(false);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setPreferredSize(new Dimension(1, 56));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 56));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setColor(MUTED);
                g2.setFont(new Font("SansSerif", Font.PLAIN, 11));
                int w = g2.getFontMetrics().stringWidth(text);
                // The text is centred horizontally, but never starts less than 8 px from the left.
                // The baseline sits at max(22, height / 2), which is 28 px at the fixed 56 px
                // height.
                g2.drawString(text, Math.max(8, (getWidth() - w) / 2), Math.max(22, getHeight() / 2));
            } finally {
                g2.dispose();
            }
        }
    }
}
