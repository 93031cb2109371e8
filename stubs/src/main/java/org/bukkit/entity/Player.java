// Stand-in for the Paper server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final Set<String> permissions;
    private Location location = new Location(0, 0, 0);
    private Component listName;
    private boolean online = true;

    public Player(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public String getName() {
        return name;
    }

    public Component name() {
        return Component.text(name);
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location location) {
        this.location = location;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only the granted set counts here; Bukkit also honours op status and permission defaults.
        return permissions.contains(permission);
    }

    /** A leading - takes the permission away. */
    public void permission(String permission) {
        if (permission.startsWith("-")) permissions.remove(permission.substring(1));
        else permissions.add(permission);
    }

    @Override
    public void sendMessage(Component message) {
        Server.print(name, "", message);
    }

    public Component playerListName() {
        return listName;
    }

    public void playerListName(Component listName) {
        this.listName = listName;
        Server.print(name, "tab-list name: ", listName);
    }

    public boolean isOnline() {
        return online;
    }

    public void kick(Component message) {
        // No kick or quit event fires here, unlike Bukkit.
        online = false;
        Server.print(name, "kicked: ", message);
    }
}
