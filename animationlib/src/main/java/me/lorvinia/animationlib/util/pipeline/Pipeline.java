/*
 * Stages form a singly linked chain. filter, map and peek each replace this stage's one next
 * consumer with a step that feeds a new stage, and return that stage so calls chain; forEach ends
 * the chain. Calling two of these on the same stage keeps only the last.
 */
package me.lorvinia.animationlib.util.pipeline;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.event.Listener;

/**
 * A stage that hands each value it receives to the one stage after it.
 */
public class Pipeline<T> extends AbstractPipeline {

	/**
	 * Values accepted before any step is attached are dropped.
	 */
	private Consumer<? super T> next = value -> {};

	public Pipeline(Listener listener) {
		super(listener);
	}

	public void accept(T value) {
		next.accept(value);
	}

	private <R> Pipeline<R> then(BiConsumer<T, Pipeline<R>> step) {
		Pipeline<R> pipeline = new Pipeline<>(listener);
		next = value -> step.accept(value, pipeline);
		return pipeline;
	}

	public Pipeline<T> filter(Predicate<? super T> predicate) {
		return then((value, pipeline) -> {
			if (predicate.test(value)) pipeline.accept(value);
		});
	}

	public Pipeline<T> exclude(Predicate<? super T> predicate) {
		return filter(predicate.negate());
	}

	public <R> Pipeline<R> map(Function<? super T, ? extends R> function) {
		// A null from the function is still passed on.
		return then((value, pipeline) -> pipeline.accept(function.apply(value)));
	}

	public Pipeline<T> peek(Consumer<? super T> consumer) {
		return then((value, pipeline) -> {
			consumer.accept(value);
			pipeline.accept(value);
		});
	}

	public void forEach(Consumer<? super T> consumer) {
		next = consumer;
	}
}
