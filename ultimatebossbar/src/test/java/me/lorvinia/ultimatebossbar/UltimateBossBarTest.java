/*
 * Checks the plug-in's lifecycle and its command. The tests cover writing the default config,
 * help, reload and toggle with their permissions, reporting of failed loads, reloading when the
 * file is edited, removal of bars on disable, and the packet-based bar on legacy servers.
 */
package me.lorvinia.ultimatebossbar;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class UltimateBossBarTest extends PluginTest {

	@Test
	void enablingWritesTheDefaultConfigAndShowsItsBarToOnlinePlayers() throws IOException {
		// The join runs before enabling, so the bar from the bundled default config reaches a
		// player who was already online.
		start(null, "join Steve");
		assertTrue(configFile().isFile());
		assertEquals(asList("§aWelcome, §eSteve§a!"), titles("Steve"));
	}

	@Test
	void anExistingConfigIsNotOverwritten() throws IOException {
		// An existing file is kept byte for byte.
		start("bars: [{title: Mine}]", "join Steve");
		assertEquals("bars: [{title: Mine}]", new String(Files.readAllBytes(configFile().toPath()), StandardCharsets.UTF_8));
		assertEquals(asList("Mine"), titles("Steve"));
	}

	@Test
	void helpReloadAndToggleDoTheirWork() throws IOException {
		start("bars: [{title: Old}]");
		// Both a bare /ubb and /ubb help print the help line, hence two matches.
		run("join Steve", "perm Steve ultimatebossbar.toggle", "ubb", "ubb help");
		assertEquals(2, output("[Console] §a/ubb [reload|toggle|help]").size());
		run("as Steve ubb toggle");
		assertEquals(1, output("[Steve] §aBossBar disabled").size());
		assertEquals(Collections.emptyList(), titles("Steve"));
		run("as Steve ubb toggle");
		assertEquals(1, output("[Steve] §aBossBar enabled").size());
		assertEquals(asList("Old"), titles("Steve"));
		// writeConfig replaces the file by a move, which the watcher ignores, so only the reload
		// command picks up New.
		writeConfig("bars: [{title: New}]");
		run("ubb reload");
		assertEquals(1, output("[Console] §aReload successful!").size());
		assertEquals(asList("New"), titles("Steve"));
	}

	@Test
	void unknownSubcommandsMissingPermissionsAndConsoleToggleAreRefused() throws IOException {
		start("bars: [{title: A}]");
		// The unknown subcommand is refused before any permission check, the player lacks
		// ultimatebossbar.reload, and the console cannot toggle.
		run("join Steve", "as Steve ubb nonsense", "as Steve ubb reload", "ubb toggle");
		assertEquals(1, output("[Steve] §cInvalid subcommand, type /ubb to view help").size());
		assertEquals(1, output("[Steve] §cYou are not permitted to do that!").size());
		assertEquals(1, output("[Console] §cYou must be a player for that!").size());
	}

	@Test
	void failedLoadsAreReportedAndLeaveNoBars() throws IOException {
		// An unknown display aborts the whole load, so even the valid bar A is dropped.
		start("bars: [{title: A}, {title: B, display: sometimes}]");
		run("join Steve");
		assertEquals(1, output("Unable to load config! Unknown display: sometimes").size());
		assertEquals(Collections.emptyList(), titles("Steve"));
		writeConfig("bars: []");
		run("ubb reload");
		assertEquals(1, output("Unable to load config! No bars specified in config.yml!").size());
		assertEquals(1, output("[Console] §cFailed to load the config!").size());
		writeConfig("bars: [{color: red}]");
		run("ubb reload");
		assertEquals(1, output("Cause: No Title specified!").size());
		assertEquals(1, output("Unable to load config! No bars loaded!").size());
		writeConfig("bars: [{title: {1: A, 2: B}, update-delay: 0}]");
		// A failed reload does not block a later one. With update-delay 0 a single tick moves the
		// new player's bar from frame A to B.
		run("ubb reload", "join Alex", "tick 1");
		assertEquals(asList("B"), titles("Alex"));
	}

	@Test
	void editingTheConfigReloadsTheBars() throws Exception {
		start("bars: [{title: Old}]");
		run("join Steve");
		// Writing in place, unlike writeConfig, counts as a modification. The loop polls for up to
		// ten seconds because the reload runs on the watcher thread.
		Files.write(configFile().toPath(), "bars: [{title: New}]".getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < 100 && !titles("Steve").equals(asList("New")); i++) Thread.sleep(100);
		assertFalse(output("Config reloaded").isEmpty());
		assertEquals(asList("New"), titles("Steve"));
	}

	@Test
	void disablingRemovesEveryBar() throws IOException {
		start("bars: [{title: A}]", "join Steve");
		// Stopping the server disables the plug-in, which removes the bar it showed.
		server.stop();
		assertEquals(Collections.emptyList(), titles("Steve"));
	}

	@Test
	void legacyServersGetOnlyTheFirstBarAsPackets() throws IOException {
		// Below 1.9 only the first bar is kept and sent as entity packets. A tick after hp changes
		// from 50 to 100 resends the metadata value, going from 150.0 to 300.0, and a move resends
		// the position. After the toggle the entity is destroyed, so a world change respawns it
		// only for the player whose bar is still on.
		start(true, "bars: [{title: A, health: '%player_hp%', update-delay: 0}, {title: B}]");
		run("set Steve hp 50", "join Steve", "join Alex", "perm Steve ultimatebossbar.toggle");
		assertEquals(1, output("Only 1 boss bar is supported on versions below 1.9!").size());
		String spawn = output("[Steve] packet PacketPlayOutSpawnEntityLiving").get(0);
		assertTrue(spawn.contains(" b=64 c=0 d=0 e=640 "), spawn);
		assertTrue(output("[Steve] packet PacketPlayOutEntityMetadata").get(0).contains("2=A, 3=0, 4=0, 6=150.0"));
		run("set Steve hp 100", "tick 1", "move Steve 1 2 3");
		assertEquals(1, output("[Steve] packet PacketPlayOutEntityMetadata a=").stream().filter(line -> line.endsWith("b=[6=300.0]")).count());
		assertTrue(output("[Steve] packet PacketPlayOutEntityTeleport").get(0).endsWith(" b=32 c=64 d=736"));
		run("as Steve ubb toggle", "world Steve nether", "world Alex nether");
		assertEquals(1, output("[Steve] packet PacketPlayOutEntityDestroy").size());
		assertEquals(1, output("[Steve] packet PacketPlayOutSpawnEntityLiving").size());
		assertEquals(2, output("[Alex] packet PacketPlayOutSpawnEntityLiving").size());
	}
}
