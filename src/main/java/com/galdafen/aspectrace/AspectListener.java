package com.galdafen.aspectrace;

/**
 * Base interface of the processors that receive typed messages from aspect adapters.
 * Both methods are called for every trace file; traceDesc is the file's path.
 */
public interface AspectListener {
	public void processingStarted(String traceDesc);
	/**
	 * normally is false when reading or dispatching the file threw. This method is called even
	 * then.
	 */
	public void processingFinished(String traceDesc, boolean normally);
}
