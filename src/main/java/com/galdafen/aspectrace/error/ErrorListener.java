package com.galdafen.aspectrace.error;

import com.galdafen.aspectrace.AspectListener;

/**
 * Interface to be implemented by users of error trace aspect.
 */
public interface ErrorListener extends AspectListener {
	/**
	 * Called once per failure node, in listener registration order.
	 */
	public void processFailure(FailureMessage msg);
}
