package com.galdafen.aspectrace.sampleApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;

/**
 * One run of the program, as its start command runs it: writes a trace and Generator.properties
 * into the working directory, runs GeneralGenerateReport and keeps its output and report folder.
 */
class ReportRun {
	/**
	 * Registers each processor under the aspect name that trace messages give in their aspect
	 * attribute.
	 */
	static final String PROCESSORS =
		"aspect.r.name = requirement\naspect.r.processor = " + SummaryCollector.class.getName() + "\n"
		+ "aspect.f.name = fsm\naspect.f.processor = " + FsmGraphProcessor.class.getName() + "\n"
		+ "aspect.e.name = error\naspect.e.processor = " + ErrorCollector.class.getName() + "\n";

	final File dir;
	final String out;

	/**
	 * @param trace the trace's messages, without the root element
	 * @param properties lines added to the traces, processors and report directory
	 */
	ReportRun(String trace, String properties) throws Exception {
		// The collectors keep static state. Without this reset, one run's results would show up in
		// the next.
		resetCollectors();
		// A per-run name keeps runs apart, since they share the working directory.
		String name = "run" + System.nanoTime();
		write(name + ".xml", "<trace>\n" + trace + "\n</trace>");
		write("Generator.properties", "traces = " + name + ".xml\ntracesDelim = ;\n" + PROCESSORS
				+ "reportDirectory = " + name + "-report\n" + properties);
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buf, true, "UTF-8");
		// Both streams go into one buffer, so error messages and "Report was generated" can be
		// matched in their order.
		System.setOut(capture);
		System.setErr(capture);
		try {
			GeneralGenerateReport.main(new String[0]);
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		out = buf.toString("UTF-8");
		File found = null;
		// Matched by prefix, so the folder is found even if its name extends past reportDirectory.
		// If several match, the last one listed wins; if none, dir stays null.
		for (File f : new File(".").listFiles()) {
			if (f.getName().startsWith(name + "-report")) found = f;
		}
		dir = found;
	}

	String page(String path) throws IOException {
		// Pages are decoded as windows-1251, while inputs are written as UTF-8.
		return new String(Files.readAllBytes(new File(dir, path).toPath()), Charset.forName("windows-1251"));
	}

	static File write(String path, String text) throws IOException {
		File file = new File(path);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/** The collectors keep what they collect in static fields; each run starts empty. */
	static void resetCollectors() throws Exception {
		for (Class<?> c : new Class<?>[] { SummaryCollector.class, ErrorCollector.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) continue;
				f.setAccessible(true);
				Object v = f.get(null);
				// Maps and collections are cleared in place. Any other static field is set to
				// null, so it must be a non-final reference.
				if (v instanceof Map) ((Map<?, ?>) v).clear();
				else if (v instanceof Collection) ((Collection<?>) v).clear();
				else f.set(null, null);
			}
		}
	}
}
