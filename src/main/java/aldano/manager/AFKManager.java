/*
 * Tracks per-player activity and AFK state in UUID-keyed maps and drives them from a repeating
 * timer plus explicit calls. updateActivity records the time and location of real activity, and a
 * scheduled scan compares each online player's idle seconds with the configured timeout to mark
 * them AFK automatically and, if enabled, kick them after a second limit. Entering AFK saves the
 * player's tab-list name and shows it behind a prefix; leaving AFK restores it, resets the
 * activity clock and sends the return messages. afkSince is the single source of truth for whether
 * a player is AFK.
 */
package aldano.manager;

import aldano.AldaNo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class AFKManager {

    private final AldaNo plugin;
    /**
     * Epoch milliseconds of the last counted activity; set to 0 while a player is AFK.
     */
    private final Map<UUID, Long> lastActivity;
    /**
     * Location at the last counted movement, used as the baseline for the minimum-distance check.
     */
    private final Map<UUID, Location> lastActivityLocation;
    /**
     * Presence of a key means the player is AFK; the value is when that began, in epoch
     * milliseconds.
     */
    private final Map<UUID, Long> afkSince;
    /**
     * Tab-list name captured before the AFK prefix was added, removed again on return.
     */
    private final Map<UUID, Component> originalListNames;
    private BukkitTask checkTask;

    public AFKManager(AldaNo plugin) {
        this.plugin = plugin;
        this.lastActivity = new HashMap<>();
        this.lastActivityLocation = new HashMap<>();
        this.afkSince = new HashMap<>();
        this.originalListNames = new HashMap<>();
        startCheckTask();
    }

    private void startCheckTask() {
        // Interval is in server ticks and is used as both the initial delay and the period, so the
        // default 20 runs the scan about once a second on a normal 20 ticks per second server.
        long interval = plugin.getConfig().getLong("check-interval", 20);
        checkTask = new BukkitRunnable() {
            @Override
            public void run() {
                checkAllPlayers();
            }
        }.runTaskTimer(plugin, interval, interval);
    }

    public void shutdown() {
        if (checkTask != null && !checkTask.isCancelled()) checkTask.cancel();
    }

    private void checkAllPlayers() {
        int timeout = plugin.getConfig().getInt("timeout", 300);
        int kickAfter = plugin.getConfig().getInt("kick.after", 600);
        boolean kickEnabled = plugin.getConfig().getBoolean("kick.enabled", false);

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("afk.bypass")) continue;
            UUID uuid = player.getUniqueId();
            long now = System.currentTimeMillis();
            // A player with no recorded activity counts as 0 seconds inactive.
            long last = lastActivity.getOrDefault(uuid, now);
            long inactive = (now - last) / 1000;
            // Captured before any change below, so a player switched to AFK in this pass is not
            // kick-checked until the next pass.
            boolean isAfk = afkSince.containsKey(uuid);

            if (!isAfk && inactive >= timeout) {
                setAfk(player, true, true);
            }
            if (isAfk && inactive < timeout) {
                setAfk(player, false, true);
            }
            if (isAfk && kickEnabled && kickAfter > 0) {
                // Example with timeout 300 and kick.after 600: a player idle for 300 seconds
                // becomes AFK, then is kicked once 600 more seconds pass, about 900 seconds after
                // the last activity.
                long afkTime = (now - afkSince.get(uuid)) / 1000;
                if (afkTime >= kickAfter && !player.hasPermission("afk.kick.bypass")) {
                    String kickMsg = plugin.getMessagesConfig().getString("afk-kick", "You were AFK for too long.")
                            .replace("%prefix%", plugin.getMessagesConfig().getString("prefix", ""));
                    player.kick(component(kickMsg));
                }
            }
        }
    }

    public void updateActivity(Player player) {
        updateActivity(player, null);
    }

    public void updateActivity(Player player, Location location) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // With a location, only movement beyond the minimum distance counts; without one, any call
        // counts and the current position becomes the new baseline.
        if (location != null) {
            double minDistance = plugin.getConfig().getDouble("detection.min-movement-distance", 5.0);
            Location lastLoc = lastActivityLocation.get(uuid);
            // Small movements don't count as activity
            if (lastLoc != null && lastLoc.distanceSquared(location) < minDistance * minDistance) return;
            // Stored as a copy so later changes to the caller's Location object cannot move the
            // baseline.
            lastActivityLocation.put(uuid, location.clone());
        } else {
            lastActivityLocation.put(uuid, player.getLocation().clone());
        }

        lastActivity.put(uuid, now);
        if (afkSince.containsKey(uuid)) {
            setAfk(player, false, true);
        }
    }

    /**
     * Manual toggle, so the personal confirmation messages are sent and the manual broadcast
     * settings apply.
     */
    public void toggleAfk(Player player) {
        if (afkSince.containsKey(player.getUniqueId())) {
            setAfk(player, false, false);
        } else {
            setAfk(player, true, false);
        }
    }

    private void saveOriginalListName(Player player) {
        UUID uuid = player.getUniqueId();
        // Only the first capture is kept, so marking an already-AFK player again does not save the
        // prefixed name as the original.
        if (!originalListNames.containsKey(uuid)) {
            Component current = player.playerListName();
            originalListNames.put(uuid, current != null ? current : player.name());
        }
    }

    private void restoreOriginalListName(Player player) {
        UUID uuid = player.getUniqueId();
        // Removed rather than read, so the next AFK period captures the name as it is at that
        // time.
        Component original = originalListNames.remove(uuid);
        if (original != null) {
            player.playerListName(original);
        } else {
            player.playerListName(player.name());
        }
    }

    public void setAfk(Player player, boolean afk, boolean auto) {
        UUID uuid = player.getUniqueId();
        if (afk) {
            afkSince.put(uuid, System.currentTimeMillis());
            // Keeps the periodic check from treating the player as recently active
            lastActivity.put(uuid, 0L);
            saveOriginalListName(player);
            String prefix = plugin.getConfig().getString("tablist-prefix", "§7[AFK] §r");
            Component prefixed = LegacyComponentSerializer.legacySection().deserialize(prefix)
                    .append(originalListNames.get(uuid));
            player.playerListName(prefixed);

            if (!auto) {
                String msg = plugin.getMessagesConfig().getString("afk-toggled-on", "")
                        .replace("%prefix%", plugin.getMessagesConfig().getString("prefix", ""));
                player.sendMessage(component(msg));
            }

            // Automatic AFK broadcasts default to off and manual ones to on; broadcasts skip the
            // player and do not replace %prefix%.
            if (auto) {
                if (plugin.getConfig().getBoolean("broadcast.afk-auto", false)) {
                    String broadcast = plugin.getMessagesConfig().getString("afk-broadcast-on", "{player} is now AFK")
                            .replace("{player}", player.getName());
                    for (Player p : Bukkit.getOnlinePlayers()) if (!p.equals(player)) p.sendMessage(component(broadcast));
                }
            } else {
                if (plugin.getConfig().getBoolean("broadcast.afk", true)) {
                    String broadcast = plugin.getMessagesConfig().getString("afk-broadcast-on", "{player} is now AFK")
                            .replace("{player}", player.getName());
                    for (Player p : Bukkit.getOnlinePlayers()) if (!p.equals(player)) p.sendMessage(component(broadcast));
                }
            }

        } else {
            afkSince.remove(uuid);
            // Resets the clock to now so the next scan sees zero idle seconds instead of the 0
            // sentinel.
            lastActivity.put(uuid, System.currentTimeMillis());
            restoreOriginalListName(player);

            // A missing message key yields an empty message rather than the key name.
            String path = auto ? "auto-return" : "afk-toggled-off";
            String msg = plugin.getMessagesConfig().getString(path, "")
                    .replace("%prefix%", plugin.getMessagesConfig().getString("prefix", ""));
            player.sendMessage(component(msg));

            // The return broadcast is sent only for a manual return, never for automatic ones.
            if (plugin.getConfig().getBoolean("broadcast.return", true) && !auto) {
                String broadcast = plugin.getMessagesConfig().getString("afk-broadcast-return", "{player} is no longer AFK")
                        .replace("{player}", player.getName());
                for (Player p : Bukkit.getOnlinePlayers()) if (!p.equals(player)) p.sendMessage(component(broadcast));
            }
        }
    }

    private Component component(String legacy) {
        return LegacyComponentSerializer.legacySection().deserialize(legacy);
    }

    public boolean isAfk(Player player) {
        return afkSince.containsKey(player.getUniqueId());
    }

    public String getStatus(Player player) {
        // Returns legacy section-coded text, meant to be passed through a legacy serializer as
        // AFKCommand does.
        return isAfk(player) ? "§cAFK" : "§aactive";
    }

    public long getAfkTime(Player player) {
        Long since = afkSince.get(player.getUniqueId());
        if (since == null) return 0;
        // Whole seconds since going AFK, truncated; 0 when the player is not AFK.
        return (System.currentTimeMillis() - since) / 1000;
    }
}
