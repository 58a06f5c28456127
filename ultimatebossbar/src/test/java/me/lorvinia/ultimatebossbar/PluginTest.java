package me.lorvinia.ultimatebossbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import me.lorvinia.animationlib.Nagger;

import org.bukkit.boss.BossBar;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in from its built classes on the stand-in server, as the console does.
 */
abstract class PluginTest {

	@TempDir
	File dir;
	CraftServer server;

	File configFile() {
		return new File(dir, "plugins/UltimateBossBar/config.yml");
	}

	/**
	 * Replaces the file by a move, which the plug-in's file listener does not count as an edit.
	 */
	void writeConfig(String yaml) throws IOException {
		configFile().getParentFile().mkdirs();
		File temp = new File(dir, "config.tmp");
		Files.write(temp.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
		Files.move(temp.toPath(), configFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Writes the config unless null, runs the lines before the plug-in is enabled, then enables it.
	 */
	void start(boolean legacy, String yaml, String... before) throws IOException {
		if (yaml != null) writeConfig(yaml);
		server = new CraftServer(dir, legacy, new PrintStream(new ByteArrayOutputStream()));
		run(before);
		server.load(location(UltimateBossBar.class), location(Nagger.class));
	}

	void start(String yaml, String... before) throws IOException {
		start(false, yaml, before);
	}

	private static URL location(Class<?> type) {
		return type.getProtectionDomain().getCodeSource().getLocation();
	}

	void run(String... lines) {
		for (String line : lines) server.handle(line);
	}

	List<BossBar> bars(String player) {
		return server.getBars(server.getPlayer(player));
	}

	List<String> titles(String player) {
		return bars(player).stream().map(BossBar::getTitle).collect(Collectors.toList());
	}

	BossBar bar(String player, String title) {
		return bars(player).stream().filter(bar -> bar.getTitle().equals(title)).findFirst().orElse(null);
	}

	List<String> output(String text) {
		return server.getOutput().stream().filter(line -> line.contains(text)).collect(Collectors.toList());
	}

	@AfterEach
	void stop() {
		if (server != null) server.stop();
	}
}
