package com.galdafen.aspectrace.common;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.AspectMessage;

/**
 * Message about a channel, common to all aspects.
 */
public class ChannelMessage extends AspectMessage {
	/**
	 * Channel and tags come from the message the adapter is handling now.
	 */
	public ChannelMessage(AspectAdapter adapter) {
		super(adapter);
	}
}
