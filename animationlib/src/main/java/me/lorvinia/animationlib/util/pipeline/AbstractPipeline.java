package me.lorvinia.animationlib.util.pipeline;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * One stage of a chain; every stage shares the chain's listener.
 */
public abstract class AbstractPipeline {

	protected final Listener listener;

	protected AbstractPipeline(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Stops the whole chain, whichever stage it is called on.
	 */
	public void unregister() {
		HandlerList.unregisterAll(listener);
	}
}
