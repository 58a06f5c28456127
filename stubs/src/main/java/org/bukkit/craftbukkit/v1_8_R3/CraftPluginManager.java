// Stand-in for the Minecraft server: its event dispatch
package org.bukkit.craftbukkit.v1_8_R3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.*;
import org.bukkit.plugin.*;

public class CraftPluginManager implements PluginManager {
	private final List<Registration> registrations = new CopyOnWriteArrayList<>();

	@Override
	public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
		// The plugin argument is ignored here, whereas Bukkit's own manager refuses registration
		// from a plugin that is not enabled.
		registrations.add(new Registration(event, listener, priority, executor));
	}

	@Override
	public void callEvent(Event event) {
		for (EventPriority p : EventPriority.values()) {
			for (Registration r : registrations) {
				if (r.priority == p && r.event.isInstance(event) && registrations.contains(r)) r.executor.execute(r.listener, event);
			}
		}
	}

	public void unregister(Listener listener) {
		registrations.removeIf(r -> r.listener == listener);
	}

	private static class Registration {
		final Class<? extends Event> event;
		final Listener listener;
		final EventPriority priority;
		final EventExecutor executor;

		Registration(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor) {
			this.event = event;
			this.listener = listener;
			this.priority = priority;
			this.executor = executor;
		}
	}
}
