package me.lorvinia.animationlib.config.type;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import me.lorvinia.animationlib.config.ConfigSection;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfig extends ConfigSection {

	public YamlConfig(File file) throws IllegalArgumentException {
		super(read(file));
	}

	/**
	 * An empty file gives an empty config; a file that can't be read or parsed is an
	 * IllegalArgumentException, like any other config error.
	 */
	private static Map<?, ?> read(File file) {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			Object o = new Yaml().load(in);
			return o instanceof Map ? (Map<?, ?>) o : Collections.emptyMap();
		} catch (IOException | YAMLException ex) {
			throw new IllegalArgumentException("Can't read " + file + ": " + ex.getMessage(), ex);
		}
	}
}
