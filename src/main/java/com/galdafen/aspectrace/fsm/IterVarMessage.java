/*
 * Carries the type, name and value attributes of an itervar node as unparsed strings; FsmAdapter
 * sets them, and any missing one stays null.
 */
package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.AspectMessage;

/**
 * Iteration variable of the current transition.
 */
public class IterVarMessage extends AspectMessage {
	String type;
	String name;
	String value;

	IterVarMessage(AspectAdapter adapter) {
		super(adapter);
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
