package com.galdafen.aspectrace.html;

import com.galdafen.aspectrace.sampleApp.SummaryCollector;

import java.util.Collection;

/**
 * What the templates of a page see as $docContext.
 */
public class HeaderContext {
	private final ReportGenerator generator;
	private final HtmlReportPage page;

	public HeaderContext(ReportGenerator generator, HtmlReportPage page) {
		this.generator = generator;
		this.page = page;
	}

	/**
	 * @return the relative path from the page to the report root, such as "../"
	 */
	public String getPathToRoot() {
		// Follows the page's level, so a section gets the same path as its parent page.
		return SummaryCollector.getRelativePath(page.getLevel());
	}

	/**
	 * @return the pages of the generator, in the order they were added
	 */
	public Collection<ReportPage> getPages() {
		// The generator's live set, so pages added later also show.
		return generator.pages;
	}
}
