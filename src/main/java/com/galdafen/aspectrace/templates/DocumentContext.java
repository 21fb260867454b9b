package com.galdafen.aspectrace.templates;

/**
 * What the report templates share: where they are found.
 */
public class DocumentContext {
	/**
	 * @return the classpath folder of the Velocity templates, ending with '/'
	 */
	public String getTemplatePackage() {
		// Relative to the classpath root, so no leading '/'; the trailing '/' lets a template name
		// follow.
		return "com/galdafen/aspectrace/templates/";
	}
}
