/*
 * Checks the requirement pages. The index gives per-db counts of passed, failed and uncovered
 * requirements. requirements.html lists every db with its location. Each db page lists every
 * requirement with its status and the test that set that status. Db files in the requality format
 * are written before each run, and the trace's db messages point at them.
 */
package com.galdafen.aspectrace.sampleApp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequirementReportTest {

	/**
	 * desc is raw markup, so a caller can pass a desc element, an ldesc element or an empty
	 * string.
	 */
	private static String req(String id, String name, String desc) {
		return "<req req=\"" + id + "\"><name>" + name + "</name>" + desc + "</req>";
	}

	@Test
	public void reportsCountsAndStatusesOfEachDb() throws Exception {
		ReportRun.write("alpha.xml", "<requality>"
			+ req("A1", "Login", "<desc>Logs in</desc>")
			+ req("A2", "Logout", "<desc>Logs out</desc>")
			+ req("A3", "Reset", "<ldesc>Resets the long way</ldesc>")
			+ req("A4", "Never", "<desc>Not traced</desc>") + "</requality>");
		// This db is indented across several lines, so whitespace between elements is read too.
		ReportRun.write("beta.xml", "<requality>\n  <req req=\"B1\">\n    <name>Other</name>\n    <desc>Other</desc>\n  </req>\n</requality>");
		// A2 is passed by its name 'Logout' rather than by a qid, and is still expected to count
		// as passed.
		ReportRun run = new ReportRun(
			"<start aspect='requirement' name='LoginTest'/>\n"
			+ "<db aspect='requirement' dbid='alpha' name='Alpha DB' location='alpha.xml'/>\n"
			+ "<db aspect='requirement' dbid='beta' location='beta.xml'/>\n"
			+ "<pass aspect='requirement' db='alpha' qid='A1'/>\n"
			+ "<start aspect='requirement' name='LogoutTest'/>\n"
			+ "<pass aspect='requirement' db='alpha' name='Logout'/>\n"
			+ "<fail aspect='requirement' db='alpha' qid='A3'><message>reset failed</message></fail>", "");

		String index = run.page("index.html");
		// For alpha, A1 and A2 passed (2), A3 failed (1) and A4 was never traced (1). beta had no
		// pass or fail and is left out of the index.
		assertTrue(index.contains("<a href=\"requirements/alpha.html\">alpha</a><td>2<td>1<td>1"));
		assertFalse(index.contains("requirements/beta.html\">beta</a><td>"));
		String all = run.page("requirements.html");
		// A db's name attribute is shown when it is given; otherwise beta falls back to its dbid.
		assertTrue(all.contains("<a href=\"requirements/alpha.html\">Alpha DB</a><td>alpha.xml<td>2<td>1<td>1"));
		assertTrue(all.contains("<a href=\"requirements/beta.html\">beta</a><td>beta.xml<td>0<td>0<td>1"));
		String alpha = run.page("requirements/alpha.html");
		assertTrue(alpha.contains("<td>A1<td>Login<td>Logs in<td>passed<td>LoginTest"));
		assertTrue(alpha.contains("<td>A2<td>Logout<td>Logs out<td>passed<td>LogoutTest"));
		// The ldesc text appears when there is no desc. Each result is credited to the test
		// started most recently before it, so A3 belongs to LogoutTest.
		assertTrue(alpha.contains("<td>A3<td>Reset<td>Resets the long way<td>failed<td>LogoutTest"));
		// An uncovered requirement shows '-' for its test.
		assertTrue(alpha.contains("<td>A4<td>Never<td>Not traced<td>uncovered<td>-"));
		assertTrue(alpha.contains("<a href=\"../requirements.html\">"));
		assertTrue(run.page("requirements/beta.html").contains("<td>B1<td>Other<td>Other<td> uncovered"));
	}

	@Test
	public void aFailureReplacesAPassAndAPassDoesNotReplaceAFailure() throws Exception {
		// Neither requirement has a description, so the description cells are empty.
		ReportRun.write("gamma.xml", "<requality>" + req("G1", "One", "") + req("G2", "Two", "") + "</requality>");
		ReportRun run = new ReportRun(
			"<db aspect='requirement' dbid='gamma' location='gamma.xml'/>\n"
			+ "<start aspect='requirement' name='First'/>\n"
			+ "<pass aspect='requirement' db='gamma' qid='G1'/>\n"
			+ "<fail aspect='requirement' db='gamma' qid='G2'><message>broken</message></fail>\n"
			+ "<start aspect='requirement' name='Second'/>\n"
			+ "<fail aspect='requirement' db='gamma' qid='G1'><message>broken</message></fail>\n"
			+ "<pass aspect='requirement' db='gamma' qid='G2'/>", "");

		String gamma = run.page("requirements/gamma.html");
		// G1 passed under First and then failed under Second, so it ends failed with Second. G2
		// failed under First and its later pass changes nothing, so it keeps First. The totals are
		// 0, 2, 0.
		assertTrue(gamma.contains("<td>G1<td>One<td><td>failed<td>Second"));
		assertTrue(gamma.contains("<td>G2<td>Two<td><td>failed<td>First"));
		assertTrue(run.page("requirements.html").contains("gamma.xml<td>0<td>2<td>0"));
	}

	@Test
	public void aMissingOrMalformedDbIsReportedAndTheReportStillWritten() throws Exception {
		ReportRun.write("bad.xml", "<requality>" + req("X1", "Kept", "") + "\n<req req=\"X2\"><name>Lost</name></requality>");
		ReportRun run = new ReportRun(
			"<db aspect='requirement' dbid='bad' location='bad.xml'/>\n"
			+ "<db aspect='requirement' dbid='gone' location='missing.xml'/>", "");

		assertTrue(run.out, run.out.matches("(?s).*bad\\.xml, line 2, column \\d+.*"));
		assertTrue(run.out, run.out.contains("missing.xml"));
		assertTrue(run.out, run.out.contains("Report was generated"));
		assertTrue(run.page("requirements/bad.html").contains("<td>X1<td>Kept<td><td> uncovered"));
		// A db whose file is missing still gets a row, with zero counts.
		assertTrue(run.page("requirements.html").contains("<a href=\"requirements/gone.html\">gone</a><td>missing.xml<td>0<td>0<td>0"));
	}
}
