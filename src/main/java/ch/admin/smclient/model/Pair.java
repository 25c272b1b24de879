/*
 * Pair of two fixed values; equality and hash code compare both values and accept nulls via
 * Objects.equals and Objects.hash, so pairs work as map keys.
 */
package ch.admin.smclient.model;

import java.util.Objects;

/**
 * Two values; equal when both are equal.
 */
public class Pair<A, B> {

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Pair && Objects.equals(first, ((Pair<?, ?>) other).first)
				&& Objects.equals(second, ((Pair<?, ?>) other).second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}
}
