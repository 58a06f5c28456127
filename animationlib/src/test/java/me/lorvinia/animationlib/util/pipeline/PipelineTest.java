/*
 * Checks that a pipeline built on player join events passes on only values that pass its filter
 * step and are not caught by its exclude step, maps each survivor to a name, and receives nothing
 * after it is unregistered. Joins are driven through CraftServer.handle.
 */
package me.lorvinia.animationlib.util.pipeline;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import me.lorvinia.animationlib.bukkit.PipelineListener;

import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PipelineTest {

	@TempDir
	File dir;

	@Test
	void aPipelineFiltersExcludesMapsAndStopsWhenUnregistered() {
		CraftServer server = new CraftServer(dir, false, new PrintStream(new ByteArrayOutputStream()));
		List<String> names = new ArrayList<>();
		Pipeline<String> pipeline = PipelineListener.newPipeline(PlayerJoinEvent.class, null)
				.map(PlayerEvent::getPlayer)
				.filter(player -> player.getName().startsWith("A"))
				.exclude(player -> player.getName().endsWith("x"))
				.map(Player::getName);
		pipeline.forEach(names::add);
		// Alex starts with A but ends with x, so exclude drops it. Anna passes both steps and is
		// added. Bob fails the filter. Amy would pass, but she joins after unregister, so the list
		// ends as just Anna.
		for (String name : asList("Alex", "Anna", "Bob")) server.handle("join " + name);
		pipeline.unregister();
		server.handle("join Amy");
		assertEquals(asList("Anna"), names);
	}
}
