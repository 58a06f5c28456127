package me.lorvinia.animationlib.animation;

public interface IAnimatable<T> {

	/**
	 * Called once per update run; true when the value changed.
	 */
	boolean tick();

	boolean isAnimated();

	/**
	 * Ticks true once every delay + 1 runs, so 0 ticks on every run.
	 */
	static IAnimatable<?> timer(int delay) {
		return new IAnimatable<Object>() {
			private int currentTick = 0;

			@Override
			public boolean tick() {
				if (currentTick++ == delay) {
					currentTick = 0;
					return true;
				}
				return false;
			}

			@Override
			public boolean isAnimated() {
				return true;
			}
		};
	}
}
