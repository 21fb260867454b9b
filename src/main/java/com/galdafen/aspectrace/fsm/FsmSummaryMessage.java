package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.AspectMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Summary of an FSM run: its items in trace order.
 */
public class FsmSummaryMessage extends AspectMessage {
	Map<String, String> data = new LinkedHashMap<String, String>();

	FsmSummaryMessage(AspectAdapter adapter) {
		super(adapter);
	}

	/**
	 * The live map. For a repeated name, the last value wins.
	 */
	public Map<String, String> getData() {
		return data;
	}
}
