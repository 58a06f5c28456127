// Stand-in for the Minecraft server: its task scheduler, driven by ticks
package org.bukkit.craftbukkit.v1_8_R3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftScheduler implements BukkitScheduler {
	private final List<Task> tasks = new CopyOnWriteArrayList<>();
	private long now;

	public void tick() {
		now++;
		for (Task t : tasks) {
			if (t.next != now || !tasks.contains(t)) continue;
			if (t.period > 0) t.next += t.period;
			else tasks.remove(t);
			t.task.run();
		}
	}

	@Override
	public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
		// Runs on the thread that calls tick, unlike Bukkit's async tasks, which run on other
		// threads.
		return new Task(task, delay, Math.max(period, 1));
	}

	@Override
	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
		return new Task(task, delay, 0);
	}

	private class Task implements BukkitTask {
		final Runnable task;
		final long period;
		long next;

		Task(Runnable task, long delay, long period) {
			this.task = task;
			this.period = period;
			next = now + Math.max(delay, 1);
			tasks.add(this);
		}

		@Override
		public void cancel() {
			tasks.remove(this);
		}
	}
}
