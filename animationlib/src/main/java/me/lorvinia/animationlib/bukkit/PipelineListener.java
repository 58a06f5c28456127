/*
 * Registers one Bukkit listener per newPipeline call and returns the head stage of a pipeline
 * bound to it. The same object serves as both Listener and EventExecutor, so Bukkit calls execute,
 * which casts the event to the requested class and passes it into the head. Unregistering any
 * stage built from that head removes this registration.
 */
package me.lorvinia.animationlib.bukkit;

import me.lorvinia.animationlib.util.pipeline.Pipeline;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

/**
 * Feeds every event of one class into the head of a pipeline.
 */
public final class PipelineListener<T extends Event> implements Listener, EventExecutor {

	private final Class<T> event;
	private final Pipeline<T> head = new Pipeline<>(this);

	private PipelineListener(Class<T> event) {
		this.event = event;
	}

	public static <T extends Event> Pipeline<T> newPipeline(Class<T> event, Plugin plugin) {
		return newPipeline(event, EventPriority.NORMAL, plugin);
	}

	public static <T extends Event> Pipeline<T> newPipeline(Class<T> event, EventPriority priority, Plugin plugin) {
		PipelineListener<T> listener = new PipelineListener<>(event);
		Bukkit.getServer().getPluginManager().registerEvent(event, listener, priority, listener, plugin);
		return listener.head;
	}

	@Override
	public void execute(Listener listener, Event event) {
		head.accept(this.event.cast(event));
	}
}
