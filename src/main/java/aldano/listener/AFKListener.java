/*
 * Records player activity with the plug-in's AFK manager. Joins and moves update it directly on
 * the server thread, and a move also passes its destination. Chat is handed to a one-shot task so
 * that its update also happens on the server thread.
 */
package aldano.listener;

import aldano.AldaNo;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class AFKListener implements Listener {

    private final AldaNo plugin;

    public AFKListener(AldaNo plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getAfkManager().updateActivity(event.getPlayer());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        plugin.getAfkManager().updateActivity(event.getPlayer(), event.getTo());
    }

    /** Chat arrives off the server thread, and AFKManager's maps are only touched on it. */
    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // runTask only queues the runnable, so the chat handler returns without waiting for the
        // update.
        new BukkitRunnable() {
            @Override
            public void run() {
                plugin.getAfkManager().updateActivity(player);
            }
        }.runTask(plugin);
    }
}
