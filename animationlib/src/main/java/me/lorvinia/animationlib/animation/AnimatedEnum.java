/*
 * Parses frame values into constants of a given enum; a value matching no constant is reported
 * through the nagger, listing the valid ids, and replaced by defaultValue().
 */
package me.lorvinia.animationlib.animation;

import me.lorvinia.animationlib.Nagger;
import me.lorvinia.animationlib.util.StringUtil;

public class AnimatedEnum<E extends Enum<E>> extends AbsAnimatable<E> {
	
	private static final long serialVersionUID = 4105836255454150188L;
	
	private final Class<E> clazz;

	@Override
	protected E get(Nagger nagger, Object o) {
		try {
			// Input "fire-ball" is looked up as FIRE_BALL.
			return Enum.valueOf(clazz, o.toString().toUpperCase().replace("-", "_"));
		} catch (IllegalArgumentException ex) {
			nagger.nag("Couldn't find " + clazz.getSimpleName() + " by id " + o + "!");
			nagger.nag("Possible values: " + StringUtil.join(clazz.getEnumConstants(), ", ", false).toLowerCase().replace("_", "-"));
			return defaultValue();
		}
	}
	
	private AnimatedEnum(Class<E> clazz) {
		this.clazz = clazz;
	}
	
	public static <E extends Enum<E>> AnimatedEnum<E> of(Class<E> clazz) {
		return new AnimatedEnum<>(clazz);
	}
}
