/*
 * Runs the report generator end to end through ReportRun. One run uses a trace that touches the
 * requirement, fsm and error aspects, and another uses an empty trace with stylesheet settings.
 * The tests check which pages are written, that each page ends its HTML, and the links between the
 * requirement, fsm and failure pages.
 */
package com.galdafen.aspectrace.sampleApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class GenerateReportTest {

	@Test
	public void writesTheReportOfATrace() throws Exception {
		// The db file must exist before the run, because the trace's db message points to it by
		// location.
		ReportRun.write("db.xml", "<requality><req req=\"R1\"><name>Open</name><desc>Opens it</desc></req></requality>");
		ReportRun run = new ReportRun(
			"<start aspect='requirement' name='OpenTest'/>\n"
			+ "<db aspect='requirement' dbid='main' location='db.xml'/>\n"
			+ "<start aspect='fsm' channel='c' name='Door'/>\n"
			+ "<state aspect='fsm' channel='c' fsm='Door' id='0' name='Closed'/>\n"
			+ "<transition aspect='fsm' channel='c' kind='start' name='open'/>\n"
			+ "<pass aspect='requirement' db='main' qid='R1'/>\n"
			+ "<failure aspect='error' channel='c' text='Door stuck'/>\n"
			+ "<transition aspect='fsm' channel='c' kind='end' name='open'/>\n"
			+ "<end aspect='fsm' channel='c'/>",
			"reference.1 = error->fsm\n");

		assertTrue(run.out, run.out.contains("Report was generated"));
		for (String page : new String[] { "index.html", "requirements.html", "requirements/main.html",
				"scenario/fsm-report-0.html", "error/failure-1.html" }) {
			// trim() lets trailing newlines pass; a page that ends with </body></html> was written
			// through to the end.
			assertTrue(page, run.page(page).trim().endsWith("</body></html>"));
		}
		assertTrue(new File(run.dir, "report.css").isFile());
		// The columns are passed, failed and uncovered: R1 is the only requirement and it passed,
		// which gives 1, 0, 0.
		assertTrue(run.page("index.html").contains("<a href=\"requirements/main.html\">main</a><td>1<td>0<td>0"));
		assertTrue(run.page("requirements/main.html").contains("<td>R1<td>Open<td>Opens it<td>passed<td>OpenTest"));
		String fsm = run.page("scenario/fsm-report-0.html");
		assertTrue(fsm.contains("<b>State:</b> Closed"));
		assertTrue(fsm.contains("<b>Scenario method:</b> open<br>\n<a href=\"../error/failure-1.html\">Error #1</a>"));
		String failure = run.page("error/failure-1.html");
		assertTrue(failure.contains("Door stuck"));
		// The link points at anchor 1 on the fsm page, the first transition of the run.
		assertTrue(failure.contains("<a href=\"../scenario/fsm-report-0.html#1\"><b>FSM</b> Door, <b>transition</b> 1</a>"));
	}

	@Test
	public void copiesAStylesheetFileThatThePropertiesName() throws Exception {
		ReportRun.write("my.css", "h1 { color: red; }");
		// An empty trace is enough here: styleFilePath.in names the source file and
		// styleFilePath.out its path inside the report folder.
		ReportRun run = new ReportRun("", "styleFilePath.in = my.css\nstyleFilePath.out = style/my.css\n");

		assertTrue(run.out, run.out.contains("Report was generated"));
		assertEquals("h1 { color: red; }", run.page("style/my.css"));
	}
}
