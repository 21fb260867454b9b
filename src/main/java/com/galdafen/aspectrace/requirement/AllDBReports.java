/*
 * Renders requirements.html, the coverage page across all requirement DBs. It writes a heading and
 * timestamp, then merges allDBReports.vm from the classpath template package under the same
 * context keys the index page uses. The constructor that takes a channel also associates the page
 * with that channel; the no-argument one leaves the channel unset. Exceptions from Velocity setup
 * or the merge are printed rather than rethrown.
 */
package com.galdafen.aspectrace.requirement;

import com.galdafen.aspectrace.html.HeaderContext;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.sampleApp.SummaryCollector;
import com.galdafen.aspectrace.templates.DocumentContext;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class AllDBReports extends HtmlReportPage {
	public File reportDir;
	public String title = "Generated";
	public Map<String, String> SummaryInfo = new HashMap<String, String>();
	public ArrayList<String> SummaryKeys = new ArrayList<String>();
	private ArrayList<String> reportTypes = new ArrayList<String>();

	public AllDBReports(String channel) {
		setPath("requirements.html");
		setTitle("Requirements coverage report");
		// The channel is the only thing that differs from the no-argument constructor; path and
		// title are the same in both.
		setAssociatedChannel(channel);
	}

	public AllDBReports() {
		setPath("requirements.html");
		setTitle("Requirements coverage report");
	}

	@Override
	public void generatePageBody(PrintWriter pw) {
		pw.println("<h1>Covered Requirements Report</h1>");

		pw.println("<p>Generated: " + Calendar.getInstance().getTime() + "</p>");

		DocumentContext doc = new DocumentContext();
		try {
			Properties props = new Properties();
			props.put("resource.loader", "classpath");
			props.put("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
			// Velocity is initialised on each call with the classpath loader, so allDBReports.vm
			// must be found under the prefix from getTemplatePackage.
			Velocity.init(props);
			VelocityContext vc = new VelocityContext();
			Template t = Velocity.getTemplate(doc.getTemplatePackage() + "allDBReports.vm");
			// reportTypes gains these two entries on every call, so generating the body twice
			// leaves four entries.
			reportTypes.add("summary");
			reportTypes.add("details");
			HeaderContext docCont = new HeaderContext(getGenerator(), this);
			SummaryCollector sc = new SummaryCollector();
			vc.put("doc", doc);
			vc.put("current", this);
			vc.put("docContext", docCont);
			vc.put("summary", sc);
			t.merge(vc, pw);
			ReportGenerator rg = new ReportGenerator();
			// reportDir is set only when no exception was thrown before this point.
			reportDir = rg.getGenerationDir();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns requirements, distinguishing this page from the index page, which reports summary.
	 */
	public String getReportType() {
		return "requirements";
	}

	public int getLevel() {
		return 0;
	}

}
