/*
 * Collects coverage results for one DB during a run as ReqInfo records keyed by reqId. The passed,
 * failed and uncovered counts are recomputed from those records on each call rather than read from
 * the numPassed and numFailed fields. The uncovered count also depends on the parsed DB registered
 * under the same name in SummaryCollector's all-DB list.
 */
package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.sampleApp.SummaryCollector;

import java.util.HashMap;

public class DbInfo {
	
	public String name;
	public String location;
	public int numPassed;
	public int numFailed;
	public int numUncovered;
	
	public HashMap<String, ReqInfo> content = new HashMap<String, ReqInfo>();

	/**
	 * A record with an already present reqId replaces the earlier one, so the last recorded status
	 * wins.
	 */
	public void addToContent (ReqInfo ri) {
		this.content.put(ri.reqId, ri);		
	}
	
	/**
	 * Removing and then putting leaves the same final map as a single put: the stored record
	 * becomes ri.
	 */
	public void changeReqContentToFailed (ReqInfo ri) {
		this.content.remove(ri.reqId);
		this.content.put(ri.reqId, ri);
	}
	
	public HashMap<String, ReqInfo> getContent() {
		return content;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	
	public void setNumUncovered(int numUncovered) {
		this.numUncovered = numUncovered;
	}

	public String getName() {
		return name;
	}

	/**
	 * Counts the records whose status is exactly passed, for example 2 out of records passed,
	 * passed and failed.
	 */
	public int getNumPassed() {
		int result = 0;
		for (ReqInfo ri : content.values()) {
			if(ri.isPassed.equals("passed")) {
				result ++;
			}
		};
		return result;
	}

	public int getNumFailed() {
		int result = 0;
		for (ReqInfo ri : content.values()) {
			if(ri.isPassed.equals("failed")) {
				result ++;
			}
		};
		return result;
	}

	/**
	 * Starts from the number of entries parsed for this DB and subtracts each passed or failed
	 * record. For example, a DB with 5 entries, 2 passed and 1 failed gives 2.
	 */
	public int getNumUncovered() {
		int result = SummaryCollector.getAllDBList().get(this.name).getContent().size();
		for (ReqInfo ri : content.values()) {
			if(ri.isPassed.equals("failed")) {
				result --;
			}
			if(ri.isPassed.equals("passed")) {
				result --;
			}
			
			
		}
		return result;
	}
	
	public DbInfo (String name) {
		this.name = name;
	}

	public DbInfo (String name, int numPassed, int numFailed) {
		this.name = name;
		this.numPassed = numPassed;
		this.numFailed = numFailed;
	}
	/**
	 * Opens an anchor to requirements/<name>.html with the name as link text; the closing tag is
	 * not included.
	 */
	public String getLinkToReport (int level) {
		return "<a href=\"" +  SummaryCollector.getRelativePath(level) + "requirements/" + this.name + ".html\">" + this.name;
	}
	
}
