// Stand-in for the Paper server.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public final class Bukkit {

    static Server server;

    public static Server getServer() {
        return server;
    }

    /** A snapshot, so a kick inside a loop over it is safe. */
    public static List<Player> getOnlinePlayers() {
        return server.players.values().stream().filter(Player::isOnline).toList();
    }

    public static Player getPlayer(String name) {
        // Exact names only; Bukkit's getPlayer also matches name prefixes.
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
