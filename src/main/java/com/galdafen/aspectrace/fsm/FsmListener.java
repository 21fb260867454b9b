package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectListener;

/**
 * Interface to be implemented by users of fsm trace aspect. Its methods are invoked for start,
 * end, state, transition, itervar, summary and browser nodes of the fsm trace.
 */
public interface FsmListener extends AspectListener {
	/**
	 * Each method receives only nodes of its kind. An unsupported node name makes the whole trace
	 * fail instead.
	 */
	public void processFsmStart(FsmStartMessage msg);
	public void processFsmEnd(FsmEndMessage msg);
	public void processStateMessage(FsmStateMessage msg);
	public void processTransitionMessage(TransitionMessage msg);
	public void processIterationVariable(IterVarMessage msg);
	public void processSummaryMessage(FsmSummaryMessage msg);
	public void processBrowserMessage(FsmBrowserMessage msg);
}
