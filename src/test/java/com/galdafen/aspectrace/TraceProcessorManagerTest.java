/*
 * Tests TraceProcessorManager from the outside: listeners are registered by aspect name, trace
 * files are added, and process() hands each listener the messages of its aspect. The shared calls
 * list records each callback as one string. Each test can then check the exact order of callbacks
 * with a single assertEquals. The traces are written into the working directory.
 */
package com.galdafen.aspectrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdafen.aspectrace.error.ErrorListener;
import com.galdafen.aspectrace.error.FailureMessage;
import com.galdafen.aspectrace.requirement.RequirementListener;
import com.galdafen.aspectrace.requirement.RequirementStartMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TraceProcessorManagerTest {
	/**
	 * JUnit creates a new test object for each test method, so this list starts empty in every
	 * test and its order is the order of the callbacks.
	 */
	private final List<String> calls = new ArrayList<String>();

	private final ErrorListener listener = new ErrorListener() {
		public void processFailure(FailureMessage msg) {
			// Text, channel and tags are joined into one string, so a missing channel shows as
			// "null" and no tags show as "[]", the forms the expected lists use.
			calls.add(msg.getText() + " " + msg.getChannel() + " " + Arrays.toString(msg.getAllTags()));
		}
		public void processingStarted(String traceDesc) {
			calls.add("started " + traceDesc);
		}
		public void processingFinished(String traceDesc, boolean normally) {
			calls.add("finished " + traceDesc + " " + normally);
		}
	};

	@Test
	public void aListenerMustFitTheAdapterOfItsAspect() {
		TraceProcessorManager tpm = new TraceProcessorManager();
		// Both names are expected to make addListener throw with this ErrorListener, and
		// fail(aspect) names whichever one was accepted.
		for (String aspect : new String[] { "unknown", "fsm" }) {
			try {
				tpm.addListener(aspect, listener);
				fail(aspect);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void aMalformedTraceEndsItsProcessingWithItsLocation() throws Exception {
		File trace = new File("malformed.xml");
		Files.write(trace.toPath(), ("<trace>\n<failure aspect='error' text='one'/>\n<note aspect='other'/>\n"
				+ "<failure aspect='error' channel='c' text='two'/>\n<failure aspect='error' text='three'\n</trace>").getBytes("UTF-8"));
		TraceProcessorManager tpm = new TraceProcessorManager();
		tpm.addListener("error", listener);
		tpm.addTrace(trace);
		try {
			tpm.process();
			fail();
		} catch (IllegalArgumentException e) {
			// (?s) lets .* cross the newlines of the parser's text; the column is matched with \d+
			// because only the file and the line are fixed.
			assertTrue(e.getMessage(), e.getMessage().matches("(?s).*\n  in malformed.xml, line 5, column \\d+"));
		}
		// Messages before the broken line still arrive in order, the third failure never does, and
		// processingFinished gets normally = false.
		assertEquals(Arrays.asList("started malformed.xml", "one null []", "two c []", "finished malformed.xml false"), calls);
	}

	@Test
	public void aRequirementFailureReachesTheListenersWithOrWithoutAMessage() throws Exception {
		File trace = new File("failures.xml");
		// Q1 carries its message as a child element and Q2 has none.
		Files.write(trace.toPath(), ("<trace>\n<fail aspect='requirement' db='d' qid='Q1'><message>broken</message></fail>\n"
				+ "<fail aspect='requirement' db='d' qid='Q2'/>\n</trace>").getBytes("UTF-8"));
		TraceProcessorManager tpm = new TraceProcessorManager();
		tpm.addListener("requirement", new RequirementListener() {
			public void processRequirementStart(RequirementStartMessage requirementMessage) {
			}
			public void processRequirementDb(String id, String dbName, String location) {
			}
			public void processRequirementPassed(String id, String db) {
			}
			public void processRequirementFailed(String id, String db, String message) {
				calls.add(id + " " + db + " " + message);
			}
			public void processingStarted(String traceDesc) {
			}
			public void processingFinished(String traceDesc, boolean normally) {
			}
		});
		tpm.addTrace(trace);
		tpm.process();
		// Q2 reaches processRequirementFailed with a null message.
		assertEquals(Arrays.asList("Q1 d broken", "Q2 d null"), calls);
	}
}
