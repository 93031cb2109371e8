/*
 * Handles the afk command in three forms: no arguments toggles the sender's own AFK state, the
 * word reload reloads both configs, and any other first argument is taken as a player name whose
 * AFK status is reported. Each branch checks its own permission before acting and replies with
 * text from messages.yml, where %prefix% is replaced by the configured prefix and legacy
 * section-sign color codes are parsed into components. Only the first argument is looked at; extra
 * arguments are ignored.
 */
package aldano.command;

import aldano.AldaNo;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class AFKCommand implements CommandExecutor {

    private final AldaNo plugin;

    public AFKCommand(AldaNo plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) {
                if (!player.hasPermission("afk.use")) {
                    player.sendMessage(msg("no-permission"));
                    return true;
                }
                plugin.getAfkManager().toggleAfk(player);
                return true;
            } else {
                // Console and other non-player senders have no AFK state to toggle, so they get
                // the no-permission reply instead.
                sender.sendMessage(msg("no-permission"));
                return true;
            }
        } else {
            // Matched before the name lookup, so an online player literally named reload cannot be
            // queried with this command.
            if (args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("afk.reload")) {
                    sender.sendMessage(msg("no-permission"));
                    return true;
                }
                plugin.reload();
                sender.sendMessage(msg("config-reloaded"));
                return true;
            } else {
                if (!sender.hasPermission("afk.others")) {
                    sender.sendMessage(msg("no-permission"));
                    return true;
                }
                Player target = Bukkit.getPlayer(args[0]);
                if (target == null || !target.isOnline()) {
                    sender.sendMessage(msg("player-not-found"));
                    return true;
                }
                // getStatus returns text carrying section color codes, which component() turns
                // into colors along with the rest of the template.
                String statusMsg = plugin.getMessagesConfig().getString("player-status", "{player} is {status}")
                        .replace("%prefix%", plugin.getMessagesConfig().getString("prefix", ""))
                        .replace("{player}", target.getName())
                        .replace("{status}", plugin.getAfkManager().getStatus(target));
                sender.sendMessage(component(statusMsg));
                return true;
            }
        }
    }

    private Component msg(String path) {
        // Falls back to the key itself, so a missing no-permission entry shows the literal text
        // no-permission to the sender.
        String raw = plugin.getMessagesConfig().getString(path, path)
                .replace("%prefix%", plugin.getMessagesConfig().getString("prefix", ""));
        return component(raw);
    }

    private Component component(String msg) {
        return LegacyComponentSerializer.legacySection().deserialize(msg);
    }
}
