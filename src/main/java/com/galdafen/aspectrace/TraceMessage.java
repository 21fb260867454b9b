package com.galdafen.aspectrace;

/**
 * Top-level node of a trace: one message for the adapter of its aspect.
 */
public class TraceMessage extends TraceNode {
	/**
	 * The manager creates these only for elements directly under the root. Its dispatch cast
	 * relies on that.
	 */
	TraceMessage(String name) {
		super(name);
	}
}
