/*
 * Drives the plug-in end to end through Server. Each test writes any config or messages file into
 * a temporary plugins folder, then starts the server with script lines such as join, perm, move or
 * chat. It then checks the text that players and the console were sent, as captured from
 * System.out. Timer tests wait with printedAfter for the plug-in's repeating check to act.
 */
package aldano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import aldano.manager.AFKManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AldaNoTest {

    private static final String TIMER = "timeout: 1\ncheck-interval: 2\n";

    @TempDir
    Path plugins;
    /**
     * Collects everything the server prints, since Player and the console both write to
     * System.out.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Server server;

    private Path data(String name) throws Exception {
        return Files.createDirectories(plugins.resolve("AldaNo")).resolve(name);
    }

    /**
     * System.out is redirected before the Server is built, because the constructor already enables
     * the plug-in, which may print.
     */
    private void start(String... lines) throws Exception {
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        server = new Server(plugins.toFile());
        run(lines);
    }

    /** Returns all that was printed since the last call. */
    private String run(String... lines) throws Exception {
        // Each server.run waits for its line to finish on the server thread, so the output is
        // complete here except for what timers print later.
        for (String line : lines) server.run(line);
        String printed = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return printed;
    }

    private String printedAfter(long millis) throws Exception {
        Thread.sleep(millis);
        return run();
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
        System.setOut(stdout);
    }

    @Test
    void enableWritesDefaultsKeepsEditedFilesAndDisableStopsTheTimer() throws Exception {
        // This is written before start, so the test can see that the plug-in keeps an edited
        // messages.yml while it creates the missing config.yml with its defaults.
        Files.writeString(data("messages.yml"), "afk-toggled-on: Edited\n");
        start("join Steve");
        assertTrue(Files.readString(data("config.yml")).contains("timeout: 300"));
        assertEquals("afk-toggled-on: Edited\n", Files.readString(data("messages.yml")));
        assertTrue(run("Steve /afk").contains("[Steve] Edited"));

        Files.writeString(data("config.yml"), TIMER);
        server.stop();
        start("join Alex");
        // onDisable is called directly without shutting the server down, so the absence of an AFK
        // mark after 1600 ms shows that onDisable itself stops the timer.
        AldaNo.getInstance().onDisable();
        assertFalse(printedAfter(1600).contains("[AFK] Alex"));
    }

    @Test
    void playerTogglesAfkWithPrefixAndBroadcasts() throws Exception {
        start("join Steve", "join Alex");
        String on = run("Steve /afk");
        assertTrue(on.contains("[Steve] [AldaNo] You are now AFK."));
        assertTrue(on.contains("[Steve] tab-list name: [AFK] Steve"));
        assertTrue(on.contains("[Alex] Steve is now AFK"));
        assertFalse(on.contains("[Steve] Steve is now AFK"));

        String off = run("Steve /afk");
        assertTrue(off.contains("[Steve] [AldaNo] You are no longer AFK."));
        assertTrue(off.contains("[Steve] tab-list name: Steve\n"));
        assertTrue(off.contains("[Alex] Steve is no longer AFK"));

        // Players start with the permissions that plugin.yml marks default: true, and the leading
        // minus takes afk.use away again.
        assertEquals("[Alex] [AldaNo] You do not have permission.\n", run("perm Alex -afk.use", "Alex /afk"));
    }

    @Test
    void consoleCannotToggle() throws Exception {
        start();
        // The console passes every permission check, so this denial can only come from the sender
        // not being a player.
        assertEquals("[console] [AldaNo] You do not have permission.\n", run("console /afk"));
    }

    @Test
    void reloadReadsEditedMessagesAndNeedsPermission() throws Exception {
        start("join Steve");
        Files.writeString(data("messages.yml"), "config-reloaded: Reloaded again\nno-permission: Denied\n");
        assertEquals("[console] Reloaded again\n", run("console /afk reload"));
        assertEquals("[Steve] Denied\n", run("Steve /afk reload"));
    }

    @Test
    void statusOfAnotherPlayer() throws Exception {
        start("join Steve", "join Alex");
        assertEquals("[console] [AldaNo] Steve is active\n", run("console /afk Steve"));
        run("Steve /afk");
        assertEquals("[console] [AldaNo] Steve is AFK\n", run("console /afk Steve"));
        assertEquals("[console] [AldaNo] Player not found.\n", run("console /afk Nobody"));
        assertEquals("[Alex] [AldaNo] You do not have permission.\n", run("Alex /afk Steve"));
    }

    @Test
    void idlePlayersAreMarkedAfterTheTimeoutUnlessBypassed() throws Exception {
        Files.writeString(data("config.yml"), TIMER);
        start("join Steve", "join Alex", "perm Alex afk.bypass");
        // 500 ms after joining nothing has been printed. At 1600 ms Steve is marked, while Alex,
        // who has afk.bypass, is not.
        assertEquals("", printedAfter(500));
        String marked = printedAfter(1100);
        assertTrue(marked.contains("[Steve] tab-list name: [AFK] Steve"));
        assertFalse(marked.contains("[Alex]"));

        Files.writeString(data("config.yml"), TIMER + "broadcast:\n  afk-auto: true\n");
        // Reload also rereads config.yml, so with broadcast.afk-auto set, Bob's automatic mark is
        // announced to Alex.
        run("console /afk reload", "join Bob");
        assertTrue(printedAfter(1600).contains("[Alex] Bob is now AFK"));
    }

    @Test
    void onlyLongMovesAndChatReturnAnAfkPlayer() throws Exception {
        Files.writeString(data("config.yml"), TIMER);
        start("join Steve", "join Alex");
        assertTrue(printedAfter(1600).contains("[AFK] Steve"));
        // From the origin, a move to (2, 0, 0) prints nothing, while a move to (10, 0, 0) brings
        // Steve back, so the required distance lies between 2 and 10.
        assertEquals("", run("move Steve 2 0 0"));
        String back = run("move Steve 10 0 0");
        assertTrue(back.contains("[Steve] [AldaNo] Welcome back, you are no longer AFK."));
        assertFalse(back.contains("[Alex]"));

        assertTrue(printedAfter(1600).contains("[AFK] Steve"));
        // Chat fires before the line's own server task, and the runTask it queues runs first on
        // the single server thread, so the welcome back is already in this output.
        assertTrue(run("chat Steve hi").contains("[Steve] [AldaNo] Welcome back"));
    }

    @Test
    void afkPlayersAreKickedUnlessBypassed() throws Exception {
        Files.writeString(data("config.yml"), TIMER + "kick:\n  enabled: true\n  after: 1\n");
        start("join Steve", "join Alex", "perm Alex afk.kick.bypass");
        // With kick.after 1 and the short timer, Steve is kicked within 3000 ms, but Alex, who has
        // afk.kick.bypass, is not.
        String printed = printedAfter(3000);
        assertTrue(printed.contains("[Steve] kicked: [AldaNo] You were AFK for too long."));
        assertFalse(printed.contains("[Alex] kicked"));
    }

    @Test
    void otherPluginsReadTheAfkState() throws Exception {
        start("join Steve", "Steve /afk");
        AFKManager manager = AldaNo.getInstance().getAfkManager();
        Player steve = Bukkit.getPlayer("Steve");
        // After 1100 ms of AFK, getAfkTime must lie within 1 of 1, that is, between 0 and 2.
        Thread.sleep(1100);
        assertTrue(manager.isAfk(steve));
        assertEquals(1, manager.getAfkTime(steve), 1);
        assertEquals("§cAFK", manager.getStatus(steve));

        run("Steve /afk");
        assertFalse(manager.isAfk(steve));
        assertEquals(0, manager.getAfkTime(steve));
    }
}
