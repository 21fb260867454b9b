package com.galdafen.aspectrace;

/**
 * Message telling listeners of a change of tags.
 */
public class TagMessage extends AspectMessage {
	/**
	 * The channel and tags are fixed here, so build it after the change it reports to carry the
	 * new tag set.
	 */
	public TagMessage(AspectAdapter adapter) {
		super(adapter);
	}
}
