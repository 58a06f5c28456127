/*
 * Resolves a PlaceholderAPI placeholder for a player, returning its own %...% text when the
 * library is absent, no hook matches, or the hook returns null; the hook is found lazily and
 * cached, and a miss is nagged once.
 */
package me.lorvinia.animationlib.placeholder;

import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderHook;
import me.lorvinia.animationlib.Nagger;

import org.bukkit.entity.Player;

@SuppressWarnings("deprecation")
public class Placeholder implements IPlaceholder<String> {

	private static final boolean placeHolder;
	static {
		boolean flag = false;
		try {
			Class.forName("me.clip.placeholderapi.PlaceholderAPI");
			flag = true;
		} catch(Exception e) {}
		placeHolder = flag;
	}
	
	private final String plugin, name;
	
	private PlaceholderHook handle;
	
	private boolean notified = false;
	
	public Placeholder(String name) {
		// "server_online" gives plugin "server" and name "online"; with no underscore or a leading
		// one, plugin stays empty.
		int index = name.indexOf('_');
		if(index > 0) {
			this.plugin = name.substring(0, index);
			this.name = name.substring(index + 1);
		} else {
			this.plugin = "";
			this.name = name;
		}
	}
	
	@Override
	public String toString() {
		return "%" + (plugin.isEmpty() ? name : plugin + "_" + name) + "%";
	}
	
	@Override
	public String invoke(Nagger nagger, Player who) {
		if(!placeHolder) return toString(); // Don't do unnecessary steps

		// Retries each call until a hook whose key matches the plugin, ignoring case, turns up.
		if(handle == null)
			for(Map.Entry<String, PlaceholderHook> entry : PlaceholderAPI.getPlaceholders().entrySet())
				if(entry.getKey().equalsIgnoreCase(this.plugin)) {
					handle = entry.getValue();
					break;
				}
		if(handle != null) {
			String str = handle.onPlaceholderRequest(who, name);
			if(str != null) return str;
		} else if(!notified) {
			nagger.nag("Couldn't find placeholder by ID \"" + this.plugin + "_" + name + "\"!");
			notified = true;
		}
		return toString();
	}
}
