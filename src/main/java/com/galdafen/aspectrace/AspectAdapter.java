package com.galdafen.aspectrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the trace messages of one aspect into typed messages for the listeners of that aspect.
 */
public abstract class AspectAdapter {
	/**
	 * Set by the manager's constructor. Messages built by this adapter read the channel tags
	 * through it.
	 */
	TraceProcessorManager manager;
	private final List<AspectListener> listeners = new ArrayList<AspectListener>();
	private TraceMessage current;

	public abstract String getAspect();

	public abstract Class<? extends AspectListener> getListenerClass();

	protected List<? extends AspectListener> getListeners() {
		return listeners;
	}

	/**
	 * Adding is idempotent: a listener equal to one already held is not added again, so it gets
	 * each message once.
	 */
	void addListener(AspectListener listener) {
		if (!listeners.contains(listener)) listeners.add(listener);
	}

	/**
	 * Records the message being handled; subclasses call it first, so that the messages they
	 * build take its channel.
	 */
	protected void processMessage(TraceMessage msg) throws IllegalArgumentException {
		current = msg;
	}

	/**
	 * Valid only after processMessage has run. Returns null when the message has no channel
	 * attribute, and all such messages then share one null channel.
	 */
	String getChannel() {
		return current.getAttr("channel");
	}

	/**
	 * Makes tag active in the channel of the message being handled; it goes when parent goes.
	 */
	public void addProcessorTag(String tag, String parent) {
		manager.addTag(getChannel(), tag, parent);
	}

	/**
	 * Removes tag, and the tags added under it, from the channel of the message being handled.
	 */
	public void removeProcessorTag(String tag, String parent) {
		manager.removeTag(getChannel(), tag);
	}
}
