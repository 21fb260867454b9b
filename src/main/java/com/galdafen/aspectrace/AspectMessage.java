package com.galdafen.aspectrace;

/**
 * Message built by an adapter while it handles a trace message. It takes the channel of that
 * trace message and the tags active in the channel when it is built.
 */
public class AspectMessage {
	private final AspectAdapter adapter;
	private final String channel;
	private final String[] allTags;

	public AspectMessage(AspectAdapter adapter) {
		this.adapter = adapter;
		this.channel = adapter.getChannel();
		// Snapshot at construction: tags added or removed later do not change this message.
		this.allTags = adapter.manager.getTags(channel);
	}

	public AspectAdapter getAdapter() {
		return adapter;
	}

	public String getChannel() {
		return channel;
	}

	/**
	 * Tags active in the channel when the message was built, in the order they were added.
	 */
	public String[] getAllTags() {
		// A copy, so callers cannot change the message's tags.
		return allTags.clone();
	}
}
