/*
 * Carries a target aspect, a struct name and an element chain. The fields are package-private, so
 * only code in this package can set them. getElementChain returns a clone, so changes to the
 * returned array do not reach the stored one.
 */
package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.AspectMessage;

/**
 * Requirement trace aspect message derived from requirement trace node.
 */
public class RequirementMessage extends AspectMessage{
	String targetAspect;
	String structName;
	String[] elementChain;
	RequirementMessage(AspectAdapter adapter) {
		super(adapter);
				
	}
	public String getTargetAspect() {
		return targetAspect;
	}
	public String getStructName() {
		return structName;
	}
	public String[] getElementChain() {
		return elementChain.clone();
	}	
}
