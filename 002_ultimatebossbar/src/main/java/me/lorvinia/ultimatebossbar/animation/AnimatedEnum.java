package me.lorvinia.ultimatebossbar.animation;

import me.lorvinia.ultimatebossbar.UltimateBossBar;
import me.lorvinia.ultimatebossbar.util.StringUtil;

public class AnimatedEnum<E extends Enum<E>> extends Animatable<E> {
	
	private static final long serialVersionUID = 4105836255454150188L;
	
	private final Class<E> clazz;

	@Override
	protected E convert(UltimateBossBar plugin, Object o) {
		try {
			// Ids are matched case-insensitively with dashes for underscores, e.g. "a-b" finds
			// constant A_B.
			return Enum.valueOf(clazz, o.toString().toUpperCase().replace("-", "_"));
		} catch (IllegalArgumentException ex) {
			plugin.nag("Couldn't find " + clazz.getSimpleName() + " by id " + o + "!");
			plugin.nag("Possible values: " + StringUtil.join(clazz.getEnumConstants(), ", ", false).toLowerCase().replace("_", "-"));
			// Unknown ids are reported with their accepted spellings and replaced by the default.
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
