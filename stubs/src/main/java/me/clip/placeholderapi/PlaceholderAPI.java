// Stand-in for PlaceholderAPI: me.clip.placeholderapi.PlaceholderAPI
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlaceholderAPI {
	private static final Map<String, PlaceholderHook> PLACEHOLDERS = new ConcurrentHashMap<>();

	public static Map<String, PlaceholderHook> getPlaceholders() {
		return PLACEHOLDERS;
	}
}
