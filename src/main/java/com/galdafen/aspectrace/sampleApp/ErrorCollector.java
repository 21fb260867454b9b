package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.error.ErrorListener;
import com.galdafen.aspectrace.error.FailureMessage;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportPage;
import com.galdafen.aspectrace.ref.ReferenceResolver;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Processor of the error aspect: one page per failure. Like {@link SummaryCollector} it keeps
 * what it collects in static fields, so every instance sees all failures.
 */
public class ErrorCollector implements ErrorListener, ReferenceResolver<HtmlReportPage> {
	/**
	 * Static, so every instance shares it. Nothing here clears it, so numbering continues across
	 * trace files.
	 */
	private static List<FailurePage> failures = new ArrayList<FailurePage>();

	public void processFailure(FailureMessage msg) {
		// The index is the current count. The first failure becomes "failure-1", at
		// error/failure-1.html, titled "Error #1".
		FailurePage page = new FailurePage(failures.size(), msg.getText());
		page.setAssociatedChannel(msg.getChannel());
		// The tags active in the channel when the failure was reported. They drive the page's
		// references.
		page.setTagMarks(msg.getAllTags());
		failures.add(page);
	}

	/**
	 * @param idx index of the failure, in the order of failures
	 */
	public FailurePage getPage(int idx) {
		return failures.get(idx);
	}

	public ReportPage[] getPages() {
		// A new array each call; failures added later are not in it.
		return failures.toArray(new HtmlReportPage[failures.size()]);
	}

	/**
	 * Resolves a failure's name ("failure-N", N from 1) to its page; a null channel on either
	 * side matches any page.
	 */
	public HtmlReportPage resolve(String channel, String ref) {
		for (FailurePage page : failures) {
			String pChan = page.getAssociatedChannel();
			// A null channel on either side matches. The first matching page in failure order
			// wins.
			if (pChan != null && channel != null && !pChan.equals(channel)) continue;
			if (ref.equals(page.name)) return page;
		}
		return null;
	}

	public void processingStarted(String traceDesc) {
	}

	public void processingFinished(String traceDesc, boolean normally) {
	}

	public static class FailurePage extends HtmlReportPage {
		String name;
		String text;

		FailurePage(int idx, String text) {
			this.name = "failure-" + (idx + 1);
			this.text = text;
			setPath("error/" + name + ".html");
			setTitle("Error #" + (idx + 1));
			setStyle(GeneralGenerateReport.CSS);
		}

		public String getAspect() {
			return "error";
		}

		public int getLevel() {
			// Matches the "error/" folder in the path, so links and the stylesheet go up one
			// level.
			return 1;
		}

		public void generatePageBody(PrintWriter pw) {
			pw.println("<h1>" + FsmGraphProcessor.escapeHtml(getTitle()) + "</h1>");
			if (getAssociatedChannel() != null)
				pw.println("<p>Channel: " + FsmGraphProcessor.escapeHtml(getAssociatedChannel()) + "</p>");
			pw.println("<pre>" + FsmGraphProcessor.escapeHtml(text) + "</pre>");
		}
	}
}
