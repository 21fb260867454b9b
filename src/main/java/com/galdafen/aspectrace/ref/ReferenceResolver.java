package com.galdafen.aspectrace.ref;

/**
 * Finds the target of a reference (a tag mark) made in a channel.
 */
public interface ReferenceResolver<T> {
	/**
	 * @return the target, or null when ref is not one of this resolver's
	 */
	public T resolve(String channel, String ref);
}
