package com.galdafen.aspectrace.requirement;

/**
 * Requirement DB file format constants.<br>
 * <pre>Supported format:
 * 
 *  ...
 *   &lt;requality&gt;
 *        &lt;req req="3-4-1-a"&amp;quot;&gt;
		&lt;name&gt; Relocate the children&lt;/name&gt;
		&lt;desc&gt; MANDATORY. Make our tree instance to be the root (parent) of child windows that it originally points to&lt;/desc&gt;
	&lt;/req&gt;
	
	&lt;req req="3-4-2-a"&amp;quot;&gt;
		&lt;name&gt; Relocate the children RTL&lt;/name&gt;
		&lt;desc&gt; In the scope of MAN.3-4-1. Relocate the children
Make our RTL tree instance to be the root of child editing windows that it originally points to.&lt;/desc&gt;
	&lt;/req&gt;
	
	&lt;req req="3-4-3-a"&amp;quot;&gt;
		&lt;name&gt; Relocate the parent&lt;/name&gt;
		&lt;desc&gt; MANDATORY. Throw an exception on attempt to assign the child window as the edit cell editor root.&lt;/desc&gt;
	&lt;/req&gt;
	
	&lt;req req="3-4-4-a"&amp;quot;&gt;
		&lt;name&gt; Relocate the parent RTL&lt;/name&gt;
		&lt;desc&gt; In the scope of MAN.3-4-3. Relocate the parent.
Make sure our RTL tree instance not to be the root (parent) of editing window for it to operate.
&lt;br&gt;
region - RTL only.&lt;/desc&gt;
	&lt;/req&gt;
	
	&lt;req req="3-4-5-a"&amp;quot;&gt;
		&lt;name&gt; Test name&lt;/name&gt;
		&lt;ldesc&gt; There was a more lengthy, multi-line description of the requirement here,
		on several lines
		and with &lt;b&gt;bold&lt;/b&gt; and &lt;i&gt;italics&lt;/i&gt;.&lt;/ldesc&gt;
	&lt;/req&gt;
&lt;/requality&gt;
*  
 *  ...
 * </pre>

 */
public interface XmlReqDBConstants {
	/**
	 * This root tag's end flushes the last pending requirement into the base.
	 */
	static final String TAGNAME_REQUALITY = "requality";
	
	static final String TAGNAME_REQUIREMENT = "req";
	static final String TAGNAME_REQUIREMENT_NAME = "name";
	static final String TAGNAME_DESC = "desc";
	static final String TAGNAME_LDESC = "ldesc";

}
