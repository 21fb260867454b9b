package com.galdafen.aspectrace.ref;

/**
 * Gives the items related to a target in a channel, such as sections describing the
 * channel's current state.
 */
public interface ContextProvider<T> {
	/**
	 * @return the related items, or null when there are none
	 */
	public T[] getRelated(String channel, T target);
}
