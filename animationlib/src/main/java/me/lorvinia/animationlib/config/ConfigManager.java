package me.lorvinia.animationlib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Holds one config file and its parsed form, which is read again on first use after a reload.
 */
public final class ConfigManager<T> {

	private final Function<File, T> loader;
	private File file;
	private T config;

	private ConfigManager(Function<File, T> loader) {
		this.loader = loader;
	}

	public static <T> ConfigManager<T> of(Function<File, T> loader) {
		return new ConfigManager<>(loader);
	}

	public void file(File file) {
		this.file = file;
	}

	public File file() {
		return file;
	}

	/**
	 * Writes the resource only when the file does not exist yet.
	 */
	public void saveDefaultConfig(Supplier<InputStream> resource) {
		if (file.exists()) return;
		file.getParentFile().mkdirs();
		try (InputStream in = resource.get()) {
			Files.copy(in, file.toPath());
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public void reloadConfig() {
		config = null;
	}

	public T getConfig() {
		if (config == null) config = loader.apply(file);
		return config;
	}
}
