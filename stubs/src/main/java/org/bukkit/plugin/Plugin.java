// Stand-in for the Paper server.
package org.bukkit.plugin;

public interface Plugin {
}
