package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.AspectListener;

/**
 * Interface to be implemented by users of requirement trace aspect. Its methods are invoked
 * for start, db, pass and fail nodes of the requirement trace. 
 */
public interface RequirementListener extends AspectListener {
	public void processRequirementStart(RequirementStartMessage requirementMessage);
	public void processRequirementDb(String id, String dbName, String location);
	public void processRequirementPassed(String id, String db);
	public void processRequirementFailed(String id, String db, String message);
	}
