/*
 * Start of an FSM run; FsmAdapter fills fullName from the name attribute of the start node.
 */
package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.AspectMessage;

/**
 * Start of an FSM run.
 */
public class FsmStartMessage extends AspectMessage {
	String fullName;

	FsmStartMessage(AspectAdapter adapter) {
		super(adapter);
	}

	public String getFullName() {
		return fullName;
	}
}
