package me.lorvinia.animationlib;

public interface Nagger {

	/**
	 * Turns every report into an IllegalArgumentException with the message.
	 */
	Nagger ILLEGAL_ARGUMENT = message -> {
		throw new IllegalArgumentException(message);
	};

	void nag(String message);
}
