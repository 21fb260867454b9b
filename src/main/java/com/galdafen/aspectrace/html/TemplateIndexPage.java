/*
 * Renders the body of index.html. It writes a heading and the generation time, then configures
 * Velocity to load templates from the classpath. It then merges either overview.vm or
 * requirements.vm with a context holding a DocumentContext, this page, a HeaderContext and a new
 * SummaryCollector. SummaryCollector.isTracingRequirements decides which of the two templates is
 * used. The page head is left empty, and any exception during template setup or merge is printed
 * while the output written so far stays in place.
 */
package com.galdafen.aspectrace.html;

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

public class TemplateIndexPage extends HtmlReportPage {
	public File reportDir;
	public String title = "Generated";
	public Map<String, String> SummaryInfo = new HashMap<String, String>();
	public ArrayList<String> SummaryKeys = new ArrayList<String>();
	private ArrayList<String> reportTypes = new ArrayList<String>();

	public TemplateIndexPage() {
		setPath("index.html");
		setTitle("Report index");
	}

	@Override
	public void generatePageHead(PrintWriter pw) {
	}

	@Override
	public void generatePageBody(PrintWriter pw) {
		pw.println("<h1>Test Report</h1>");

		pw.println("<p>Generated: " + Calendar.getInstance().getTime() + "</p>");

		DocumentContext doc = new DocumentContext();
		try {
			Properties props = new Properties();
			props.put("resource.loader", "classpath");
			props.put("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
			// Velocity is initialised again on every body generation; the properties make template
			// paths resolve against the classpath, so the prefix from getTemplatePackage must name
			// a classpath location.
			Velocity.init(props);
			VelocityContext vc = new VelocityContext();
			String rtype = "overview.vm";
			// For example, when requirement tracing is active the template path becomes the
			// template package followed by requirements.vm instead of overview.vm.
			if (SummaryCollector.isTracingRequirements()) {
				rtype = "requirements.vm";
			}
			Template t = Velocity.getTemplate(doc.getTemplatePackage() + rtype);
			HeaderContext docCont = new HeaderContext(getGenerator(), this);
			SummaryCollector sc = new SummaryCollector();
			reportTypes.add("summary");
			reportTypes.add("details");
			// The merged template reaches these objects only through the keys doc, current,
			// docContext and summary.
			vc.put("doc", doc);
			vc.put("current", this);
			vc.put("docContext", docCont);
			vc.put("summary", sc);
			t.merge(vc, pw);
			// reportDir is assigned only after the merge succeeds; if any earlier step throws, it
			// keeps its previous value.
			ReportGenerator rg = new ReportGenerator();
			reportDir = rg.getGenerationDir();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getReportType() {
		return "summary";
	}

	/**
	 * The level 0 matches index.html sitting at the top of the report, while DBReportPage, whose
	 * path is one folder deeper, returns 1.
	 */
	public int getLevel() {
		return 0;
	}

}
