package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportPage;
import com.galdafen.aspectrace.ref.ReferenceResolver;
import com.galdafen.aspectrace.requirement.AllDBReports;
import com.galdafen.aspectrace.requirement.DB;
import com.galdafen.aspectrace.requirement.DBReportPage;
import com.galdafen.aspectrace.requirement.DbInfo;
import com.galdafen.aspectrace.requirement.ReqInfo;
import com.galdafen.aspectrace.requirement.RequirementListener;
import com.galdafen.aspectrace.requirement.RequirementStartMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Processor of the requirement aspect. What it collects is kept in static fields, so that the
 * templates see it through any instance; the requirement adapter records the results itself.
 * DBs and their results are keyed by DB id.
 */
public class SummaryCollector implements RequirementListener, ReferenceResolver<HtmlReportPage> {
	/** DB id -> parsed DB */
	private static Map<String, DB> allDbList = new LinkedHashMap<String, DB>();
	/** DB id -> results recorded for it */
	private static Map<String, DbInfo> dbList = new LinkedHashMap<String, DbInfo>();
	/**
	 * Name of the last requirement started, shared by all instances.
	 */
	private static String currentTestName;

	private AllDBReports allDbReports;
	private final Map<String, DBReportPage> dbPages = new LinkedHashMap<String, DBReportPage>();

	public SummaryCollector() {
	}

	public static Map<String, DB> getAllDBList() {
		return allDbList;
	}

	public static void addToAllDBList(String id, DB db) {
		allDbList.put(id, db);
	}

	public static Map<String, DbInfo> getDbList() {
		return dbList;
	}

	/**
	 * Records a result in the DbInfo of its DB. A failure replaces an earlier result of the same
	 * requirement; a pass is kept only when the requirement has no result yet.
	 */
	public static void addToDbList(ReqInfo reqInfo) {
		DbInfo info = dbList.get(reqInfo.db);
		if (info == null) {
			dbList.put(reqInfo.db, info = new DbInfo(reqInfo.db));
			// The location is taken only when the DB was parsed before its first result arrived.
			if (allDbList.containsKey(reqInfo.db)) info.setLocation(allDbList.get(reqInfo.db).getLocation());
		}
		// The constant comes first, so a null result counts as not failed.
		if ("failed".equals(reqInfo.isPassed())) {
			info.changeReqContentToFailed(reqInfo);
		} else if (!info.getContent().containsKey(reqInfo.reqId)) {
			info.addToContent(reqInfo);
		}
	}

	public static String getCurrentTestName() {
		return currentTestName;
	}

	public static boolean isTracingRequirements() {
		// True once any DB is parsed or any result is recorded.
		return !allDbList.isEmpty() || !dbList.isEmpty();
	}

	/**
	 * @return "../" once per level: the path from a page of that level to the report root
	 */
	public static String getRelativePath(int level) {
		// Level 0 or negative gives "", and level 2 gives "../../".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < level; i++) sb.append("../");
		return sb.toString();
	}

	public void processRequirementStart(RequirementStartMessage requirementMessage) {
		currentTestName = requirementMessage.getName();
	}

	public void processRequirementDb(String id, String dbName, String location) {
	}

	public void processRequirementPassed(String id, String db) {
	}

	public void processRequirementFailed(String id, String db, String message) {
	}

	public void processingStarted(String traceDesc) {
	}

	public void processingFinished(String traceDesc, boolean normally) {
	}

	/**
	 * Resolves a DB id to the page of that DB.
	 */
	public HtmlReportPage resolve(String channel, String ref) {
		// channel is not used: an id resolves to the same page in any channel.
		DB db = allDbList.get(ref);
		return db == null ? null : getDbPage(db);
	}

	private DBReportPage getDbPage(DB db) {
		// Cached per instance, so the page resolve returns is the same object that getPages hands
		// out.
		DBReportPage page = dbPages.get(db.getId());
		if (page == null) dbPages.put(db.getId(), page = new DBReportPage(null, db.getId(), db.getId()));
		return page;
	}

	/**
	 * @return the page of all DBs and one page per parsed DB
	 */
	public ReportPage[] getPages() {
		// Created once per instance and reused on later calls.
		if (allDbReports == null) allDbReports = new AllDBReports();
		List<HtmlReportPage> pages = new ArrayList<HtmlReportPage>();
		pages.add(allDbReports);
		// Only parsed DBs get a page here. A DB with results that was never parsed is not listed.
		for (DB db : allDbList.values()) pages.add(getDbPage(db));
		return pages.toArray(new HtmlReportPage[pages.size()]);
	}
}
