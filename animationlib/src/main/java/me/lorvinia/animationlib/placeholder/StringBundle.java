package me.lorvinia.animationlib.placeholder;

import java.util.ArrayList;
import java.util.List;

import me.lorvinia.animationlib.Nagger;
import me.lorvinia.animationlib.animation.IAnimatable;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Text split into literal parts and %id% placeholders. With placeholders it counts as animated and
 * ticks on every run, so it is redrawn each update.
 */
public final class StringBundle implements IAnimatable<String> {

	private final List<Object> parts = new ArrayList<>();

	private StringBundle() {}

	/**
	 * An id is the text between two '%' without spaces. A '%' with no closing one is reported and
	 * kept as text.
	 */
	public static StringBundle parse(Nagger nagger, String text) {
		StringBundle bundle = new StringBundle();
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int end = c == '%' ? text.indexOf('%', i + 1) : -1;
			if (c == '%' && end < 0) {
				nagger.nag("Unclosed placeholder: " + text.substring(i));
			}
			String id = end < 0 ? null : text.substring(i + 1, end);
			if (id == null || id.isEmpty() || id.contains(" ")) {
				literal.append(c);
				continue;
			}
			if (literal.length() > 0) bundle.parts.add(literal.toString());
			literal.setLength(0);
			bundle.parts.add(new Placeholder(id));
			i = end;
		}
		if (literal.length() > 0) bundle.parts.add(literal.toString());
		return bundle;
	}

	public boolean containsPlaceholders() {
		return parts.stream().anyMatch(part -> part instanceof Placeholder);
	}

	public String invoke(Nagger nagger, Player who, PlaceholderContext context) {
		StringBuilder builder = new StringBuilder();
		for (Object part : parts) {
			builder.append(part instanceof Placeholder ? ((Placeholder) part).invoke(nagger, who) : part);
		}
		return builder.toString();
	}

	public String toString(Player who, PlaceholderContext context) {
		return invoke(context.getNagger(), who, context);
	}

	public StringBundle colorAmpersands() {
		parts.replaceAll(part -> part instanceof String
				? ChatColor.translateAlternateColorCodes('&', (String) part) : part);
		return this;
	}

	@Override
	public boolean tick() {
		return true;
	}

	@Override
	public boolean isAnimated() {
		return containsPlaceholders();
	}
}
