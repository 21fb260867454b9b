/*
 * Runs the whole report generator through ReportRun on fsm and error traces and checks the HTML it
 * writes: one page per fsm run, one per failure, and the links between them. Pages are read as
 * windows-1251 text and compared with exact fragments of markup, so a template change shows up
 * here. assertLinksResolve follows each href of a page and checks that the target file exists, and
 * so does its anchor when the link has one.
 */
package com.galdafen.aspectrace.sampleApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class FsmReportTest {
	/**
	 * Group 1 is the file part of an href, up to a '#' or the closing quote, and group 2 is the
	 * anchor, or null when there is none. For href="../scenario/fsm-report-0.html#1", group 1 is
	 * "../scenario/fsm-report-0.html" and group 2 is "1".
	 */
	private static final Pattern HREF = Pattern.compile("href=\"([^\"#]*)(?:#([^\"]*))?\"");

	/** Each link of the page opens an existing page and, when it has one, an existing anchor. */
	private static int assertLinksResolve(ReportRun run, String path) throws Exception {
		Matcher m = HREF.matcher(run.page(path));
		int links = 0;
		for (; m.find(); links++) {
			// Targets resolve against the folder of the linking page, so "../error/failure-1.html"
			// from scenario/ lands in error/.
			File target = new File(new File(run.dir, path).getParentFile(), m.group(1));
			assertTrue(path + " -> " + m.group(1), target.isFile());
			if (m.group(2) != null) {
				String page = new String(java.nio.file.Files.readAllBytes(target.toPath()), "windows-1251");
				// An anchor counts as found when the target page contains name="anchor".
				assertTrue(path + " -> #" + m.group(2), page.contains("name=\"" + m.group(2) + "\""));
			}
		}
		// The count lets callers also pin how many links a page has.
		return links;
	}

	/**
	 * Two fsm runs are interleaved on channels a and b. 'stuck <hinge>' fails inside Door's
	 * transition 'open' on channel a. 'jammed' fails on channel b outside any transition. The &lt;
	 * entities check that the text is escaped again in the HTML.
	 */
	private static final String TWO_RUNS =
		"<start aspect='fsm' channel='a' name='Door'/>\n"
		+ "<start aspect='fsm' channel='b' name='Lock'/>\n"
		+ "<state aspect='fsm' channel='a' fsm='Door' id='0' name='Closed'/>\n"
		+ "<transition aspect='fsm' channel='a' kind='start' name='open'/>\n"
		+ "<itervar aspect='fsm' channel='a' type='int' name='width' value='3'/>\n"
		+ "<failure aspect='error' channel='a' text='stuck &lt;hinge&gt;'/>\n"
		+ "<transition aspect='fsm' channel='a' kind='end' name='open'/>\n"
		+ "<state aspect='fsm' channel='a' fsm='Door' id='1' name='Open'/>\n"
		+ "<failure aspect='error' channel='b' text='jammed'/>\n"
		+ "<summary aspect='fsm' channel='b'><item name='turns'>2</item><item name='keys'>1</item></summary>\n"
		+ "<browser aspect='fsm' channel='b' level='warning' text='key lost'/>\n"
		+ "<end aspect='fsm' channel='b'/>\n"
		+ "<end aspect='fsm' channel='a'/>";

	@Test
	public void writesAPagePerFsmRunLinkedWithTheFailures() throws Exception {
		// The error->fsm reference is set here, and the cross links checked below come from this
		// run.
		ReportRun run = new ReportRun(TWO_RUNS, "reference.1 = error->fsm\n");

		// Pages are numbered in start order: Door is fsm-report-0 and Lock is fsm-report-1.
		String door = run.page("scenario/fsm-report-0.html");
		assertTrue(door.contains("<title>FSM traverse history: Door in channel a</title>"));
		// The transition gets the anchor name "1" that failure pages point at. The itervar shows
		// as the method's parameter. The failure link sits between the transition and the next
		// state.
		assertTrue(door.contains("<b>State:</b> Closed<br>\n<br><a class=\"transition\" name=\"1\"/>Transition 1:</a><br>\n"
				+ "<b>Scenario method:</b> open( int width = 3 )<br>\n<a href=\"../error/failure-1.html\">Error #1</a><br>\n"
				+ "<b>State:</b> Open"));
		// Error #2 happened on channel b, so only Lock's page lists it.
		assertFalse(door.contains("Error #2"));
		String lock = run.page("scenario/fsm-report-1.html");
		// Summary items keep their order in the trace.
		assertTrue(lock.contains("<tr><td>turns = 2\n<tr><td>keys = 1\n"));
		assertTrue(lock.contains("Browser message: key lost (severity: warning)"));
		// A failure outside any transition comes last on its run's page.
		assertTrue(lock.endsWith("<a href=\"../error/failure-2.html\">Error #2</a><br>\n</body></html>\n"));

		String inside = run.page("error/failure-1.html");
		assertTrue(inside.contains("<pre>stuck &lt;hinge&gt;</pre>"));
		// The failure inside the transition links both to Door's run and to transition 1. The
		// failure on channel b links only to Lock.
		assertTrue(inside.contains("<b>FSM</b> Door</a>"));
		assertTrue(inside.contains("<b>FSM</b> Door, <b>transition</b> 1</a>"));
		String outside = run.page("error/failure-2.html");
		assertTrue(outside.contains("<b>FSM</b> Lock</a>"));
		assertFalse(outside.contains("transition"));
		assertFalse(outside.contains("Door"));
		// Exact counts for the three pages; index.html gets only a lower bound, leaving room for
		// its other links.
		assertEquals(3, assertLinksResolve(run, "error/failure-1.html"));
		assertEquals(2, assertLinksResolve(run, "error/failure-2.html"));
		assertEquals(3, assertLinksResolve(run, "scenario/fsm-report-0.html"));
		assertTrue(assertLinksResolve(run, "index.html") >= 4);
	}

	@Test
	public void settingsTurnOffFailureLinksAndTransitionTagsAndDetailIds() throws Exception {
		// Turns off failure links on fsm pages, turns off transition tags, and asks for ids that
		// name the trace file and the channel.
		ReportRun run = new ReportRun(TWO_RUNS, "reference.1 = error->fsm\n"
				+ "FsmGraphProcessor.track.failures = false\n"
				+ "FsmGraphProcessor.generate.transition.tags = false\n"
				+ "FsmGraphProcessor.generate.detailed.ids = true\n");

		assertFalse(run.page("scenario/fsm-report-0.html").contains("Error #"));
		assertFalse(run.page("scenario/fsm-report-1.html").contains("Error #"));
		String inside = run.page("error/failure-1.html");
		// The trace file is named run plus System.nanoTime(), so its digits are matched with \d+.
		assertTrue(inside, inside.matches("(?s).*<b>FSM</b> Door in trace run\\d+\\.xml, channel a</a>.*"));
		assertFalse(inside.contains("transition"));
	}

	@Test
	public void aTransitionTagGoesWithItsFsm() throws Exception {
		// The failure comes after Door's run has ended, while its transition is still open.
		ReportRun run = new ReportRun(
			"<start aspect='fsm' channel='a' name='Door'/>\n"
			+ "<transition aspect='fsm' channel='a' kind='start' name='open'/>\n"
			+ "<end aspect='fsm' channel='a'/>\n"
			+ "<failure aspect='error' channel='a' text='after the run'/>", "reference.1 = error->fsm\n");

		// No References section means the open transition did not outlive its fsm run.
		assertFalse(run.page("error/failure-1.html").contains("References"));
	}

	@Test
	public void aRejectedFsmMessageIsReportedAndTheReportStillWritten() throws Exception {
		String start = "<start aspect='fsm' channel='a' name='Door'/>\n"
			+ "<state aspect='fsm' channel='a' fsm='Door' id='0' name='Closed'/>\n";
		// A state message between a transition's start and its end is rejected.
		ReportRun inTransition = new ReportRun(start
			+ "<transition aspect='fsm' channel='a' kind='start' name='open'/>\n"
			+ "<state aspect='fsm' channel='a' fsm='Door' id='1' name='Open'/>", "");
		assertTrue(inTransition.out, inTransition.out.contains("State inside transition\n  in run"));
		assertTrue(inTransition.out, inTransition.out.matches("(?s).*\\.xml, line 5, column \\d+.*Report was generated.*"));
		// The state before the rejected message still reaches the page.
		assertTrue(inTransition.page("scenario/fsm-report-0.html").contains("<b>State:</b> Closed"));

		// jump is not an fsm node the processor handles.
		ReportRun unsupported = new ReportRun(start + "<jump aspect='fsm' channel='a'/>", "");
		assertTrue(unsupported.out, unsupported.out.contains("Unsupported fsm node: jump"));
		assertTrue(unsupported.out, unsupported.out.contains("Report was generated"));
		assertTrue(unsupported.page("scenario/fsm-report-0.html").contains("<b>State:</b> Closed"));
	}
}
