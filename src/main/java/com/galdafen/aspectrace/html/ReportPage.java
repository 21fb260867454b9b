package com.galdafen.aspectrace.html;

import java.io.PrintWriter;

/**
 * A page that a {@link ReportGenerator} writes into the report directory.
 */
public interface ReportPage {
	/**
	 * @return the page's file, relative to the report directory
	 */
	public String getPath();

	/**
	 * Called when a generator takes the page.
	 */
	public void setGenerator(ReportGenerator generator);

	/**
	 * Writes the whole page.
	 */
	public void generatePage(PrintWriter pw);
}
