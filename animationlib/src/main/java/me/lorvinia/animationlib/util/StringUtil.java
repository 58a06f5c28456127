/*
 * Joins the String.valueOf of each element with the delimiter; unless skipNulls is set, null
 * elements appear as "null".
 */
package me.lorvinia.animationlib.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class StringUtil {

	private StringUtil() {}

	public static String join(Object[] array, String delimiter, boolean skipNulls) {
		return Arrays.stream(array).filter(o -> !skipNulls || o != null)
				.map(String::valueOf).collect(Collectors.joining(delimiter));
	}
}
