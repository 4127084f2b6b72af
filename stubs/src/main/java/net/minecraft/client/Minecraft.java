// Stand-in for the game client (the game can't be had here): the singleton that holds the
// player, the world, the open screen and the HUD, and runs queued work on the client thread.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static Minecraft instance;

    public Player player;
    public ClientLevel level;
    public Screen screen;
    public final Gui gui = new Gui();
    public final Font font = new Font();

    private final Window window = new Window("Minecraft 1.21 (stand-in)");
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private IntegratedServer singleplayerServer;

    private Minecraft() {
    }

    /**
     * The first call opens the game window, so it must come from the client thread.
     */
    public static synchronized Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /**
     * Sets what joining a world sets; all null leaves it.
     */
    public void setWorld(ClientLevel level, Player player, ClientPacketListener connection, ServerData server,
                         IntegratedServer singleplayer) {
        this.level = level;
        this.player = player;
        this.connection = connection;
        this.currentServer = server;
        this.singleplayerServer = singleplayer;
    }

    /**
     * Opens the screen at the GUI size (the window at GUI scale 2); null closes it.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, Window.WIDTH / Window.GUI_SCALE, Window.HEIGHT / Window.GUI_SCALE);
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
