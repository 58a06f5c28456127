/*
 * Drives the plug-in with scripted console lines and checks the boss bars a player ends up with.
 * The tests cover title animation, colour thresholds, style, progress from numbers or
 * placeholders, flags, permissions, world filters and the event-triggered bars.
 */
package me.lorvinia.ultimatebossbar;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.Test;

class AnimatedBossBarTest extends PluginTest {

	/**
	 * With update-delay 2 a frame lasts three ticks. After 2 ticks the first frames still show,
	 * the third tick brings the next ones, and three ticks later they wrap around. The second bar
	 * stays on X because frame 2 is missing, so Z is never reached. Quoted keys count like
	 * numbers, and & colour codes become §.
	 */
	@Test
	void titleFramesAdvanceEveryUpdateDelayPlusOneTicksUpToTheFirstGap() throws IOException {
		start("bars: [{title: {1: A, 2: '&aB'}, update-delay: 2}, {title: {1: X, 3: Z}, update-delay: 0},"
				+ " {title: {'1': P, '2': Q}, update-delay: 2}]");
		run("join Steve", "tick 2");
		assertEquals(asList("A", "X", "P"), titles("Steve"));
		run("tick 1");
		assertEquals(asList("§aB", "X", "Q"), titles("Steve"));
		run("tick 3");
		assertEquals(asList("A", "X", "P"), titles("Steve"));
	}

	/**
	 * A plain colour name applies at any progress. A threshold list picks the entry that covers
	 * the progress: health 20 is within 25 and gives RED, while 60 is only within 100 and gives
	 * GREEN.
	 */
	@Test
	void colourIsFixedOrChosenByProgress() throws IOException {
		start("bars: [{title: A, color: red}, {title: B, color: '25=RED,100=GREEN', health: 20},"
				+ " {title: C, color: '25=RED,100=GREEN', health: 60}]");
		run("join Steve");
		assertEquals(BarColor.RED, bar("Steve", "A").getColor());
		assertEquals(BarColor.RED, bar("Steve", "B").getColor());
		assertEquals(BarColor.GREEN, bar("Steve", "C").getColor());
	}

	/**
	 * Bad parts are logged in upper case and skipped: 'x=RED' has no number, '50=nope' has no
	 * colour and 'oops' has no '='. The valid 50=BLUE still covers health 40. Health 80 lies above
	 * every threshold and 'oops' is no colour, so both fall back to PINK.
	 */
	@Test
	void colourThresholdsSkipInvalidPartsAndFallBackToPink() throws IOException {
		start("bars: [{title: A, color: 'x=RED,50=BLUE,50=nope,oops', health: 40},"
				+ " {title: B, color: '50=BLUE', health: 80}, {title: C, color: oops}]");
		run("join Steve");
		assertEquals(BarColor.BLUE, bar("Steve", "A").getColor());
		assertEquals(BarColor.PINK, bar("Steve", "B").getColor());
		assertEquals(BarColor.PINK, bar("Steve", "C").getColor());
		assertFalse(output("Not a number: 'X'").isEmpty());
		assertFalse(output("Not a color: 'NOPE'").isEmpty());
		assertFalse(output("Invalid part: 'OOPS'").isEmpty());
	}

	/**
	 * The name segmented-6 maps to SEGMENTED_6, while an unknown name logs a warning and leaves
	 * the default SOLID.
	 */
	@Test
	void styleIsReadByNameAndAnUnknownOneStaysSolid() throws IOException {
		start("bars: [{title: A, style: segmented-6}, {title: B, style: wavy}]");
		run("join Steve");
		assertEquals(BarStyle.SEGMENTED_6, bar("Steve", "A").getStyle());
		assertEquals(BarStyle.SOLID, bar("Steve", "B").getStyle());
		assertFalse(output("Couldn't find Style by id wavy!").isEmpty());
	}

	/**
	 * Progress is health divided by max-health: 30/60 = 0.5, and with placeholders 5/20 = 0.25
	 * once the tick re-reads them.
	 */
	@Test
	void healthAndMaxHealthComeFromNumbersAndPlaceholders() throws IOException {
		start("bars: [{title: A, health: 30, max-health: 60},"
				+ " {title: B, health: '%player_hp%', max-health: '%player_max%', update-delay: 0}]");
		run("join Steve", "set Steve hp 5", "set Steve max 20", "tick 1");
		assertEquals(0.5, bar("Steve", "A").getProgress());
		assertEquals(0.25, bar("Steve", "B").getProgress());
	}

	/**
	 * Bars A and B fail to load and are dropped, each with one logged cause. C's placeholder
	 * resolves to 'many', which gives progress 0 instead of dropping the bar. An unclosed
	 * placeholder in a title only warns and is shown as written.
	 */
	@Test
	void healthMustBeANumberOrHoldClosedPlaceholders() throws IOException {
		start("bars: [{title: A, health: lots}, {title: B, health: '%player_hp'}, {title: C, health: '%player_hp%'},"
				+ " {title: 'Hi %player_name'}]");
		run("set Steve hp many", "join Steve");
		assertEquals(asList("C", "Hi %player_name"), titles("Steve"));
		assertEquals(1, output("Cause: lots is not a number!").size());
		assertEquals(1, output("Cause: Unclosed placeholder: %player_hp").size());
		assertEquals(1, output("WARNING: Unclosed placeholder: %player_name").size());
		assertEquals(0, bar("Steve", "C").getProgress());
	}

	/**
	 * The result is clamped into 0..1: -5 gives 0, 150 gives 1, 0 over 0 gives 1 and a negative
	 * maximum gives 0.
	 */
	@Test
	void progressIsClampedBetweenZeroAndOne() throws IOException {
		start("bars: [{title: A, health: -5}, {title: B, health: 150}, {title: C, health: 0, max-health: 0},"
				+ " {title: D, health: 5, max-health: -1}]");
		run("join Steve");
		assertEquals(0, bar("Steve", "A").getProgress());
		assertEquals(1, bar("Steve", "B").getProgress());
		assertEquals(1, bar("Steve", "C").getProgress());
		assertEquals(0, bar("Steve", "D").getProgress());
	}

	/**
	 * The words yes, enable, allow and on turn a flag on, matched ignoring case. The values '1'
	 * and 'false' leave it off.
	 */
	@Test
	void darkenSkyAndCreateFogAreOnForTheWordsThatCountAsTrue() throws IOException {
		start("bars: [{title: A, darken-sky: yes, create-fog: Enable}, {title: B, darken-sky: allow, create-fog: 'ON'},"
				+ " {title: C, darken-sky: '1', create-fog: 'false'}]");
		run("join Steve");
		for (String title : asList("A", "B")) {
			assertTrue(bar("Steve", title).hasFlag(BarFlag.DARKEN_SKY));
			assertTrue(bar("Steve", title).hasFlag(BarFlag.CREATE_FOG));
		}
		assertFalse(bar("Steve", "C").hasFlag(BarFlag.DARKEN_SKY));
		assertFalse(bar("Steve", "C").hasFlag(BarFlag.CREATE_FOG));
	}

	/**
	 * Without vip only the negated bar B shows. After vip is granted, the tick swaps B for A, and
	 * the respawn shows nothing because C's negated permission now fails.
	 */
	@Test
	void aPermissionShowsTheBarAndItsNegationHidesIt() throws IOException {
		start("bars: [{title: A, permission: vip, update-delay: 0}, {title: B, permission: -vip, update-delay: 0},"
				+ " {title: C, permission: -vip, display: on-respawn}]");
		run("join Steve");
		assertEquals(asList("B"), titles("Steve"));
		run("perm Steve vip", "tick 1", "respawn Steve");
		assertEquals(asList("A"), titles("Steve"));
	}

	/**
	 * The global disabled-worlds hides A in the nether. B's enabled-worlds win over its own
	 * disabled-worlds, so B shows only there. C's own filter replaces the global one, so C shows
	 * in both worlds. Names match ignoring case.
	 */
	@Test
	void worldFiltersAreGlobalOrPerBarAndEnabledWorldsWinIgnoringCase() throws IOException {
		start("disabled-worlds: [Nether]\nbars: [{title: A, update-delay: 0},"
				+ " {title: B, enabled-worlds: [NETHER], disabled-worlds: [nether], update-delay: 0},"
				+ " {title: C, disabled-worlds: [end], update-delay: 0}]");
		run("join Steve");
		assertEquals(asList("A", "C"), titles("Steve"));
		run("world Steve nether", "tick 1");
		assertEquals(asList("B", "C"), titles("Steve"));
	}

	/**
	 * A join shows the on-join and on-first-join bars for 5 ticks, and they are gone after the
	 * fifth. on_rejoin fires only on a later join. Display names accept - or _ and any case.
	 */
	@Test
	void eventBarsShowOnTheirTriggerForTheirDuration() throws IOException {
		start("bars: [{title: join, display: on-join, duration: 5}, {title: rejoin, display: on_rejoin, duration: 5},"
				+ " {title: first, display: ON-FIRST-JOIN, duration: 5}, {title: world, display: on-world-change, duration: 5},"
				+ " {title: respawn, display: on-respawn, duration: 5}, {title: break, display: on-block-break, duration: 5},"
				+ " {title: place, display: on-block-place, duration: 5}]");
		run("join Steve", "tick 4");
		assertEquals(asList("join", "first"), titles("Steve"));
		run("tick 1");
		assertEquals(Collections.emptyList(), titles("Steve"));
		run("quit Steve", "join Steve", "world Steve nether", "respawn Steve", "break Steve stone", "place Steve dirt");
		assertEquals(asList("join", "rejoin", "world", "respawn", "break", "place"), titles("Steve"));
	}

	/**
	 * The second break at tick 3 leaves one B, not two. Four ticks later the restarted duration
	 * still holds, and the toggle removes B.
	 */
	@Test
	void aRepeatedTriggerReplacesTheShownEventBarWhichTogglingStillRemoves() throws IOException {
		start("bars: [{title: B, display: on-block-break, duration: 5}]");
		run("join Steve", "perm Steve ultimatebossbar.toggle", "break Steve stone", "tick 3", "break Steve stone");
		assertEquals(asList("B"), titles("Steve"));
		run("tick 4", "as Steve ubb toggle");
		assertEquals(Collections.emptyList(), titles("Steve"));
	}

	/**
	 * Blocks may be given as a comma string or as a list. A bare type matches any data value,
	 * while 'dirt:1' needs data 1. S shows for stone:3 and dirt:1 but not for plain dirt or grass.
	 * L shows for stone and dirt:1, and its bad entries are logged and skipped.
	 */
	@Test
	void blocksMatchByTypeOrTypeAndDataFromAStringOrAList() throws IOException {
		start("bars: [{title: S, display: on-block-break, blocks: 'stone, dirt:1'},"
				+ " {title: L, display: on-block-place, blocks: [stone, 'dirt:1:x', diamond_ore]}]");
		run("join Steve", "break Steve stone:3", "break Steve dirt:1", "break Steve dirt", "break Steve grass",
				"place Steve stone", "place Steve dirt:1", "place Steve dirt:2");
		assertEquals(2, output("boss bar shown: S").size());
		assertEquals(2, output("boss bar shown: L").size());
		assertEquals(1, output("Invalid data value: x").size());
		assertEquals(1, output("Unknown block ID: diamond_ore").size());
	}

	/**
	 * A LOWEST-priority listener cancels every break, so B never shows. R is skipped while the
	 * player is toggled off and appears once toggling turns bars back on.
	 */
	@Test
	void cancelledEventsAndToggledOffPlayersGetNoEventBar() throws IOException {
		start("bars: [{title: B, display: on-block-break}, {title: R, display: on-respawn}]");
		server.getPluginManager().registerEvent(BlockBreakEvent.class, new Listener() {}, EventPriority.LOWEST,
				(listener, event) -> ((Cancellable) event).setCancelled(true), null);
		run("join Steve", "perm Steve ultimatebossbar.toggle", "break Steve stone", "as Steve ubb toggle", "respawn Steve");
		assertTrue(output("boss bar shown").isEmpty());
		run("as Steve ubb toggle", "respawn Steve");
		assertEquals(asList("R"), titles("Steve"));
	}
}
