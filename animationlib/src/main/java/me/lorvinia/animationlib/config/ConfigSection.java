/*
 * Wraps an already-parsed map and reads values by key. It falls back to a default, or to an empty
 * list, when a value is missing or of the wrong type.
 */
package me.lorvinia.animationlib.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Values read from YAML; nested maps stay maps.
 */
public class ConfigSection {

	private final Map<?, ?> values;

	public ConfigSection(Map<?, ?> values) {
		this.values = values;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String def) {
		Object o = get(key);
		// Any non-null value is turned into text, so 5 gives "5" and a nested map gives its
		// toString.
		return o == null ? def : o.toString();
	}

	public int getInt(String key, int def) {
		Object o = get(key);
		// Non-integer numbers are truncated by intValue, so 2.7 gives 2; text such as "3" is not
		// parsed and gives def.
		return o instanceof Number ? ((Number) o).intValue() : def;
	}

	/**
	 * A new list on every call, so callers may change it.
	 */
	public List<String> getStringList(String key) {
		List<String> list = new ArrayList<>();
		Object o = get(key);
		if (o instanceof List) {
			for (Object element : (List<?>) o) {
				if (element != null) list.add(element.toString());
			}
		}
		return list;
	}

	public List<ConfigSection> getSectionList(String key) {
		List<ConfigSection> list = new ArrayList<>();
		Object o = get(key);
		if (o instanceof List) {
			for (Object element : (List<?>) o) {
				if (element instanceof Map) list.add(new ConfigSection((Map<?, ?>) element));
			}
		}
		return list;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
