// Stand-in for FML and the game client's start (neither can be had here): loads the mod as FML
// does, runs the client loop at 20 ticks a second in the game window, and plays the server's side
// from standard input, one command a line.
package net.minecraft.client.main;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class Main {
    private static final String USAGE = "commands: join server ADDRESS SELF [OTHER...] | join world NAME SELF [OTHER...]"
            + " | chat TEXT | system TEXT | actionbar TEXT | nametag NAME | leave | quit";
    private static final Map<String, Player> PLAYERS = new LinkedHashMap<>();
    private static volatile boolean running = true;
    private static boolean inputSinceRender;
    private static Screen lastRendered;

    private Main() {
    }

    /**
     * Arguments: the mod jar (the build's by default) and the game folder (the working folder).
     */
    public static void main(String[] args) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // The mod jar and the game folder are bare positional arguments, whereas the game's own
        // Main parses named options such as --gameDir.
        loadMod(Path.of(args.length > 0 ? args[0] : "001_streamveil/target/streamveil-1.0.0.jar"),
                Path.of(args.length > 1 ? args[1] : "."));
        long window = mc.getWindow().getWindow();
        GLFW.glfwSetKeyCallback(window, (handle, key, scancode, action, mods) -> {
            if (action != GLFW.GLFW_PRESS) {
                return;
            }
            if (mc.screen == null) {
                // An open screen gets no key but Escape, which closes it, whereas the game passes
                // each key press to the open screen.
                KeyMapping.click(key);
            } else if (key == GLFW.GLFW_KEY_ESCAPE) {
                mc.screen.onClose();
            }
            inputSinceRender = true;
        });
        GLFW.glfwSetMouseButtonCallback(window, (handle, button, action, mods) -> {
            if (action != GLFW.GLFW_PRESS || mc.screen == null) {
                return;
            }
            double[] x = new double[1];
            double[] y = new double[1];
            GLFW.glfwGetCursorPos(handle, x, y);
            mc.screen.mouseClicked(x[0] / Window.GUI_SCALE, y[0] / Window.GUI_SCALE, button);
            inputSinceRender = true;
        });

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String command = line;
                    mc.execute(() -> command(command));
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }, "stand-in server input");
        reader.setDaemon(true);
        reader.start();
        System.out.println(USAGE);

        while (running && !GLFW.glfwWindowShouldClose(window)) {
            long start = System.nanoTime();
            tick();
            // A tick that overruns 50 ms is never made up later, whereas the game runs extra ticks
            // to catch up.
            long left = 50L - (System.nanoTime() - start) / 1_000_000L;
            if (left > 0) {
                Thread.sleep(left);
            }
        }
        if (mc.player != null) {
            command("leave");
        }
        GLFW.glfwTerminate();
        System.exit(0);
    }

    /**
     * Does FML's part: reads the mod id from the jar's mods.toml, builds each class annotated @Mod
     * with that id for the client with a mod bus and a container, then posts the key mapping
     * registration on the mod bus. The mod may also be a folder of classes.
     */
    public static void loadMod(Path mod, Path gameDir) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{mod.toUri().toURL()}, Main.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        String modId;
        // Only the first mods entry is read, whereas FML loads every mod that the file declares.
        try (Reader toml = new InputStreamReader(loader.findResource("META-INF/neoforge.mods.toml").openStream(), StandardCharsets.UTF_8)) {
            List<Config> mods = new TomlParser().parse(toml).get("mods");
            modId = mods.get(0).get("modId");
        }
        List<String> classNames;
        try (FileSystem jar = Files.isDirectory(mod) ? null : FileSystems.newFileSystem(mod)) {
            Path root = jar == null ? mod : jar.getPath("/");
            try (Stream<Path> files = Files.walk(root)) {
                classNames = files.map(file -> root.relativize(file).toString())
                        .filter(name -> name.endsWith(".class") && !name.contains("$"))
                        .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                        .sorted()
                        .toList();
            }
        }

        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId, gameDir.resolve("config"));
        for (String name : classNames) {
            Mod annotation = Class.forName(name, false, loader).getAnnotation(Mod.class);
            if (annotation == null || !annotation.value().equals(modId) || !Arrays.asList(annotation.dist()).contains(Dist.CLIENT)) {
                continue;
            }
            Constructor<?> constructor = Class.forName(name, true, loader).getConstructors()[0];
            Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                    .map(type -> type == IEventBus.class ? modBus : type == ModContainer.class ? container : type == Dist.class ? Dist.CLIENT : null)
                    .toArray();
            constructor.newInstance(arguments);
            System.out.println("[fml] built " + name);
        }
        // Only the key mapping registration is posted; FML also posts setup events such as
        // FMLClientSetupEvent on the mod bus, and none of those arrive here.
        modBus.post(new RegisterKeyMappingsEvent());
    }

    /**
     * One client tick: window input, queued work, the tick event, then the open screen is printed
     * when it is new or input came since it was last printed.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        GLFW.glfwPollEvents();
        mc.runAllTasks();
        // Only ClientTickEvent.Post is posted; the game also posts ClientTickEvent.Pre at the
        // start of each tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (mc.screen != null && (inputSinceRender || mc.screen != lastRendered)) {
            System.out.println("[screen] " + mc.screen.getTitle().getString());
            mc.screen.render(new GuiGraphics(), 0, 0, 0f);
        } else if (mc.screen == null && lastRendered != null) {
            System.out.println("[screen closed]");
        }
        lastRendered = mc.screen;
        inputSinceRender = false;
    }

    /**
     * Plays one line of the server's side; "\n" in a text is a line break.
     */
    public static void command(String line) {
        Minecraft mc = Minecraft.getInstance();
        String trimmed = line.trim();
        String[] words = trimmed.split("\\s+");
        int space = trimmed.indexOf(' ');
        String text = space < 0 ? "" : trimmed.substring(space + 1).replace("\\n", "\n");
        switch (words[0]) {
            case "join" -> {
                if (words.length < 4 || !(words[1].equals("server") || words[1].equals("world"))) {
                    System.out.println(USAGE);
                    return;
                }
                if (mc.player != null) {
                    command("leave");
                }
                List<PlayerInfo> online = new ArrayList<>();
                for (int i = 3; i < words.length; i++) {
                    GameProfile profile = new GameProfile(UUID.randomUUID(), words[i]);
                    PlayerInfo info = new PlayerInfo(profile);
                    info.setTabListDisplayName(Component.literal(words[i]));
                    online.add(info);
                    PLAYERS.put(words[i], new Player(profile));
                }
                boolean server = words[1].equals("server");
                String name = words[2];
                mc.setWorld(new ClientLevel(ResourceLocation.withDefaultNamespace("overworld")), PLAYERS.get(words[3]),
                        new ClientPacketListener(online), server ? new ServerData(name, name) : null,
                        server ? null : new IntegratedServer(() -> name));
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
                System.out.println("[joined " + words[1] + " " + name + " as " + words[3] + "]");
            }
            case "chat" -> receive(new ClientChatReceivedEvent.Player(Component.literal(text)));
            case "system" -> receive(new ClientChatReceivedEvent.System(Component.literal(text), false));
            case "actionbar" -> receive(new ClientChatReceivedEvent.System(Component.literal(text), true));
            case "nametag" -> {
                Player player = PLAYERS.get(text);
                if (player == null) {
                    System.out.println("[nametag] no player " + text);
                    return;
                }
                RenderNameTagEvent event = NeoForge.EVENT_BUS.post(new RenderNameTagEvent(player, player.getDisplayName()));
                System.out.println("[nametag] " + event.getContent().getString());
            }
            case "leave" -> {
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                mc.setWorld(null, null, null, null, null);
                mc.setScreen(null);
                PLAYERS.clear();
                System.out.println("[left the world]");
            }
            case "quit" -> running = false;
            default -> System.out.println(USAGE);
        }
    }

    /**
     * Unless a listener cancels it, the HUD gets the message as the event holds it then.
     */
    private static void receive(ClientChatReceivedEvent event) {
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return;
        }
        if (event instanceof ClientChatReceivedEvent.System system && system.isOverlay() && mc.player != null) {
            mc.player.displayClientMessage(event.getMessage(), true);
        } else {
            mc.gui.getChat().addMessage(event.getMessage());
        }
    }
}
