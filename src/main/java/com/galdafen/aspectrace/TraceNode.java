package com.galdafen.aspectrace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of a trace: its name, attributes, child nodes and character content.
 */
public class TraceNode {
	String name;
	/**
	 * Keyed by local name, in document order. An attribute with the same local name under another
	 * namespace replaces the earlier one.
	 */
	Map<String, String> attrs = new LinkedHashMap<String, String>();
	List<TraceNode> children = new ArrayList<TraceNode>();
	/**
	 * Every character and CDATA chunk directly inside this element, including whitespace between
	 * children.
	 */
	StringBuilder text = new StringBuilder();

	TraceNode(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the attribute value, or null when the node has no such attribute.
	 */
	public String getAttr(String attr) {
		return attrs.get(attr);
	}

	/**
	 * The live list, not a copy.
	 */
	public List<TraceNode> getChildren() {
		return children;
	}

	public String getText() {
		return text.toString();
	}
}
