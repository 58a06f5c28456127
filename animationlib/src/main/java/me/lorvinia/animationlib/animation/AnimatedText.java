package me.lorvinia.animationlib.animation;

import me.lorvinia.animationlib.Nagger;
import me.lorvinia.animationlib.placeholder.StringBundle;

public class AnimatedText extends AbsAnimatable<StringBundle> {

	private static final long serialVersionUID = 5235518796395129933L;

	private final boolean raw;

	AnimatedText(boolean raw) {
		this.raw = raw;
	}

	@Override
	protected StringBundle get(Nagger nagger, Object o) {
		// Each frame string is parsed into a StringBundle, then passed through colorAmpersands
		// unless raw, which leaves the & codes as typed.
		StringBundle bundle = StringBundle.parse(nagger, o.toString());
		return raw ? bundle : bundle.colorAmpersands();
	}
}
