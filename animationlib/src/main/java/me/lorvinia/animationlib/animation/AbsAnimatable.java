/*
 * Holds an animation's frames as a list and cycles through them. load fills the list from one
 * config key, which holds either a map of numbered frames or one plain value, converting each
 * value with get(nagger, value). get() returns the current frame, or the default when the list is
 * empty. tick() calls next() only when the private timer fires.
 */
package me.lorvinia.animationlib.animation;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BiFunction;

import me.lorvinia.animationlib.Nagger;
import me.lorvinia.animationlib.config.ConfigSection;
import me.lorvinia.animationlib.placeholder.StringBundle;

import org.bukkit.configuration.ConfigurationSection;

public abstract class AbsAnimatable<E> extends ArrayList<E> implements IAnimatable<E> {
	
	private static final long serialVersionUID = -7324365301382371283L;
	
	private int frame = 0;
	
	protected E defaultValue;

	/**
	 * The delay starts at 0, so tick() advances on every run until loadAll replaces the timer.
	 */
	private IAnimatable<?> timer = IAnimatable.timer(0);

	public static <E> AbsAnimatable<E> of(BiFunction<Nagger, Object, E> function) {
		return new AbsAnimatable<E>() {
			@Override
			protected E get(Nagger nagger, Object o) {
				return function.apply(nagger, o);
			}
		};
	}

	public static AbsAnimatable<StringBundle> ofText(boolean raw) {
		return new AnimatedText(raw);
	}

	public static <E extends Enum<E>> AbsAnimatable<E> ofEnum(Class<E> clazz) {
		return AnimatedEnum.of(clazz);
	}

	/**
	 * Loads each key, animatable and default triple with the same frame delay.
	 */
	@SuppressWarnings("unchecked")
	public static void loadAll(Nagger nagger, ConfigSection section, int delay, Object... triples) {
		// Each group of three is key, animatable, default, for example "title", text, null; the
		// timer is set before load, so every entry shares the same delay.
		for (int i = 0; i < triples.length; i += 3) {
			AbsAnimatable<Object> animatable = (AbsAnimatable<Object>) triples[i + 1];
			animatable.timer = IAnimatable.timer(delay);
			animatable.load(nagger, section, (String) triples[i], triples[i + 2]);
		}
	}

	public E get() {
		return (isEmpty() ? defaultValue() : get(frame));
	}
	
	public void next() {
		// Wraps to the first frame after the last one, so with 3 frames the index runs 0, 1, 2, 0.
		if(++frame == size())
			frame = 0;
	}
	
	@Override
	public boolean tick() {
		if (!timer.tick()) return false;
		next();
		return true;
	}

	@Override
	public boolean isAnimated() {
		return size() > 1;
	}

	protected E get(Nagger nagger, Object o) {
		return null;
	}
	
	protected E defaultValue() {
		return defaultValue;
	}
	
	@SuppressWarnings("unchecked")
	public boolean load(Nagger nagger, ConfigSection section, String key, E defaultValue) {
		this.defaultValue = defaultValue;
		Object o = section.get(key);
		if(o instanceof ConfigurationSection)
			o = ((ConfigurationSection) o).getValues(false);
		if(o instanceof Map<?, ?>) {
			Map<Object, Object> map = (Map<Object, Object>) o;
			Object val;
			// Frames are numbered 1, 2, 3, ... until the first missing one; a key is the number or,
			// as in a ConfigurationSection, its text
			for(int num = 1; (val = map.containsKey(num) ? map.get(num) : map.get(Integer.toString(num))) != null; num++)
				if(val instanceof String
						|| val instanceof Number
						|| val instanceof Boolean)
					addFrame(get(nagger, val));
			// A map with no frame 1 still counts as loaded, which leaves the list empty, so get()
			// falls back to the default.
			return true;
		}
		if(o instanceof String
				|| o instanceof Number
				|| o instanceof Boolean) {
			addFrame(get(nagger, o));
			return true;
		}
		// This is reached only when the key holds no usable value: the default, which a subclass
		// may override through defaultValue(), becomes the single frame, and false tells the
		// caller that nothing was loaded.
		if((defaultValue = defaultValue()) != null)
			add(defaultValue);
		return false;
	}

	/**
	 * A frame that failed to convert is left out, so the default stands in for it.
	 */
	private void addFrame(E frame) {
		if (frame != null) add(frame);
	}
}
