package me.lorvinia.ultimatebossbar.animation;

import me.lorvinia.ultimatebossbar.UltimateBossBar;
import me.lorvinia.ultimatebossbar.util.StringBundle;
import me.lorvinia.ultimatebossbar.util.StringUtil;

public class AnimatedText extends Animatable<StringBundle> {

	private static final long serialVersionUID = 5235518796395129933L;

	@Override
	protected StringBundle convert(UltimateBossBar plugin, Object o) {
		// Each frame string is parsed into a StringBundle, then passed through colorAmpersands.
		return StringUtil.parseBundle(plugin, o.toString()).colorAmpersands();
	}
}
