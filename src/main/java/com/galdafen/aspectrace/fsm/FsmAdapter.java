/*
 * Converts each trace message of the fsm aspect into one typed message and passes it to every
 * attached FsmListener, in the order they were added. The node name picks the message kind and the
 * attributes copied into it. Any name outside the seven handled ones throws.
 */
package com.galdafen.aspectrace.fsm;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;

import java.util.List;

/**
 * Specific aspect adapter for fsm trace aspect. Each node becomes the typed message of its
 * kind and is passed to the registered listeners.
 */
public class FsmAdapter extends AspectAdapter {
	/**
	 * Key under which the manager registers this adapter; it receives the trace messages whose
	 * aspect attribute equals this value.
	 */
	@Override public String getAspect() {
		return "fsm";
	}

	@Override public Class<FsmListener> getListenerClass() {
		return FsmListener.class;
	}

	/**
	 * Processes start, end, state, transition, itervar, summary and browser nodes. For other
	 * types of nodes throws {@link IllegalArgumentException}
	 */
	@Override protected void processMessage(TraceMessage msg) throws IllegalArgumentException {
		// Must come first: each typed message's constructor takes its channel and active tags from
		// the message recorded here.
		super.processMessage(msg);
		String msgName = msg.getName();
		if (msgName.equals("start")) {
			FsmStartMessage start = new FsmStartMessage(this);
			start.fullName = msg.getAttr("name");
			for (FsmListener lst : getListeners()) lst.processFsmStart(start);
		} else if (msgName.equals("end")) {
			FsmEndMessage end = new FsmEndMessage(this);
			for (FsmListener lst : getListeners()) lst.processFsmEnd(end);
		} else if (msgName.equals("state")) {
			FsmStateMessage state = new FsmStateMessage(this);
			state.fsm = msg.getAttr("fsm");
			state.id = msg.getAttr("id");
			state.name = msg.getAttr("name");
			for (FsmListener lst : getListeners()) lst.processStateMessage(state);
		} else if (msgName.equals("transition")) {
			TransitionMessage transition = new TransitionMessage(this);
			// Only kind="start" gives true; a missing kind or any other value gives false.
			transition.start = "start".equals(msg.getAttr("kind"));
			transition.name = msg.getAttr("name");
			for (FsmListener lst : getListeners()) lst.processTransitionMessage(transition);
		} else if (msgName.equals("itervar")) {
			IterVarMessage itervar = new IterVarMessage(this);
			itervar.type = msg.getAttr("type");
			itervar.name = msg.getAttr("name");
			itervar.value = msg.getAttr("value");
			for (FsmListener lst : getListeners()) lst.processIterationVariable(itervar);
		} else if (msgName.equals("summary")) {
			FsmSummaryMessage summary = new FsmSummaryMessage(this);
			// Each child adds its name attribute mapped to its text. For duplicate names the last
			// text wins, e.g. two "steps" items with 3 and 5 leave steps=5.
			for (TraceNode item : msg.getChildren()) {
				summary.data.put(item.getAttr("name"), item.getText());
			}
			for (FsmListener lst : getListeners()) lst.processSummaryMessage(summary);
		} else if (msgName.equals("browser")) {
			FsmBrowserMessage browser = new FsmBrowserMessage(this);
			browser.level = msg.getAttr("level");
			browser.msg = msg.getAttr("text");
			for (FsmListener lst : getListeners()) lst.processBrowserMessage(browser);
		} else {
			throw new IllegalArgumentException("Unsupported fsm node: " + msgName);
		}
	}

	/**
	 * The cast holds because the manager attaches here only listeners that are instances of
	 * FsmListener.
	 */
	@SuppressWarnings("unchecked")
	@Override protected List<FsmListener> getListeners() {
		return (List<FsmListener>) super.getListeners();
	}
}
