/*
 * Holds one parsed requirement DB: its id, display name, file location and entries keyed by
 * requirement id. RequirementAdapter fills the entries through XmlBdParser.process when a db
 * message arrives, then registers the DB with SummaryCollector.
 */
package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.sampleApp.SummaryCollector;

import java.util.HashMap;

public class DB {
	
	String id;
	String name;
	String location;
	HashMap<String, DBEntry> content;
	
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public HashMap<String, DBEntry> getContent() {
		return content;
	}

	public DB (String id, String name, String location, HashMap<String, DBEntry> content) {
		this.id = id;
		this.name = name;
		this.location = location;
		this.content = content;
	}
	
	/**
	 * Builds an opening anchor to requirements/<id>.html under the relative path for the given
	 * level, followed by the link text but no closing tag. With id core and a null name, the
	 * result is the relative path followed by requirements/core.html, with core as the text.
	 */
	public String DbLinkAndName (int level) {
		String dbName = name == null ? id : name;
		return "<a href=\"" +  SummaryCollector.getRelativePath(level) + "requirements/" + id + ".html\">" + dbName; 
	}

}
