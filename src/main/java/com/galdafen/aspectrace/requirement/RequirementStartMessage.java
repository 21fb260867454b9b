/*
 * Is the message handed to listeners for start nodes. RequirementAdapter sets only name, so
 * targetAspect and elementChain stay null on messages it builds. getElementChain returns a clone
 * of the stored array.
 */
package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.AspectMessage;

/**
 * Requirement trace aspect message derived from requirement trace node.
 */
public class RequirementStartMessage extends AspectMessage {
	String targetAspect;
	String name;	
	String[] elementChain;
	RequirementStartMessage(AspectAdapter adapter) {
		super(adapter);
				
	}
	public String getTargetAspect() {
		return targetAspect;
	}
	public String getName() {
		return name;
	}
	public String[] getElementChain() {
		return elementChain.clone();
	}	
}
