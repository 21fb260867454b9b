package com.galdafen.aspectrace.error;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TraceMessage;

import java.util.List;

/**
 * Specific aspect adapter for error trace aspect: failure nodes become {@link FailureMessage}s.
 */
public class ErrorAdapter extends AspectAdapter {
	@Override public String getAspect() {
		return "error";
	}

	@Override public Class<ErrorListener> getListenerClass() {
		return ErrorListener.class;
	}

	/**
	 * Processes failure nodes. For other types of nodes throws {@link IllegalArgumentException}
	 */
	@Override protected void processMessage(TraceMessage msg) throws IllegalArgumentException {
		super.processMessage(msg);
		// Thrown after the message is recorded. The manager appends the file position.
		if (!msg.getName().equals("failure"))
			throw new IllegalArgumentException("Unsupported error node: " + msg.getName());
		FailureMessage failure = new FailureMessage(this);
		// Null when the failure node has no text attribute.
		failure.text = msg.getAttr("text");
		for (ErrorListener lst : getListeners()) {
			lst.processFailure(failure);
		}
	}

	@SuppressWarnings("unchecked")
	@Override protected List<ErrorListener> getListeners() {
		// The cast holds because the manager attaches to this adapter only listeners that are
		// ErrorListener instances.
		return (List<ErrorListener>) super.getListeners();
	}
}
