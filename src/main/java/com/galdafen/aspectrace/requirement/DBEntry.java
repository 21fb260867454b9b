/*
 * Represents one requirement read from a DB file, whose text fields already carry <br> in place of
 * newlines. isPassed works out its coverage status by looking it up in the per-DB results that
 * SummaryCollector holds for dbName.
 */
package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.sampleApp.SummaryCollector;

public class DBEntry {
	public String dbName;
	public String reqId;
	public String reqName;
	public String reqDesc;
	public String reqLdesc;
	public DBEntry parent; 
	
	public DBEntry(String dbName, String reqId, String reqName, String reqDesc, String reqLdesc) {
		this.dbName = dbName;
		this.reqId = reqId;
		this.reqName = reqName;
		this.reqDesc = reqDesc;
		this.reqLdesc = reqLdesc;
	}

	public String getReqId() {
		return reqId;
	}
	
	
	/**
	 * Looks for a recorded result first by name and then by reqId, and returns uncovered when
	 * neither is found. This matches RequirementAdapter, which keys passed results by the name
	 * attribute when one is present and otherwise by qid.
	 */
	public String isPassed () {
		// the name is looked up without the markup that follows it
		int cut = reqName.indexOf('<');
		// For example, a reqName of Relocate<br>more is looked up as Relocate; a name without a <
		// is used whole.
		String nameForFind = cut >= 0 ? this.reqName.substring(0, cut) : this.reqName;
		ReqInfo reqInfo = SummaryCollector.getDbList().get(this.dbName).getContent().get(nameForFind);
		String result;
		if(reqInfo != null) {
			result = reqInfo.isPassed();
		}else {
			ReqInfo reqInfoById = SummaryCollector.getDbList().get(this.dbName).getContent().get(this.reqId);
			if(reqInfoById != null) {
				result = reqInfoById.isPassed();
			}else {
				result = "uncovered";
			}
		}
		
		return result;
	}

	public String getReqName() {
		return reqName;
	}

	public String getReqDesc() {
		// An empty short description falls back to the long description.
		if("".equals(reqDesc)) {
			return getReqLdesc();
		}
		return reqDesc;
	}

	public String getReqLdesc() {
		return reqLdesc;
	}

}
