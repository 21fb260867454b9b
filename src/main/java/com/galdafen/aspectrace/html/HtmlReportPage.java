package com.galdafen.aspectrace.html;

import com.galdafen.aspectrace.sampleApp.FsmGraphProcessor;
import com.galdafen.aspectrace.sampleApp.SummaryCollector;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * HTML page of the report. Subclasses write the body; the generator writes the rest of the
 * page around it.
 */
public abstract class HtmlReportPage implements ReportPage {
	private String path;
	private String title;
	private String style;
	private String associatedChannel;
	/**
	 * Empty rather than null, so the references loop needs no null check.
	 */
	private String[] tagMarks = new String[0];
	private ReportGenerator generator;
	private HtmlReportPage parent;

	public abstract void generatePageBody(PrintWriter pw);

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @param style path of the stylesheet from the report root
	 */
	public void setStyle(String style) {
		this.style = style;
	}

	public String getAssociatedChannel() {
		return associatedChannel;
	}

	public void setAssociatedChannel(String channel) {
		this.associatedChannel = channel;
	}

	public String[] getTagMarks() {
		return tagMarks;
	}

	public void setTagMarks(String[] tagMarks) {
		this.tagMarks = tagMarks;
	}

	public ReportGenerator getGenerator() {
		return generator;
	}

	public void setGenerator(ReportGenerator generator) {
		this.generator = generator;
	}

	/**
	 * @return the folder depth of the page; a section takes the level of its parent page
	 */
	public int getLevel() {
		// Walks up to the top page; without a parent this is 0. Pages kept in a folder override
		// it.
		return parent == null ? 0 : parent.getLevel();
	}

	/**
	 * @return the aspect whose references this page lists, or null
	 */
	public String getAspect() {
		return null;
	}

	/**
	 * Makes this page a section rendered inside another page.
	 */
	public void setParent(HtmlReportPage parent, String mark) {
		// The parent's path is copied now. Setting the parent's path later does not change this
		// page.
		this.parent = parent;
		setPath(parent.getPath());
	}

	public void generatePageHead(PrintWriter pw) {
		pw.println("<title>" + FsmGraphProcessor.escapeHtml(title) + "</title>");
		if (style != null)
			pw.println("<link rel=\"stylesheet\" type=\"text/css\" href=\""
					+ SummaryCollector.getRelativePath(getLevel()) + style + "\">");
	}

	/**
	 * Needs a generator, so call it only after the page has been added to one. The references list
	 * comes after the body and before the closing tags.
	 */
	public void generatePage(PrintWriter pw) {
		pw.println("<html><head>");
		// The same charset the generator uses to write the file.
		pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + generator.charset + "\">");
		generatePageHead(pw);
		pw.println("</head><body>");
		generatePageBody(pw);
		generator.generateReferences(this, pw);
		pw.println("</body></html>");
	}

	/**
	 * @return a link from page <code>from</code> to this page, with the title as text
	 */
	public String generateRef(HtmlReportPage from, String mark) {
		return generateTextRef(from, mark, FsmGraphProcessor.escapeHtml(title));
	}

	/**
	 * @return a link from page <code>from</code> to this page, at the anchor <code>mark</code>
	 * unless it is null
	 */
	public String generateTextRef(HtmlReportPage from, String mark, String text) {
		// text goes in unescaped, so callers escape it. path is relative to the root, so the
		// prefix comes from from's level. Example: from a level 1 page, path
		// "error/failure-2.html" and mark "m" give "../error/failure-2.html#m".
		return "<a href=\"" + SummaryCollector.getRelativePath(from.getLevel()) + path
				+ (mark == null ? "" : "#" + mark) + "\">" + text + "</a>";
	}

	/**
	 * Page whose body is written while the trace is processed: a generator starts it into a
	 * buffer when it first takes the page, and the buffer is the body at generation.
	 */
	public static abstract class Streamable extends HtmlReportPage {
		protected PrintWriter pw;
		private StringWriter buffer;

		public Streamable(String path) {
			setPath(path);
		}

		/**
		 * Writes the beginning of the body and keeps pw for what follows.
		 */
		public abstract void startBody(PrintWriter pw);

		@Override
		public void setGenerator(ReportGenerator generator) {
			super.setGenerator(generator);
			// The buffer is made once, so adding the page to a second generator does not start the
			// body again.
			if (buffer == null) {
				buffer = new StringWriter();
				startBody(new PrintWriter(buffer));
			}
		}

		@Override
		public void generatePageBody(PrintWriter pw) {
			pw.write(buffer.toString());
		}
	}
}
