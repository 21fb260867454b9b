package com.galdafen.aspectrace.html;

import com.galdafen.aspectrace.ref.ReferenceResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes the report: its pages and resources, into the generation directory.
 */
public class ReportGenerator {
	String charset = "UTF-8";
	private File generationDir;
	/** report path -> source */
	private final Map<String, String> resources = new LinkedHashMap<String, String>();
	/**
	 * Pages are written in adding order. A page equal to one already held is dropped.
	 */
	final Set<ReportPage> pages = new LinkedHashSet<ReportPage>();
	private final Map<String, ReferenceResolver<? extends HtmlReportPage>> resolvers
		= new HashMap<String, ReferenceResolver<? extends HtmlReportPage>>();
	/** {fromAspect, toAspect} */
	private final List<String[]> autoRefs = new ArrayList<String[]>();

	/**
	 * Sets the charset of the written files and of their meta tag.
	 */
	public void setDefaultCharset(String charset) {
		this.charset = charset;
	}

	public void setGenerationDir(File dir) {
		this.generationDir = dir;
	}

	public File getGenerationDir() {
		return generationDir;
	}

	/**
	 * Copies <code>from</code>, a classpath resource or else a file, to <code>to</code> in the
	 * report directory.
	 */
	public void addResource(String from, String to) {
		resources.put(to, from);
	}

	/**
	 * A page that the generator already has is written once.
	 */
	public void addPage(ReportPage page) {
		// setGenerator runs only on the first add, so a streamable page starts its body once.
		if (pages.add(page)) page.setGenerator(this);
	}

	public void addPages(ReportPage[] pages) {
		for (ReportPage page : pages) addPage(page);
	}

	public void addIndexPage() {
		addPage(new TemplateIndexPage());
	}

	public void addRefResolver(String aspect, ReferenceResolver<? extends HtmlReportPage> resolver) {
		resolvers.put(aspect, resolver);
	}

	/**
	 * Pages of <code>fromAspect</code> list the targets of their tag marks that the resolver of
	 * <code>toAspect</code> finds.
	 */
	public void addAutoRef(String fromAspect, String toAspect) {
		// Repeated pairs are kept, and their targets are then listed once per pair.
		autoRefs.add(new String[] { fromAspect, toAspect });
	}

	public void generateReport() throws IOException {
		for (Map.Entry<String, String> resource : resources.entrySet()) {
			File to = new File(generationDir, resource.getKey());
			// Resources are written before pages, so a page at the same path overwrites a
			// resource.
			to.getParentFile().mkdirs();
			// Looked up on the classpath first. The name is resolved relative to this class's
			// package unless it starts with "/". Only when it is absent is it opened as a file,
			// which throws if missing.
			InputStream in = ReportGenerator.class.getResourceAsStream(resource.getValue());
			if (in == null) in = new FileInputStream(resource.getValue());
			try (InputStream from = in) {
				Files.copy(from, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		for (ReportPage page : pages) {
			File file = new File(generationDir, page.getPath());
			file.getParentFile().mkdirs();
			// Written in charset, the same charset the page declares in its meta tag.
			try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), charset))) {
				page.generatePage(pw);
			}
		}
	}

	/**
	 * Writes the "References" list of a page whose aspect is the from aspect of an auto ref.
	 */
	void generateReferences(HtmlReportPage page, PrintWriter pw) {
		boolean first = true;
		for (String[] autoRef : autoRefs) {
			ReferenceResolver<? extends HtmlReportPage> resolver = resolvers.get(autoRef[1]);
			// Skips pairs whose from aspect is not the page's, and pairs whose to aspect has no
			// resolver.
			if (!autoRef[0].equals(page.getAspect()) || resolver == null) continue;
			for (String mark : page.getTagMarks()) {
				// The resolver gets the page's channel, which may be null.
				HtmlReportPage target = resolver.resolve(page.getAssociatedChannel(), mark);
				if (target == null) continue;
				// The heading and list open only at the first target found, so a page with no
				// targets gets no empty list.
				if (first) {
					first = false;
					pw.println("<h2>References</h2><ul>");
				}
				pw.println("<li>" + target.generateRef(page, mark));
			}
		}
		if (!first) pw.println("</ul>");
	}
}
