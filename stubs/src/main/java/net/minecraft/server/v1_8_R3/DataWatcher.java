// Stand-in for the Minecraft server: net.minecraft.server.v1_8_R3.DataWatcher
package net.minecraft.server.v1_8_R3;

import java.util.Map;
import java.util.TreeMap;

public class DataWatcher {
	private final Map<Integer, Object> values = new TreeMap<>();

	public DataWatcher(Entity entity) {
	}

	/**
	 * A repeated index overwrites the value here, while the server's DataWatcher throws on a
	 * duplicate id.
	 */
	public void a(int index, Object value) {
		values.put(index, value);
	}

	@Override
	public String toString() {
		return values.toString();
	}

	public static class WatchableObject {
		private final int type, index;
		private final Object value;

		public WatchableObject(int type, int index, Object value) {
			this.type = type;
			this.index = index;
			this.value = value;
		}

		@Override
		public String toString() {
			return index + "=" + value;
		}
	}
}
