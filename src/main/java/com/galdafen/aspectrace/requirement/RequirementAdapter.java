/*
 * Dispatches requirement trace messages by their name. A db message parses the DB file at its
 * location into a DB registered in SummaryCollector's all-DB list. Pass and fail messages become
 * ReqInfo results tagged with the current test name and added to SummaryCollector's per-DB list,
 * while a start message only notifies listeners. For each kind, listeners are notified before the
 * result is stored, and any other name throws IllegalArgumentException after the base processing
 * has run.
 */
package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TraceMessage;
import com.galdafen.aspectrace.TraceNode;
import com.galdafen.aspectrace.sampleApp.SummaryCollector;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Specific aspect adapter for requirement trace aspect. Messages for requirement trace nodes
 * are passed to registered listeners and collected in {@link SummaryCollector}. 
 */
public class RequirementAdapter extends AspectAdapter {	
	@Override public String getAspect() {
		return "requirement";
	}

	@Override public Class<RequirementListener> getListenerClass() {
		return RequirementListener.class;
	}
	
	/**
	 * Processes trace messages of start, db, pass and fail nodes. For other types of nodes throws 
	 * {@link IllegalArgumentException}
	 */ 
	@Override protected void processMessage(TraceMessage msg) throws IllegalArgumentException {
		// The base processing runs first, for every message, including those with unsupported
		// names.
		super.processMessage(msg);
		
		String msgName = msg.getName();
		
		if (msgName.equals("start")) {
			RequirementStartMessage reqMsg = new RequirementStartMessage(this);
			
 			reqMsg.name = msg.getAttr("name");
						
			for (RequirementListener lst : this.getListeners()) {
				lst.processRequirementStart(reqMsg); 				
			}
		} else if (msgName.equals("db")) {
				String id = msg.getAttr("dbid");
				String dbName = msg.getAttr("name");
				String location = msg.getAttr("location");
				// The parser fills this map with entries keyed by requirement id.
				HashMap<String,DBEntry> base = new HashMap<String,DBEntry>(); 
				XmlBdParser xbp = new XmlBdParser(location);		
				// Parse failures are only printed, so the DB is still registered, holding whatever
				// entries were stored before the failure.
				try {
					xbp.process(id, base);				
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	
				DB db = new DB(id, dbName, location, base);
				SummaryCollector.addToAllDBList(id, db);
				
				for (RequirementListener lst : this.getListeners()) {
					lst.processRequirementDb(id, dbName, location);									
				}
				
			
		} else if (msgName.equals("pass")) {
			 String id = msg.getAttr("qid");
			 String name =  msg.getAttr("name");
			 String db = msg.getAttr("db");
			 for (RequirementListener lst : this.getListeners()) {
					lst.processRequirementPassed(id, db);								
				}
			 
			 String testName = SummaryCollector.getCurrentTestName();
			 
			 ReqInfo reqInfo; 
			 // A passed result is keyed by the name attribute when present and by qid otherwise;
			 // DBEntry.isPassed tries both keys.
			 if (name != null) {
				  reqInfo = new ReqInfo(name,db, "-", testName, "passed");
			 } else {
				  reqInfo = new ReqInfo(id,db, "-", testName, "passed");
			 }
			 
			 
			 SummaryCollector.addToDbList(reqInfo);
			 
		} else if (msgName.equals("fail")) {
			String id = msg.getAttr("qid");			
			String name =  msg.getAttr("name");
			String db = msg.getAttr("db");
			String message = null;
			// Listeners are notified once per child node, and message ends up holding the last
			// child's text.
			for (TraceNode n : msg.getChildren()) {
				message = n.getText();
				for (RequirementListener lst : this.getListeners()) {
					lst.processRequirementFailed(id, db, message);				
				}
			}
			
			if(message != null) {
				String testName = SummaryCollector.getCurrentTestName();
				ReqInfo reqInfo;
				
				// For failures qid is preferred over name, the reverse of the pass branch.
				if (id != null) {
					reqInfo = new ReqInfo(id,db, "-", testName, "failed");
				} else {
					reqInfo = new ReqInfo(name,db, "-", testName, "failed");
				}
					
				SummaryCollector.addToDbList(reqInfo);
			} else {
				// This branch runs when there are no children or the last child's text is null;
				// listeners then get one more call with a null message, and the record is keyed by
				// qid.
				for (RequirementListener lst : this.getListeners()) {
					lst.processRequirementFailed(id, db, null);
				}
				String testName = SummaryCollector.getCurrentTestName();
				ReqInfo reqInfo = new ReqInfo(id,db, "-", testName, "failed");
				SummaryCollector.addToDbList(reqInfo);
			}
			
			
		} else {
			throw new IllegalArgumentException("Unsupported test node: " + msgName);
		}
	}
	
	@Override protected List<RequirementListener> getListeners() {
		// The cast relies on the registered listeners being RequirementListener instances, the
		// type named by getListenerClass.
		return (List<RequirementListener>) super.getListeners();
	}
	
}
