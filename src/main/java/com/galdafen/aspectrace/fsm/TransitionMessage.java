/*
 * Records a transition node's name attribute and whether its kind was "start"; isStart is false
 * for any other or missing kind.
 */
package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.AspectMessage;

/**
 * Start or end of an FSM transition.
 */
public class TransitionMessage extends AspectMessage {
	boolean start;
	String name;

	TransitionMessage(AspectAdapter adapter) {
		super(adapter);
	}

	public boolean isStart() {
		return start;
	}

	public String getName() {
		return name;
	}
}
