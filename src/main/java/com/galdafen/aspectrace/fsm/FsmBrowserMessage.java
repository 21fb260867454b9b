package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.AspectMessage;

/**
 * Message of the browser driven by an FSM.
 */
public class FsmBrowserMessage extends AspectMessage {
	/**
	 * From the level attribute; null when that is absent.
	 */
	String level;
	/**
	 * Holds the text attribute of the browser node.
	 */
	String msg;

	FsmBrowserMessage(AspectAdapter adapter) {
		super(adapter);
	}

	public String getLevel() {
		return level;
	}

	public String getMsg() {
		return msg;
	}
}
