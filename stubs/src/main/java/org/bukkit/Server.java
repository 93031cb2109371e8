// Stand-in for the Paper server.
// It loads the one plug-in on the class path and plays its players from lines of input.
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server implements PluginManager {

    final Map<String, Player> players = new ConcurrentHashMap<>();
    // A daemon, so that a plug-in that fails to enable does not keep the process alive.
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });
    private final List<Listener> listeners = new ArrayList<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final JavaPlugin plugin;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print("console", "", message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** Loads and enables the plug-in that plugin.yml names. */
    @SuppressWarnings("unchecked")
    public Server(File pluginsFolder) throws Exception {
        Bukkit.server = this;
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((name, permission) -> {
            if (Boolean.TRUE.equals(permission.get("default"))) defaultPermissions.add(name);
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        plugin.init(this, new File(pluginsFolder, (String) description.get("name")), commands.keySet());
        thread.submit(plugin::onEnable).get();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                if (!line.isBlank()) server.run(line);
            } catch (Exception e) {
                System.out.println("Cannot run '" + line + "': " + e);
            }
        }
        server.stop();
    }

    /** Runs a line on the server thread and waits for it; chat is fired off it first, as Paper does. */
    public void run(String line) throws Exception {
        String[] words = line.trim().split(" +");
        // In Paper, chat runs concurrently with the server thread. Here the event finishes first,
        // so a task it queues with runTask runs before this line's own task.
        if (words[0].equals("chat")) fire(new AsyncChatEvent(players.get(words[1])));
        thread.submit(() -> {
            dispatch(words);
            return null;
        }).get();
    }

    private void dispatch(String[] words) throws Exception {
        Player player = words.length > 1 ? players.get(words[1]) : null;
        switch (words[0]) {
            case "chat" -> {
            }
            case "join" -> {
                player = new Player(words[1], new HashSet<>(defaultPermissions));
                players.put(words[1], player);
                fire(new PlayerJoinEvent(player));
            }
            case "move" -> {
                Location to = new Location(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                fire(new PlayerMoveEvent(player, to));
                player.teleport(to);
            }
            case "perm" -> player.permission(words[2]);
            default -> {
                CommandSender sender = words[0].equals("console") ? console : players.get(words[0]);
                Command command = words.length > 1 ? plugin.getCommand(words[1].substring(1)) : null;
                if (sender == null || command == null) throw new IllegalArgumentException("unknown player or command");
                command.execute(sender, words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
            }
        }
    }

    public void stop() throws Exception {
        // Unlike Bukkit's disablePlugin, nothing here cancels the plug-in's repeating tasks after
        // onDisable; only the shutdown that follows stops them.
        thread.submit(plugin::onDisable).get();
        thread.shutdown();
    }

    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    /** Hands the event to each @EventHandler method whose parameter type it has. */
    private void fire(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Handlers run in listener and method order, with none of Bukkit's EventPriority
                // ordering or cancellation checks.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) method.invoke(listener, event);
            }
        }
    }

    /** In ticks of 50 ms; a period of 0 runs the task once. */
    public BukkitTask schedule(Runnable task, long delay, long period) {
        // Every task shares one executor thread, so a slow task delays the rest.
        return new BukkitTask(period > 0 ? thread.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS)
                : thread.schedule(task, delay * 50, TimeUnit.MILLISECONDS));
    }

    /** Shows what a player or the console receives, as plain text. */
    public static void print(String who, String what, Component text) {
        System.out.println("[" + who + "] " + what + PlainTextComponentSerializer.plainText().serialize(text));
    }
}
