package com.galdafen.aspectrace.error;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.AspectMessage;

/**
 * Failure reported in the error trace aspect.
 */
public class FailureMessage extends AspectMessage {
	/**
	 * Set from the text attribute; null when that is absent.
	 */
	String text;

	FailureMessage(AspectAdapter adapter) {
		super(adapter);
	}

	public String getText() {
		return text;
	}
}
