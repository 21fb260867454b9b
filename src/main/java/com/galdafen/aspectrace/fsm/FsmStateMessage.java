/*
 * Holds the fsm, id and name attributes of a state node as FsmAdapter copies them; each is null
 * when the node lacks it.
 */
package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.AspectMessage;

/**
 * State reached by an FSM.
 */
public class FsmStateMessage extends AspectMessage {
	String fsm;
	String id;
	String name;

	FsmStateMessage(AspectAdapter adapter) {
		super(adapter);
	}

	public String getFsm() {
		return fsm;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
