package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.AspectMessage;

/**
 * End of the current FSM run.
 */
public class FsmEndMessage extends AspectMessage {
	/**
	 * Carries only the channel and tags of the end node.
	 */
	FsmEndMessage(AspectAdapter adapter) {
		super(adapter);
	}
}
