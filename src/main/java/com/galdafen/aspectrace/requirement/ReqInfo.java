/*
 * Records one coverage result: the key it was stored under (name or qid), the DB id, a placeholder
 * description, the test name current at recording, and the status. RequirementAdapter always
 * creates it with status passed or failed and passes it to SummaryCollector.addToDbList.
 */
package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.sampleApp.SummaryCollector;

public class ReqInfo {
	public String reqId;
	public String  db;
	public String dbName;
	String reqDescription; 
	String firstCovered;
	String isPassed;
	
	
	
	public ReqInfo (String reqId,  String db, String reqDescription, String firstCovered, String isPassed) {
		this.reqId = reqId;
		this.db = db;
		this.reqDescription = reqDescription;
		this.firstCovered = firstCovered;
		this.isPassed = isPassed;
	}

	public String getReqId() {
		return reqId;
	}


	public String  getReqDescription() {
		return reqDescription;
	}

	public String  isPassed() {
		return isPassed;
	}

	public String getFirstCovered() {
		return firstCovered;
	}

	/**
	 * Builds the same anchor shape as DB.DbLinkAndName, using the DB id as both the file name and
	 * the link text, with no closing tag.
	 */
	public String getDb(int level) {
		return "<a href=\"" +  SummaryCollector.getRelativePath(level) + "requirements/" + db + ".html\">" + db;
	}

	public String getDb() {
		return db;
	}
	
	

}
