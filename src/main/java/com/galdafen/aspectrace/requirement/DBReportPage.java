/*
 * Renders the coverage page of a single DB at requirements/<dbId>.html by merging dbReport.vm with
 * the keys doc, current, docContext and summary. dbName is kept on the page and exposed by
 * getDbName, so the template can reach it through the current key. Errors in Velocity setup or
 * merging are printed and not rethrown.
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

public class DBReportPage extends HtmlReportPage {
	public File reportDir;
	public String title = "Generated";
	public String dbName;
	public Map<String, String> SummaryInfo = new HashMap<String, String>();
	public ArrayList<String> SummaryKeys = new ArrayList<String>();
	private ArrayList<String> reportTypes = new ArrayList<String>();

	public String getDbName() {
		return dbName;
	}

	/**
	 * The path is built from the id, not the display name. For example, dbId core gives
	 * requirements/core.html, the same target that DB.DbLinkAndName links to.
	 */
	public DBReportPage(String channel, String dbId, String dbName) {
		this.dbName = dbName;
		setPath("requirements/" + dbId + ".html");
		setTitle("Requirements coverage");
		setAssociatedChannel(channel);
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
			// Velocity is initialised again for every page, with the same classpath loader
			// settings as the other report pages.
			Velocity.init(props);
			VelocityContext vc = new VelocityContext();
			Template t = Velocity.getTemplate(doc.getTemplatePackage() + "dbReport.vm");
			reportTypes.add("summary");
			// reportTypes grows by these two entries on each call.
			reportTypes.add("details");
			HeaderContext docCont = new HeaderContext(getGenerator(), this);
			vc.put("doc", doc);
			vc.put("current", this);
			vc.put("docContext", docCont);
			SummaryCollector sc = new SummaryCollector();
			vc.put("summary", sc);
			t.merge(vc, pw);
			ReportGenerator rg = new ReportGenerator();
			// reportDir is assigned only when template loading and merging completed without an
			// exception.
			reportDir = rg.getGenerationDir();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getReportType() {
		return "requirements";
	}
	
	/**
	 * Returns 1 because the page sits one folder below the report root, in requirements/.
	 */
	public int getLevel() {
		return 1;
	}

}
