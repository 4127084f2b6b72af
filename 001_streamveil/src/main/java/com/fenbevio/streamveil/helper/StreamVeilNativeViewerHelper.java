/*
 * Shows a small floating Swing window that follows a server-sent event stream over HTTP and lists
 * short messages as coloured cards, while long or log-like output is only counted and reported in
 * the header. A daemon thread runs runSseLoop and readSse, parses each event's flat JSON with
 * parseJsonObject, and drops repeated positive ids in handleSseData. Long messages go to an atomic
 * counter and short ones to a concurrent queue; atomic flags make sure only one hand-off at a time
 * is posted to the event dispatch thread. On that thread the messages are drained in batches into
 * a capped history and the card panel. Display settings and window bounds are kept in user
 * Preferences, and scroll tracking decides whether new cards follow the bottom or raise a "new
 * messages" button.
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
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Native floating StreamVeil viewer.
 *
 * Keeps reconnecting to the StreamVeil event stream and shows short messages; long
 * output is hidden here and can be viewed in the full browser page.
 */
public final class StreamVeilNativeViewerHelper {
    /**
     * Upper bound on messages kept in history and rendered as cards; appending the 21st drops the
     * oldest from both.
     */
    private static final int MAX_HISTORY = 20;
    private static final int DEFAULT_WIDTH = 320;
    private static final int DEFAULT_HEIGHT = 190;
    private static final int MIN_WIDTH = 220;
    private static final int MIN_HEIGHT = 105;
    /**
     * Non-player messages count as long above 180 characters or at 4 or more lines, while player
     * and private chat gets a larger allowance of 420 characters or 6 lines.
     */
    private static final int LONG_TEXT_THRESHOLD = 180;
    private static final int PLAYER_LONG_TEXT_THRESHOLD = 420;
    private static final int LONG_LINE_THRESHOLD = 4;
    /**
     * Caps one drain pass on the event thread, so a burst of 100 queued messages is appended in
     * passes of 40, 40 and 20, with repaint and input handled between them.
     */
    private static final int MAX_DRAIN_PER_TICK = 40;
    /**
     * Minimum gap between two hint cards in the list; the status text still flashes for every
     * hidden output.
     */
    private static final long LONG_OUTPUT_HINT_INTERVAL_MS = 12_000L;
    private static final String LONG_OUTPUT_HINT = "长输出已隐藏；按快捷键或点右上角 ⋮ 打开完整网页查看";

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);
    /**
     * One node per package stores fontSize, lineSpacing, opacity, alwaysOnTop and the x, y, width
     * and height of the window.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(StreamVeilNativeViewerHelper.class);

    private static final Color BG = new Color(9, 13, 20, 238);
    private static final Color HEADER_TOP = new Color(17, 24, 39, 236);
    private static final Color HEADER_BOTTOM = new Color(15, 23, 42, 196);
    private static final Color BORDER = new Color(98, 255, 160, 72);
    private static final Color CARD_BG = new Color(15, 23, 42, 128);
    private static final Color CARD_BORDER = new Color(51, 65, 85, 90);
    private static final Color TEXT = new Color(229, 231, 235);
    private static final Color SOFT = new Color(203, 213, 225);
    private static final Color MUTED = new Color(139, 152, 170);
    private static final Color ACCENT = new Color(98, 255, 160);
    private static final Color PLAYER = new Color(56, 189, 248);
    private static final Color SYSTEM = new Color(148, 163, 184);
    private static final Color PRIVATE = new Color(216, 180, 254);
    private static final Color SUCCESS = new Color(74, 222, 128);
    private static final Color WARNING = new Color(251, 191, 36);
    private static final Color ERROR = new Color(248, 113, 113);

    /**
     * Case-insensitive and MULTILINE so ^ matches at every line start. It finds framework and
     * toolchain names, Java package and stack-frame prefixes, bracketed HH:MM:SS stamps, any
     * opening brace, bullet lines, rules of === or ---, and command-output labels. One match
     * anywhere marks a non-player message as long.
     */
    private static final Pattern STRUCTURED_OUTPUT_PATTERN = Pattern.compile(
            "(?i)(kubejs|rhino|architectury|fabric|neoforge|forge|mixin|exception|stacktrace|traceback|caused by:|" +
                    "java\\.lang\\.|org\\.[a-z0-9_.$]+|com\\.[a-z0-9_.$]+|net\\.[a-z0-9_.$]+|" +
                    "\\bat\\s+[a-z0-9_.$]+\\(|\\[[0-9]{2}:[0-9]{2}:[0-9]{2}\\]|\\{|^\\s*[-*>]\\s+|" +
                    "={3,}|^-{3,}|command output|指令输出)",
            Pattern.MULTILINE
    );

    private final String eventsUrl;
    private final String browserUrl;
    /**
     * Every access synchronizes on the deque itself, and rebuildMessages copies it under that lock
     * before building cards.
     */
    private final ArrayDeque<Message> history = new ArrayDeque<>();
    /**
     * Filled by the reader thread in handleSseData and emptied only by drainPendingMessages on the
     * event thread.
     */
    private final Queue<Message> pendingMessages = new ConcurrentLinkedQueue<>();
    /**
     * True while a drainPendingMessages call is queued, so a burst of events posts one drain
     * rather than one per message.
     */
    private final AtomicBoolean drainScheduled = new AtomicBoolean(false);
    /**
     * Long messages hidden since the last flush; the reader thread increments it and
     * flushLongOutputHint takes and zeroes it in one step.
     */
    private final AtomicInteger pendingLongOutputs = new AtomicInteger();
    /**
     * Same coalescing as drainScheduled, for flushLongOutputHint.
     */
    private final AtomicBoolean longHintScheduled = new AtomicBoolean(false);

    private JFrame frame;
    private JPanel root;
    private JPanel header;
    private JPanel messageList;
    private JScrollPane scrollPane;
    private JLabel status;
    private JButton newMessageButton;
    private JPopupMenu menu;
    private Timer hintTimer;
    private Timer resizeRenderTimer;
    private Timer saveBoundsTimer;

    /**
     * Stored values are clamped on load, so a stored font size of 30 comes back as 18 and a
     * spacing of -1 as 0.
     */
    private int fontSize = clamp(PREFS.getInt("fontSize", 12), 10, 18);
    private int lineSpacing = clamp(PREFS.getInt("lineSpacing", 2), 0, 8);
    private float opacity = clampFloat(PREFS.getFloat("opacity", 0.92f), 0.55f, 1.0f);
    private boolean alwaysOnTop = PREFS.getBoolean("alwaysOnTop", true);
    /**
     * True while the list follows the newest card; the scroll listener clears it when the user
     * scrolls up away from the bottom.
     */
    private boolean autoScroll = true;
    /**
     * Messages appended while the user was reading older ones; it drives the label and visibility
     * of newMessageButton.
     */
    private int pendingWhileReading = 0;
    /**
     * Ids for messages with no positive server id and for hint cards count down from -1, so they
     * can never equal a server id.
     */
    private long nextLocalId = -1L;
    /**
     * Largest positive server id seen so far; an event whose positive id is not above it is
     * dropped, so ids 5, 6, 6, 4 show only 5 and 6.
     */
    private long highestServerId = 0L;
    /**
     * Running total of hidden long outputs shown in the status flash; clearing the window does not
     * reset it.
     */
    private int skippedLongOutputs = 0;
    /**
     * Starts at 0, so the first hidden output always adds a hint card.
     */
    private long lastLongOutputHintAt = 0L;
    /**
     * The stream's own state, set on the event thread; a hint shows it again when it expires.
     */
    private String connectionStatus = "连接中";

    /**
     * Screen point of the left-button press and the frame location at that moment; both are null
     * when no header drag is active.
     */
    private Point dragStartOnScreen;
    private Point frameStart;

    /**
     * Optional args give the events URL and then the browser URL, with loopback defaults. The
     * window is built on the event thread before the reader thread starts, so events always find
     * the frame and labels in place. The thread is a daemon, so it does not keep the JVM alive.
     */
    public static void main(String[] args) {
        String eventsUrl = args.length > 0 ? args[0] : "http://127.0.0.1:18765/events?page=native";
        String browserUrl = args.length > 1 ? args[1] : "http://127.0.0.1:18765/";
        StreamVeilNativeViewerHelper helper = new StreamVeilNativeViewerHelper(eventsUrl, browserUrl);
        EventQueue.invokeLater(() -> {
            helper.createAndShow();
            Thread thread = new Thread(helper::runSseLoop, "StreamVeil-NativeHelper-SSE");
            thread.setDaemon(true);
            thread.start();
        });
    }

    private StreamVeilNativeViewerHelper(String eventsUrl, String browserUrl) {
        this.eventsUrl = eventsUrl;
        this.browserUrl = browserUrl;
    }

    private void createAndShow() {
        frame = new JFrame("StreamVeil Native Viewer");
        frame.setUndecorated(true);
        // Together with the non-focusable window state, showing or clicking the viewer leaves
        // keyboard focus in whatever window the user is working in.
        frame.setAutoRequestFocus(false);
        frame.setFocusableWindowState(false);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setAlwaysOnTop(alwaysOnTop);
        frame.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
        // Bounds and opacity are applied before the frame is shown; applyOpacity needs frame to be
        // assigned first.
        restoreBounds();
        applyOpacity();

        // Transparent Swing panels on top of this one let its rounded, translucent background show
        // through.
        root = new RoundedPanel();
        root.setOpaque(false);
        root.setLayout(new BorderLayout(0, 0));
        root.setBorder(BorderFactory.createEmptyBorder(5, 6, 6, 6));
        frame.setContentPane(root);

        header = new HeaderPanel();
        header.setOpaque(false);
        header.setLayout(new BorderLayout(4, 0));
        header.setBorder(BorderFactory.createEmptyBorder(2, 7, 3, 2));
        header.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        header.setToolTipText("拖动移动；右下角缩放；右上角 ⋮ 调整显示");

        JLabel title = new JLabel("StreamVeil", SwingConstants.LEFT);
        title.setForeground(ACCENT);
        title.setFont(new Font("SansSerif", Font.BOLD, 12));

        status = new JLabel("连接中", SwingConstants.RIGHT);
        status.setForeground(MUTED);
        status.setFont(new Font("SansSerif", Font.PLAIN, 10));

        JButton settingsButton = iconButton("⋮", "显示设置");
        // menu is assigned further down in this method; the lambda reads the field only when
        // clicked, by which time it is set.
        settingsButton.addActionListener(event -> menu.show(settingsButton, 0, settingsButton.getHeight()));

        JButton closeButton = iconButton("×", "关闭小窗");
        // Bounds are written at once because the 600 ms save timer would never fire after
        // System.exit.
        closeButton.addActionListener(event -> {
            saveBoundsNow();
            System.exit(0);
        });

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        controls.setOpaque(false);
        controls.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        controls.add(settingsButton);
        controls.add(closeButton);

        JPanel rightHeader = new JPanel(new BorderLayout(8, 0));
        rightHeader.setOpaque(false);
        rightHeader.add(status, BorderLayout.CENTER);
        rightHeader.add(controls, BorderLayout.EAST);

        header.add(title, BorderLayout.WEST);
        header.add(rightHeader, BorderLayout.CENTER);
        root.add(header, BorderLayout.NORTH);

        messageList = new JPanel();
        messageList.setOpaque(false);
        messageList.setLayout(new BoxLayout(messageList, BoxLayout.Y_AXIS));
        messageList.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        scrollPane = new JScrollPane(messageList);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // The scroll step grows with the text: font 12 with spacing 2 gives max(14, 20) = 20
        // pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement(Math.max(14, fontSize + lineSpacing + 6));
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        installScrollBarStyle(scrollPane.getVerticalScrollBar());
        installScrollAwareness();
        root.add(scrollPane, BorderLayout.CENTER);

        // Stays hidden until messages arrive while the user has scrolled away; clicking it turns
        // following back on and jumps to the bottom.
        newMessageButton = smallButton("↓ 新消息");
        newMessageButton.setVisible(false);
        newMessageButton.addActionListener(event -> {
            autoScroll = true;
            pendingWhileReading = 0;
            updateNewMessageButton();
            scrollToBottomLater();
        });
        root.add(newMessageButton, BorderLayout.WEST);

        JLabel grip = new JLabel("◢", SwingConstants.RIGHT);
        grip.setForeground(new Color(148, 163, 184, 145));
        grip.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        grip.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 1));
        root.add(grip, BorderLayout.SOUTH);

        menu = buildMenu();
        installDragHandlers(header, title, status);
        installResizeHandlers(grip);

        // Single-shot timer that puts connectionStatus back in the status label 1.7 s after a
        // flashHint; restart gives each new hint the full time.
        hintTimer = new Timer(1700, event -> setStatus(connectionStatus));
        hintTimer.setRepeats(false);

        // Card widths and line wrapping are fixed from the frame width when a card is built, so a
        // rebuild is needed after resizing. Restarting on each resize event rebuilds only once,
        // 100 ms after the last one.
        resizeRenderTimer = new Timer(100, event -> rebuildMessages());
        resizeRenderTimer.setRepeats(false);

        // Debounces Preferences writes during drags and resizes; bounds are saved 600 ms after the
        // last move or size change.
        saveBoundsTimer = new Timer(600, event -> saveBoundsNow());
        saveBoundsTimer.setRepeats(false);

        frame.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                if (resizeRenderTimer != null) {
                    resizeRenderTimer.restart();
                }
                scheduleSaveBounds();
            }

            @Override
            public void componentMoved(ComponentEvent event) {
                scheduleSaveBounds();
            }
        });

        // Shows the empty placeholder (or the restored layout) before the frame becomes visible.
        rebuildMessages();
        frame.setVisible(true);
        frame.revalidate();
        frame.repaint();
    }

    /**
     * Transparent, non-focusable header button with a fixed 28x22 size, so glyph buttons line up
     * regardless of the character shown.
     */
    private JButton iconButton(String text, String tooltip) {
        JButton button = new JButton(text);
        button.setToolTipText(tooltip);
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
     * Bordered, non-focusable button with a dark background, used for the new-messages jump.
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
     * Every item applies its setting at once, writes it to PREFS and flashes a confirmation in the
     * status label.
     */
    private JPopupMenu buildMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.setBorder(BorderFactory.createLineBorder(new Color(51, 65, 85), 1));

        JCheckBoxMenuItem top = new JCheckBoxMenuItem("始终置顶", alwaysOnTop);
        top.addActionListener(event -> {
            alwaysOnTop = top.isSelected();
            PREFS.putBoolean("alwaysOnTop", alwaysOnTop);
            frame.setAlwaysOnTop(alwaysOnTop);
            flashHint(alwaysOnTop ? "已置顶" : "取消置顶");
        });
        menu.add(top);

        JMenu font = new JMenu("字体大小");
        JMenuItem smaller = new JMenuItem("减小");
        smaller.addActionListener(event -> changeFontSize(-1));
        font.add(smaller);
        JMenuItem larger = new JMenuItem("增大");
        larger.addActionListener(event -> changeFontSize(1));
        font.add(larger);
        menu.add(font);

        JMenu spacing = new JMenu("文字间距");
        ButtonGroup spacingGroup = new ButtonGroup();
        // Only values 0, 2, 4 and 7 are offered; a stored spacing such as 3, which is inside the
        // loaded 0..8 range, leaves no item selected.
        addSpacingItem(spacing, spacingGroup, "极紧", 0);
        addSpacingItem(spacing, spacingGroup, "紧凑", 2);
        addSpacingItem(spacing, spacingGroup, "标准", 4);
        addSpacingItem(spacing, spacingGroup, "宽松", 7);
        menu.add(spacing);

        JMenu opacity = new JMenu("透明度");
        ButtonGroup opacityGroup = new ButtonGroup();
        // The current opacity is matched within 0.01, so a stored 0.92f selects the 92% item
        // despite float rounding.
        addOpacityItem(opacity, opacityGroup, "100%", 1.00f);
        addOpacityItem(opacity, opacityGroup, "92%", 0.92f);
        addOpacityItem(opacity, opacityGroup, "80%", 0.80f);
        addOpacityItem(opacity, opacityGroup, "70%", 0.70f);
        addOpacityItem(opacity, opacityGroup, "60%", 0.60f);
        menu.add(opacity);

        menu.addSeparator();

        JMenuItem clear = new JMenuItem("清空小窗");
        clear.addActionListener(event -> {
            // History is cleared under its lock, then rebuilding shows the placeholder; the
            // hidden-output total and hint timing are kept.
            synchronized (history) {
                history.clear();
            }
            autoScroll = true;
            pendingWhileReading = 0;
            rebuildMessages();
            updateNewMessageButton();
            flashHint("已清空");
        });
        menu.add(clear);

        JMenuItem browser = new JMenuItem("打开完整网页");
        browser.addActionListener(event -> openBrowser());
        menu.add(browser);

        menu.addSeparator();

        JMenuItem close = new JMenuItem("关闭小窗");
        close.addActionListener(event -> {
            saveBoundsNow();
            System.exit(0);
        });
        menu.add(close);

        return menu;
    }

    /**
     * Radio item for one spacing value. Choosing it saves the value, recomputes the scroll step
     * and rebuilds every card, because spacing is built into each card's height and HTML line
     * height.
     */
    private void addSpacingItem(JMenu parent, ButtonGroup group, String name, int value) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(name, lineSpacing == value);
        item.addActionListener(event -> {
            lineSpacing = value;
            PREFS.putInt("lineSpacing", lineSpacing);
            scrollPane.getVerticalScrollBar().setUnitIncrement(Math.max(14, fontSize + lineSpacing + 6));
            rebuildMessages();
            flashHint("文字间距：" + name);
        });
        group.add(item);
        parent.add(item);
    }

    /**
     * Radio item for one opacity level; choosing it saves the value and applies it to the window
     * directly, with no rebuild.
     */
    private void addOpacityItem(JMenu parent, ButtonGroup group, String name, float value) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(name, Math.abs(opacity - value) < 0.01f);
        item.addActionListener(event -> {
            opacity = value;
            PREFS.putFloat("opacity", opacity);
            applyOpacity();
            flashHint("透明度 " + name);
        });
        group.add(item);
        parent.add(item);
    }

    /**
     * Font size is kept in 10..18, so increasing at 18 stays at 18 but still saves, rebuilds and
     * flashes the hint.
     */
    private void changeFontSize(int delta) {
        fontSize = clamp(fontSize + delta, 10, 18);
        PREFS.putInt("fontSize", fontSize);
        scrollPane.getVerticalScrollBar().setUnitIncrement(Math.max(14, fontSize + lineSpacing + 6));
        rebuildMessages();
        flashHint("字体 " + fontSize + "px");
    }

    /**
     * Does nothing before the frame exists. Errors from setOpacity are swallowed so the window
     * still opens where translucency is unavailable.
     */
    private void applyOpacity() {
        if (frame == null) {
            return;
        }
        try {
            frame.setOpacity(opacity);
        } catch (Throwable ignored) {
            // Some platforms do not support translucent windows; keep the helper usable.
        }
    }

    /**
     * Runs forever on the reader thread. The read timeout of 0 blocks for as long as the server
     * sends nothing. A non-200 reply is thrown so it takes the same retry path as a network error,
     * and a failure sleeps 1.2 s before retrying. When the server ends the stream normally, the
     * loop reconnects at once.
     */
    private void runSseLoop() {
        //noinspection InfiniteLoopStatement
        while (true) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(eventsUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(2500);
                connection.setReadTimeout(0);
                connection.setRequestProperty("Accept", "text/event-stream");
                connection.setRequestProperty("Cache-Control", "no-cache");
                int code = connection.getResponseCode();
                if (code != 200) {
                    throw new IllegalStateException("HTTP " + code);
                }
                // connectionStatus is assigned inside the posted lambda, so the field is written
                // only on the event thread.
                EventQueue.invokeLater(() -> setStatus(connectionStatus = "已连接"));
                readSse(connection);
            } catch (Throwable ignored) {
                EventQueue.invokeLater(() -> setStatus(connectionStatus = "重连中"));
                sleep(1200L);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Minimal SSE reader. Each data: line is trimmed and joined to the previous ones with a
     * newline, and a blank line dispatches the gathered text as one event. Comment lines starting
     * with ':' and fields such as event: or id: are ignored. Text gathered when the stream ends
     * without a closing blank line is discarded.
     */
    private void readSse(HttpURLConnection connection) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder data = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    if (data.length() > 0) {
                        String payload = data.toString();
                        data.setLength(0);
                        handleSseData(payload);
                    }
                    continue;
                }
                if (line.startsWith(":")) {
                    continue;
                }
                if (line.startsWith("data:")) {
                    if (data.length() > 0) {
                        data.append('\n');
                    }
                    data.append(line.substring("data:".length()).trim());
                }
            }
        }
    }

    /**
     * Runs on the reader thread. An event with blank plain text is dropped before its id is
     * checked, so it does not raise highestServerId. A missing, zero or unparseable id gets the
     * next negative local id. Long messages are only counted for the hint, so they never enter
     * history.
     */
    private void handleSseData(String payload) {
        Map<String, String> values = parseJsonObject(payload);
        String plain = values.getOrDefault("plain", "").trim();
        if (plain.isEmpty()) {
            return;
        }
        long id = parseLong(values.get("id"), 0L);
        if (id > 0 && id <= highestServerId) {
            return;
        }
        if (id > 0) {
            highestServerId = id;
        } else {
            id = nextLocalId--;
        }
        String type = values.getOrDefault("type", "system");
        // A missing time falls back to the local clock, formatted as HH:mm:ss.
        String time = values.getOrDefault("time", LocalTime.now().format(TIME));
        Message message = new Message(id, plain, type, time, classify(type, plain));
        if (isLongOutput(message)) {
            pendingLongOutputs.incrementAndGet();
            scheduleLongOutputHint();
            return;
        }
        pendingMessages.add(message);
        scheduleMessageDrain();
    }

    /**
     * Event-thread path for a single message that applies the same long-output rule as
     * handleSseData, reporting one hidden output instead of adding a card.
     */
    private void addMessage(Message message) {
        if (isLongOutput(message)) {
            showLongOutputHint(1);
            return;
        }
        addVisibleMessage(message);
    }

    /**
     * Only the caller that flips the flag from false to true posts a drain; the others rely on
     * that queued drain picking up their messages.
     */
    private void scheduleMessageDrain() {
        if (drainScheduled.compareAndSet(false, true)) {
            EventQueue.invokeLater(this::drainPendingMessages);
        }
    }

    private void drainPendingMessages() {
        // The flag is cleared before polling, so a message queued during this pass schedules a new
        // drain instead of waiting unseen.
        drainScheduled.set(false);
        // The position is taken before appending, because new cards raise the scroll maximum and
        // would make the view look scrolled up.
        boolean wasBottom = autoScroll || isAtBottom();
        int drained = 0;
        Message message;
        while (drained < MAX_DRAIN_PER_TICK && (message = pendingMessages.poll()) != null) {
            appendVisibleMessageComponent(message);
            drained++;
        }
        // Example: the user has scrolled up and 3 messages drain, so pendingWhileReading rises by
        // 3 and the button reads "↓ 3 条"; at the bottom the count is reset and the view follows.
        if (drained > 0) {
            if (!wasBottom) {
                pendingWhileReading += drained;
            }
            revalidateMessages();
            if (wasBottom) {
                autoScroll = true;
                pendingWhileReading = 0;
                scrollToBottomLater();
            }
            updateNewMessageButton();
        }
        // More than 40 were queued, so the rest are handled in another pass later in the event
        // queue.
        if (!pendingMessages.isEmpty()) {
            scheduleMessageDrain();
        }
    }

    /**
     * Single-message version of drainPendingMessages, used for hint cards: it appends, counts the
     * message if the user is reading, and follows the bottom otherwise.
     */
    private void addVisibleMessage(Message message) {
        boolean wasBottom = autoScroll || isAtBottom();
        appendVisibleMessageComponent(message);
        if (!wasBottom) {
            pendingWhileReading++;
        }
        revalidateMessages();
        if (wasBottom) {
            autoScroll = true;
            pendingWhileReading = 0;
            scrollToBottomLater();
        }
        updateNewMessageButton();
    }

    /**
     * Keeps history and the panel in step: each message is one card followed by one strut, so
     * every message trimmed from history removes that pair. When history was empty, the panel
     * holds only the placeholder, which is cleared first. Example: with 20 held, adding one sets
     * removed to 1 and the first card and strut go.
     */
    private void appendVisibleMessageComponent(Message message) {
        if (messageList == null) {
            return;
        }
        int removed = 0;
        boolean empty;
        synchronized (history) {
            empty = history.isEmpty();
            history.addLast(message);
            while (history.size() > MAX_HISTORY) {
                history.removeFirst();
                removed++;
            }
        }
        if (empty) {
            messageList.removeAll();
        }
        messageList.add(createMessageCard(message));
        messageList.add(Box.createVerticalStrut(Math.max(1, lineSpacing)));
        for (int i = 0; i < removed; i++) {
            removeOldestRenderedMessage();
        }
    }

    /**
     * Removes index 0 twice, first the oldest card and then the strut that follows it.
     */
    private void removeOldestRenderedMessage() {
        if (messageList == null || messageList.getComponentCount() == 0) {
            return;
        }
        messageList.remove(0);
        if (messageList.getComponentCount() > 0) {
            messageList.remove(0);
        }
    }

    private void revalidateMessages() {
        if (messageList == null) {
            return;
        }
        messageList.revalidate();
        messageList.repaint();
    }

    /**
     * Coalesces hint flushes the same way scheduleMessageDrain coalesces drains.
     */
    private void scheduleLongOutputHint() {
        if (longHintScheduled.compareAndSet(false, true)) {
            EventQueue.invokeLater(this::flushLongOutputHint);
        }
    }

    private void flushLongOutputHint() {
        longHintScheduled.set(false);
        // Takes every long output counted so far in one atomic step; any counted after this are
        // picked up by the reschedule below.
        int count = pendingLongOutputs.getAndSet(0);
        if (count <= 0) {
            return;
        }
        showLongOutputHint(count);
        if (pendingLongOutputs.get() > 0) {
            scheduleLongOutputHint();
        }
    }

    /**
     * The status flash shows the running total, one time as a single notice and later as "已隐藏 N
     * 条长输出". A hint card is added only if 12 s have passed since the last one, so a flood of long
     * output adds one card rather than many.
     */
    private void showLongOutputHint(int count) {
        skippedLongOutputs += count;
        flashHint(skippedLongOutputs == 1 ? "已隐藏长输出" : "已隐藏 " + skippedLongOutputs + " 条长输出");
        long now = System.currentTimeMillis();
        if (now - lastLongOutputHintAt < LONG_OUTPUT_HINT_INTERVAL_MS) {
            return;
        }
        lastLongOutputHintAt = now;
        addVisibleMessage(new Message(nextLocalId--, LONG_OUTPUT_HINT, "system", LocalTime.now().format(TIME), Kind.SYSTEM));
    }

    /**
     * Treats the view as at the bottom within a slack of max(18, fontSize + lineSpacing + 8)
     * pixels; with font 12 and spacing 2, being 22 pixels short still counts.
     */
    private boolean isAtBottom() {
        if (scrollPane == null) {
            return true;
        }
        JScrollBar bar = scrollPane.getVerticalScrollBar();
        int value = bar.getValue();
        int maximum = bar.getMaximum();
        return value + bar.getVisibleAmount() >= maximum - Math.max(18, fontSize + lineSpacing + 8);
    }

    /**
     * Rebuilds every card from a history snapshot; it is needed after font, spacing or width
     * changes because each card bakes those values in. The bottom check comes before removeAll,
     * which would otherwise change the scroll range it reads.
     */
    private void rebuildMessages() {
        if (messageList == null) {
            return;
        }
        boolean wasBottom = autoScroll || isAtBottom();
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
                messageList.add(Box.createVerticalStrut(Math.max(1, lineSpacing)));
            }
        }
        messageList.revalidate();
        messageList.repaint();
        if (wasBottom) {
            scrollToBottomLater();
        }
    }

    /**
     * The card is as wide as the wrap width plus 16 and at least fontSize + lineSpacing + 12 tall.
     * Fixing the maximum height to that value stops BoxLayout from stretching cards to fill the
     * list. Example: a 320 px frame wraps at 270 and prefers a 286 px card.
     */
    private JPanel createMessageCard(Message message) {
        Color color = typeColor(message.kind);
        JPanel card = new MessageCard(color);
        card.setOpaque(false);
        card.setLayout(new BorderLayout(0, 0));
        card.setBorder(new EmptyBorder(2, 6, 2, 6));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);

        String display = displayText(message);
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, fontSize);
        JLabel text = new JLabel(toHtml(display, color, bodyHtmlWidth(), font));
        text.setFont(font);
        text.setForeground(TEXT);
        text.setToolTipText(message.time + " · " + message.plain);
        card.add(text, BorderLayout.CENTER);

        Dimension actual = card.getPreferredSize();
        int width = Math.max(1, bodyHtmlWidth() + 16);
        int height = Math.max(fontSize + lineSpacing + 12, actual.height);
        card.setPreferredSize(new Dimension(width, height));
        card.setMinimumSize(new Dimension(1, height));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        return card;
    }

    /**
     * Player and private lines are split into name and body, with the kind label used when the
     * name is blank. System lines show the text alone, and the other kinds are prefixed with their
     * label and a full-width colon.
     */
    private String displayText(Message message) {
        PlayerLine player = message.kind == Kind.PLAYER || message.kind == Kind.PRIVATE
                ? parsePlayer(message.plain)
                : new PlayerLine("", message.plain);
        if (message.kind == Kind.PLAYER) {
            return (player.name.isBlank() ? "玩家" : player.name) + "：" + player.body;
        }
        if (message.kind == Kind.PRIVATE) {
            return "私聊 " + (player.name.isBlank() ? "私聊" : player.name) + "：" + player.body;
        }
        if (message.kind == Kind.SYSTEM) {
            return player.body;
        }
        return label(message.kind) + "：" + message.plain;
    }

    /**
     * Frame width minus 50, never below 120; the default 320 gives 270 and the minimum 220 gives
     * 170.
     */
    private int bodyHtmlWidth() {
        return Math.max(120, (frame == null ? DEFAULT_WIDTH : frame.getWidth()) - 50);
    }

    /**
     * Text is wrapped by measured glyph width first and escaped afterwards. That way entities such
     * as &amp; are never measured, and the inserted newlines become <br>. Line height example:
     * font 12 and spacing 2 give 17px.
     */
    private String toHtml(String text, Color typeColor, int width, Font font) {
        String wrapped = wrapTextToWidth(text, font, width);
        String escaped = escapeHtmlWithBreaks(wrapped);
        // Since lineSpacing is never negative, the second term always wins, giving fontSize +
        // lineSpacing + 3.
        int lineHeight = Math.max(fontSize + 2, fontSize + lineSpacing + 3);
        String mainColor = cssColor(TEXT);
        String prefixColor = cssColor(typeColor);
        // The prefix is coloured only when a full-width colon falls within the first 18 characters
        // of the escaped text, so entities such as &amp; count toward that limit.
        int colon = escaped.indexOf('：');
        if (colon > 0 && colon <= 18) {
            String prefix = escaped.substring(0, colon + 1);
            String rest = escaped.substring(colon + 1);
            escaped = "<span style='color:" + prefixColor + ";font-weight:700;'>" + prefix + "</span>" + rest;
        }
        return "<html><div style='width:" + width + "px;line-height:" + lineHeight + "px;color:" + mainColor + ";'>"
                + escaped + "</div></html>";
    }

    /**
     * Blank text is never long, and a type containing "long" always is. Example: a 3-line,
     * 100-character system message containing "{" passes both size limits but is still long
     * because the pattern matches the brace.
     */
    private boolean isLongOutput(Message message) {
        String text = message.plain == null ? "" : message.plain;
        if (text.isBlank()) {
            return false;
        }
        String type = message.type == null ? "" : message.type.toLowerCase(Locale.ROOT);
        int lines = countLines(text);
        if (type.contains("long")) {
            return true;
        }
        if (message.kind == Kind.PLAYER || message.kind == Kind.PRIVATE) {
            return text.length() > PLAYER_LONG_TEXT_THRESHOLD || lines >= 6;
        }
        if (text.length() > LONG_TEXT_THRESHOLD || lines >= LONG_LINE_THRESHOLD) {
            return true;
        }
        return STRUCTURED_OUTPUT_PATTERN.matcher(text).find();
    }

    /**
     * Counts newlines plus one, so "a\nb" gives 2, "a\n" also gives 2, and an empty string gives
     * 0.
     */
    private static int countLines(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    /**
     * The order of checks matters. Private wins over player, so a player type whose text contains
     * "whisper" is private. Success is tested before error, so an error type whose text contains
     * "saved" becomes SUCCESS.
     */
    private static Kind classify(String type, String text) {
        String lowerType = type == null ? "" : type.toLowerCase(Locale.ROOT);
        String lowerText = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (lowerType.contains("private") || lowerText.contains("whisper") || lowerText.contains("私聊")) {
            return Kind.PRIVATE;
        }
        if (lowerType.contains("player")) {
            return Kind.PLAYER;
        }
        if (lowerType.contains("success") || lowerText.contains("成功") || lowerText.contains("saved")) {
            return Kind.SUCCESS;
        }
        if (lowerType.contains("warn") || lowerText.contains("warning") || lowerText.contains("警告")) {
            return Kind.WARNING;
        }
        if (lowerType.contains("error") || lowerText.contains("exception") || lowerText.contains("failed") || lowerText.contains("错误")) {
            return Kind.ERROR;
        }
        return Kind.SYSTEM;
    }

    /**
     * Accepts "<name> body" when the name is non-empty and text follows '>'. Otherwise it splits
     * at the earlier of an ASCII or full-width colon found at index 1 to 35, so "abc: hi" gives
     * ("abc", "hi"). With neither, the whole trimmed text is the body and the name is empty.
     */
    private PlayerLine parsePlayer(String plain) {
        if (plain == null) {
            return new PlayerLine("", "");
        }
        String text = plain.trim();
        if (text.startsWith("<")) {
            int end = text.indexOf('>');
            if (end > 1 && end + 1 < text.length()) {
                return new PlayerLine(text.substring(1, end).trim(), text.substring(end + 1).trim());
            }
        }
        int colon = text.indexOf(':');
        int chineseColon = text.indexOf('：');
        int separatorIndex = -1;
        if (colon > 0 && colon < 36) {
            separatorIndex = colon;
        }
        if (chineseColon > 0 && chineseColon < 36 && (separatorIndex < 0 || chineseColon < separatorIndex)) {
            separatorIndex = chineseColon;
        }
        if (separatorIndex > 0) {
            return new PlayerLine(text.substring(0, separatorIndex).trim(), text.substring(separatorIndex + 1).trim());
        }
        return new PlayerLine("", text);
    }

    /**
     * Measuring needs the frame's FontMetrics, so before the frame exists the text is returned
     * unwrapped. Carriage returns are stripped, and the -1 split limit keeps empty lines,
     * including trailing ones.
     */
    private String wrapTextToWidth(String text, Font font, int width) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        FontMetrics fm = frame == null ? null : frame.getFontMetrics(font);
        if (fm == null || width <= 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        String[] lines = text.replace("\r", "").split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            appendWrappedLine(sb, lines[i], fm, width);
        }
        return sb.toString();
    }

    /**
     * Greedy wrap by measured width. It breaks after the last whitespace or soft-break character
     * on the current line, else before the character that overflowed. The charStart > start check
     * keeps at least one character per line, so a glyph wider than width cannot loop forever.
     * Characters outside the BMP are measured as '?', and whitespace at the start of each new line
     * is skipped.
     */
    private static void appendWrappedLine(StringBuilder out, String line, FontMetrics fm, int width) {
        if (line == null || line.isEmpty()) {
            return;
        }
        int start = 0;
        int currentWidth = 0;
        int lastBreak = -1;
        for (int i = 0; i < line.length(); i++) {
            // Where this code point starts: i moves onto the low surrogate of a pair, and a cut
            // there would split the pair.
            int charStart = i;
            int cp = line.codePointAt(i);
            if (Character.charCount(cp) == 2) {
                i++;
            }
            currentWidth += fm.charWidth(cp > 0xFFFF ? '?' : (char) cp);
            if (Character.isWhitespace(cp) || isSoftBreakChar(cp)) {
                // i already points past a surrogate pair here, so lastBreak is the index just
                // after the breaking character.
                lastBreak = i + 1;
            }
            if (currentWidth > width && charStart > start) {
                // Example with 10 px characters and width 30 on "ab cd": the space sets lastBreak
                // to 3, then 'c' reaches 40. "ab " is emitted with a newline and the rest starts
                // at 'c', so the line ends with the space and the next starts with "cd".
                int cut = lastBreak > start ? lastBreak : charStart;
                out.append(line, start, cut).append('\n');
                start = cut;
                while (start < line.length() && Character.isWhitespace(line.charAt(start))) {
                    start++;
                }
                // The loop's i++ then lands exactly on start, so measuring resumes at the first
                // character of the new line.
                i = start - 1;
                currentWidth = 0;
                lastBreak = -1;
            }
        }
        // Whatever fits in the final line is appended without a trailing newline.
        if (start < line.length()) {
            out.append(line.substring(start));
        }
    }

    /**
     * Wrap points after path separators, ASCII punctuation and closing brackets, and after
     * full-width comma, full stop, semicolon, colon and enumeration comma.
     */
    private static boolean isSoftBreakChar(int cp) {
        return cp == '/' || cp == '\\' || cp == '.' || cp == ',' || cp == ';' || cp == ':' || cp == '-' || cp == '_'
                || cp == ')' || cp == ']' || cp == '}' || cp == '，' || cp == '。' || cp == '；' || cp == '：' || cp == '、';
    }

    /**
     * Escapes the five HTML-significant characters, turns the newlines inserted by wrapping into
     * <br> and drops carriage returns.
     */
    private static String escapeHtmlWithBreaks(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                case '\n' -> sb.append("<br>");
                case '\r' -> {
                }
                default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Same escaping as escapeHtmlWithBreaks, except that newlines and carriage returns each become
     * a single space, so the result stays on one line.
     */
    private static String escapeHtml(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                case '\n', '\r' -> sb.append(' ');
                default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Exhaustive switch: adding a Kind constant will not compile until it has a case here and in
     * label.
     */
    private Color typeColor(Kind kind) {
        return switch (kind) {
            case PLAYER -> PLAYER;
            case PRIVATE -> PRIVATE;
            case SUCCESS -> SUCCESS;
            case WARNING -> WARNING;
            case ERROR -> ERROR;
            case SYSTEM -> SYSTEM;
        };
    }

    private static String label(Kind kind) {
        return switch (kind) {
            case PLAYER -> "玩家";
            case PRIVATE -> "私聊";
            case SUCCESS -> "成功";
            case WARNING -> "警告";
            case ERROR -> "错误";
            case SYSTEM -> "系统";
        };
    }

    /**
     * Drops the alpha channel; TEXT (229, 231, 235) becomes "#e5e7eb".
     */
    private static String cssColor(Color c) {
        return String.format(Locale.ROOT, "#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Picks a launcher from os.name. On Windows the empty argument fills start's title slot, so
     * the URL is not taken as the window title. The success hint only means the process started.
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
        } catch (Throwable t) {
            flashHint("网页打开失败");
        }
    }

    /**
     * Shows a transient status text that hintTimer later replaces with connectionStatus.
     */
    private void flashHint(String text) {
        setStatus(text);
        if (hintTimer != null) {
            hintTimer.restart();
        }
    }

    private void setStatus(String text) {
        if (status != null) {
            status.setText(text);
        }
    }

    /**
     * Size is clamped to 220..900 by 105..700. A saved position is used only if both coordinates
     * exist, with MIN_VALUE marking absence, and the position passes isReasonableWindowPosition;
     * otherwise the window is placed bottom-right.
     */
    private void restoreBounds() {
        int width = clamp(PREFS.getInt("width", DEFAULT_WIDTH), MIN_WIDTH, 900);
        int height = clamp(PREFS.getInt("height", DEFAULT_HEIGHT), MIN_HEIGHT, 700);
        int x = PREFS.getInt("x", Integer.MIN_VALUE);
        int y = PREFS.getInt("y", Integer.MIN_VALUE);
        frame.setSize(width, height);
        if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE && isReasonableWindowPosition(x, y, width, height)) {
            frame.setLocation(x, y);
        } else {
            placeInitialWindow();
        }
    }

    /**
     * Places the window 26 px from the right edge and 72 px from the bottom, but no closer than 16
     * px to the top-left. Example: on a 1920x1080 screen a 320x190 window goes to 1574, 818.
     */
    private void placeInitialWindow() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int x = Math.max(16, screen.width - frame.getWidth() - 26);
        int y = Math.max(16, screen.height - frame.getHeight() - 72);
        frame.setLocation(x, y);
    }

    /**
     * Requires at least 40 px of the window to lie within the default screen size on each axis, so
     * a 320-wide window needs x > -280. Only that one screen size is checked.
     */
    private boolean isReasonableWindowPosition(int x, int y, int width, int height) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        return x > -width + 40 && y > -height + 40 && x < screen.width - 40 && y < screen.height - 40;
    }

    private void scheduleSaveBounds() {
        if (saveBoundsTimer != null) {
            saveBoundsTimer.restart();
        }
    }

    /**
     * Writes the current bounds at once; failures are ignored.
     */
    private void saveBoundsNow() {
        if (frame == null) {
            return;
        }
        try {
            PREFS.putInt("x", frame.getX());
            PREFS.putInt("y", frame.getY());
            PREFS.putInt("width", frame.getWidth());
            PREFS.putInt("height", frame.getHeight());
        } catch (Throwable ignored) {
            // Failing to remember the bounds is not fatal; keep the viewer usable.
        }
    }

    /**
     * The same listener goes on the header and both labels, so a press on any of them starts a
     * move. Screen coordinates are used because the frame moves under the cursor, which would
     * shift component-relative points. Only the left button starts a drag.
     */
    private void installDragHandlers(JPanel header, JLabel title, JLabel status) {
        MouseAdapter listener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (event.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                dragStartOnScreen = event.getLocationOnScreen();
                frameStart = frame.getLocation();
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                if (dragStartOnScreen == null || frameStart == null) {
                    return;
                }
                Point now = event.getLocationOnScreen();
                frame.setLocation(frameStart.x + now.x - dragStartOnScreen.x,
                        frameStart.y + now.y - dragStartOnScreen.y);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                dragStartOnScreen = null;
                frameStart = null;
                scheduleSaveBounds();
            }
        };
        for (Component component : new Component[]{header, title, status}) {
            component.addMouseListener(listener);
            component.addMouseMotionListener(listener);
        }
    }

    /**
     * The size grows from where the grip was pressed and never goes below the minimum. There is no
     * upper limit while dragging; restoreBounds clamps the saved size on the next start.
     */
    private void installResizeHandlers(JLabel grip) {
        MouseAdapter listener = new MouseAdapter() {
            private Point start;
            private Dimension startSize;

            @Override
            public void mousePressed(MouseEvent event) {
                if (event.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                start = event.getLocationOnScreen();
                startSize = frame.getSize();
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                if (start == null || startSize == null) {
                    return;
                }
                Point now = event.getLocationOnScreen();
                int width = Math.max(MIN_WIDTH, startSize.width + now.x - start.x);
                int height = Math.max(MIN_HEIGHT, startSize.height + now.y - start.y);
                frame.setSize(width, height);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                start = null;
                startSize = null;
                scheduleSaveBounds();
            }
        };
        grip.addMouseListener(listener);
        grip.addMouseMotionListener(listener);
    }

    /**
     * Events are ignored while the thumb is being dragged. Moving up while away from the bottom
     * turns following off. Reaching the bottom by any means turns it back on and clears the unread
     * count. Moving down while still short of the bottom leaves the state unchanged.
     */
    private void installScrollAwareness() {
        scrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            // Previous settled scroll value, used to tell upward from downward movement.
            private int lastValue = 0;

            @Override
            public void adjustmentValueChanged(AdjustmentEvent event) {
                if (event.getValueIsAdjusting()) {
                    return;
                }
                Adjustable bar = event.getAdjustable();
                int value = bar.getValue();
                int maximum = bar.getMaximum();
                boolean atBottom = value + bar.getVisibleAmount() >= maximum - Math.max(18, fontSize + lineSpacing + 8);
                if (value < lastValue && !atBottom) {
                    autoScroll = false;
                } else if (atBottom) {
                    autoScroll = true;
                    pendingWhileReading = 0;
                    updateNewMessageButton();
                }
                lastValue = value;
            }
        });
    }

    private void scrollToBottomLater() {
        // The two hops back onto the event queue let the layout queued by revalidate run first, so
        // getMaximum already includes the new cards.
        EventQueue.invokeLater(() -> EventQueue.invokeLater(() -> {
            if (scrollPane == null) {
                return;
            }
            JScrollBar bar = scrollPane.getVerticalScrollBar();
            bar.setValue(bar.getMaximum());
            autoScroll = true;
            pendingWhileReading = 0;
            updateNewMessageButton();
        }));
    }

    /**
     * The button shows only while not following with unread messages; the text becomes "↓ N 条"
     * when more than one is waiting.
     */
    private void updateNewMessageButton() {
        if (newMessageButton == null) {
            return;
        }
        boolean visible = !autoScroll && pendingWhileReading > 0;
        newMessageButton.setText(pendingWhileReading > 1 ? "↓ " + pendingWhileReading + " 条" : "↓ 新消息");
        newMessageButton.setVisible(visible);
        root.revalidate();
        root.repaint();
    }

    /**
     * A 6 px bar with a translucent thumb and zero-size arrow buttons, so the bar is only a thin
     * track.
     */
    private static void installScrollBarStyle(JScrollBar bar) {
        bar.setOpaque(false);
        bar.setPreferredSize(new Dimension(6, 6));
        bar.setUnitIncrement(18);
        bar.setUI(new BasicScrollBarUI() {
            @Override
            protected void configureScrollBarColors() {
                this.thumbColor = new Color(98, 255, 160, 110);
                this.trackColor = new Color(15, 23, 42, 50);
            }

            @Override
            protected JButton createDecreaseButton(int orientation) {
                JButton button = new JButton();
                button.setPreferredSize(new Dimension(0, 0));
                button.setMinimumSize(new Dimension(0, 0));
                button.setMaximumSize(new Dimension(0, 0));
                return button;
            }

            @Override
            protected JButton createIncreaseButton(int orientation) {
                JButton button = new JButton();
                button.setPreferredSize(new Dimension(0, 0));
                button.setMinimumSize(new Dimension(0, 0));
                button.setMaximumSize(new Dimension(0, 0));
                return button;
            }
        });
    }

    /**
     * Flat, single-level parser. String values are unescaped, and any other value is kept as raw
     * trimmed text up to the next ',' or '}', so {"id":7} yields id "7". Malformed input stops
     * parsing and returns the pairs read so far; a repeated key keeps its last value.
     */
    private static Map<String, String> parseJsonObject(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        if (json == null) {
            return out;
        }
        int i = 0;
        int length = json.length();
        i = skipWhitespace(json, i);
        if (i >= length || json.charAt(i) != '{') {
            return out;
        }
        i++;
        while (i < length) {
            i = skipWhitespace(json, i);
            if (i < length && json.charAt(i) == '}') {
                break;
            }
            ParseResult key = parseJsonString(json, i);
            if (key == null) {
                break;
            }
            i = skipWhitespace(json, key.next);
            if (i >= length || json.charAt(i) != ':') {
                break;
            }
            i++;
            i = skipWhitespace(json, i);
            String value;
            if (i < length && json.charAt(i) == '"') {
                ParseResult str = parseJsonString(json, i);
                if (str == null) {
                    break;
                }
                value = str.value;
                i = str.next;
            } else {
                int start = i;
                while (i < length && ",}".indexOf(json.charAt(i)) < 0) {
                    i++;
                }
                value = json.substring(start, i).trim();
            }
            out.put(key.value, value);
            i = skipWhitespace(json, i);
            if (i < length && json.charAt(i) == ',') {
                i++;
            }
        }
        return out;
    }

    private static ParseResult parseJsonString(String json, int start) {
        if (start >= json.length() || json.charAt(start) != '"') {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = start + 1;
        while (i < json.length()) {
            char ch = json.charAt(i++);
            if (ch == '"') {
                return new ParseResult(sb.toString(), i);
            }
            if (ch == '\\') {
                if (i >= json.length()) {
                    break;
                }
                char escaped = json.charAt(i++);
                switch (escaped) {
                    case '"':
                        sb.append('"');
                        break;
                    case '\\':
                        sb.append('\\');
                        break;
                    case '/':
                        sb.append('/');
                        break;
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        if (i + 4 <= json.length()) {
                            String hex = json.substring(i, i + 4);
                            try {
                                sb.append((char) Integer.parseInt(hex, 16));
                            } catch (NumberFormatException ignored) {
                            }
                            i += 4;
                        }
                        break;
                    default:
                        sb.append(escaped);
                        break;
                }
            } else {
                sb.append(ch);
            }
        }
        return null;
    }

    private static int skipWhitespace(String value, int index) {
        while (index < value.length() && Character.isWhitespace(value.charAt(index))) {
            index++;
        }
        return index;
    }

    /**
     * Returns the fallback for null, blank or non-numeric input, so an id of "abc" is treated as
     * having no id.
     */
    private static long parseLong(String value, long fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Restores the interrupt flag instead of clearing it when the sleep is interrupted.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Display category chosen by classify; it sets the card accent, the prefix colour and the
     * label.
     */
    private enum Kind {
        PLAYER,
        SYSTEM,
        PRIVATE,
        SUCCESS,
        WARNING,
        ERROR
    }

    /**
     * The gradient rectangle extends 8 px below the header and is clipped, so only its top corners
     * look rounded and it joins the body flush.
     */
    private final class HeaderPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setPaint(new GradientPaint(0, 0, HEADER_TOP, 0, Math.max(1, getHeight()), HEADER_BOTTOM));
                g.fillRoundRect(0, 0, getWidth(), getHeight() + 8, 10, 10);
            } finally {
                g.dispose();
            }
            super.paintComponent(graphics);
        }
    }

    /**
     * Fills and outlines a width-1 by height-1 rounded rectangle, so the 1 px border stays inside
     * the component.
     */
    private final class RoundedPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(BG);
                g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
                g.setColor(BORDER);
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
            } finally {
                g.dispose();
            }
            super.paintComponent(graphics);
        }
    }

    /**
     * Draws a translucent rounded card with a 3 px accent strip on its left edge, in the message's
     * kind colour at alpha 125.
     */
    private final class MessageCard extends JPanel {
        private final Color accent;

        private MessageCard(Color accent) {
            this.accent = accent;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(CARD_BG);
                g.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
                g.setColor(CARD_BORDER);
                g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
                g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 125));
                g.fillRoundRect(0, 1, 3, Math.max(1, getHeight() - 2), 3, 3);
            } finally {
                g.dispose();
            }
            super.paintComponent(graphics);
        }
    }

    /**
     * Fixed 56 px tall placeholder whose text is centred horizontally but kept at least 8 px from
     * the left, with its baseline at no less than 22 px.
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
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setColor(MUTED);
                g.setFont(new Font("SansSerif", Font.PLAIN, 11));
                FontMetrics fm = g.getFontMetrics();
                g.drawString(text, Math.max(8, (getWidth() - fm.stringWidth(text)) / 2), Math.max(22, getHeight() / 2));
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * One received or generated message: id is a server id or a negative local one, type is the
     * raw event type and kind its classified category.
     */
    private record Message(long id, String plain, String type, String time, Kind kind) {
    }

    /**
     * Name and body split out of a chat line by parsePlayer; the name is empty when no sender was
     * found.
     */
    private record PlayerLine(String name, String body) {
    }

    /**
     * Parsed string value plus the index just after its closing quote.
     */
    private record ParseResult(String value, int next) {
    }
}
