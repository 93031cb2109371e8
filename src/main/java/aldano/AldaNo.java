/*
 * Bukkit plugin entry point that loads config.yml and messages.yml, then builds the single
 * AFKManager, registers the AFKListener and binds the afk command executor. The listener, command
 * and manager reach the shared config, messages and MiniMessage instance through the getters here
 * and the static instance.
 */
package aldano;

import aldano.command.AFKCommand;
import aldano.listener.AFKListener;
import aldano.manager.AFKManager;

import java.io.File;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class AldaNo extends JavaPlugin {

    private static AldaNo instance;
    private AFKManager afkManager;
    private YamlConfiguration messagesConfig;
    private MiniMessage miniMessage;

    @Override
    public void onEnable() {
        instance = this;
        miniMessage = MiniMessage.miniMessage();

        saveDefaultConfig();
        loadMessagesConfig();

        // Created only after the config is loaded because the AFKManager constructor reads
        // check-interval to schedule its timer; reload() does not rebuild the manager, so that
        // interval keeps its startup value.
        this.afkManager = new AFKManager(this);
        getServer().getPluginManager().registerEvents(new AFKListener(this), this);
        getCommand("afk").setExecutor(new AFKCommand(this));

        getLogger().info("AldaNo enabled.");
    }

    @Override
    public void onDisable() {
        if (afkManager != null) {
            afkManager.shutdown();
        }
        getLogger().info("AldaNo disabled.");
    }

    private void loadMessagesConfig() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        // Copies the bundled default only when the file is absent, so a server's edited
        // messages.yml is never overwritten.
        if (!messagesFile.exists()) saveResource("messages.yml", false);
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public void reload() {
        reloadConfig();
        loadMessagesConfig();
        getLogger().info("Configuration reloaded.");
    }

    public YamlConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    public static AldaNo getInstance() {
        return instance;
    }

    public AFKManager getAfkManager() {
        return afkManager;
    }

    public MiniMessage getMiniMessage() {
        return miniMessage;
    }
}
