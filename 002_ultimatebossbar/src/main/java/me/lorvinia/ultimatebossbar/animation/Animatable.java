package me.lorvinia.ultimatebossbar.animation;

import java.util.ArrayList;
import java.util.Map;

import me.lorvinia.ultimatebossbar.UltimateBossBar;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Cycles through frames in order; get() yields the current frame, or the default when no frames
 * are loaded.
 */
public abstract class Animatable<E> extends ArrayList<E> {
	
	private static final long serialVersionUID = -7324365301382371283L;
	
	private int frame = 0;
	
	protected E defaultValue;

	public E get() {
		return (isEmpty() ? defaultValue() : get(frame));
	}
	
	public void next() {
		// Wraps to the first frame after the last, e.g. size 3 gives 0, 1, 2, 0.
		if(++frame == size())
			frame = 0;
	}
	
	protected E convert(UltimateBossBar plugin, Object o) {
		return null;
	}
	
	protected E defaultValue() {
		return defaultValue;
	}
	
	@SuppressWarnings("unchecked")
	public boolean load(UltimateBossBar plugin, Map<?, ?> section, String key, E defaultValue) {
		this.defaultValue = defaultValue;
		Object o = section.get(key);
		if(o instanceof ConfigurationSection)
			o = ((ConfigurationSection) o).getValues(false);
		// Only String, Number and Boolean frames are kept; other values are skipped.
		if(o instanceof Map<?, ?>) {
			Map<Integer, Object> map = (Map<Integer, Object>) o;
			Object val;
			// Frames are numbered 1, 2, 3, ... until the first missing one
			for(int num = 1; (val = map.get(num)) != null; num++)
				if(val instanceof String
						|| val instanceof Number
						|| val instanceof Boolean)
					add(convert(plugin, val));
			return true;
		}
		if(o instanceof String
				|| o instanceof Number
				|| o instanceof Boolean) {
			add(convert(plugin, o));
			return true;
		}
		// When the key is missing or unsupported, a non-null default becomes the only frame and
		// false is returned.
		if((defaultValue = defaultValue()) != null)
			add(defaultValue);
		return false;
	}
}
