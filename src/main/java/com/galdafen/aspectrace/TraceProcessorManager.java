package com.galdafen.aspectrace;

import com.galdafen.aspectrace.error.ErrorAdapter;
import com.galdafen.aspectrace.fsm.FsmAdapter;
import com.galdafen.aspectrace.requirement.RequirementAdapter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads trace files and hands each trace message to the adapter of its aspect. It holds one
 * adapter per aspect and the tags active in each channel.
 */
public class TraceProcessorManager {
	private final List<File> traces = new ArrayList<File>();
	private final Map<String, AspectAdapter> adapters = new HashMap<String, AspectAdapter>();
	private final Set<AspectListener> listeners = new LinkedHashSet<AspectListener>();
	/** channel -> (tag -> parent tag), in the order the tags were added */
	private final Map<String, Map<String, String>> tags = new HashMap<String, Map<String, String>>();

	/**
	 * Adapters are keyed by their aspect. An adapter reporting the same aspect as an earlier one
	 * replaces it.
	 */
	public TraceProcessorManager() {
		for (AspectAdapter adapter : new AspectAdapter[] {
				new RequirementAdapter(), new FsmAdapter(), new ErrorAdapter() }) {
			adapter.manager = this;
			adapters.put(adapter.getAspect(), adapter);
		}
	}

	public void addTrace(File trace) {
		traces.add(trace);
	}

	/**
	 * Attaches the listener to the adapter of the aspect, and to each other adapter whose
	 * listener class it implements.
	 * @throws IllegalArgumentException if the aspect has no adapter or the listener does not fit it
	 */
	public void addListener(String aspect, AspectListener listener) throws IllegalArgumentException {
		AspectAdapter adapter = adapters.get(aspect);
		if (adapter == null)
			throw new IllegalArgumentException("No adapter for aspect " + aspect);
		// Checked before attaching anywhere, so a rejected listener ends up on no adapter.
		if (!adapter.getListenerClass().isInstance(listener))
			throw new IllegalArgumentException(listener.getClass().getName() + " is not a "
					+ adapter.getListenerClass().getName());
		for (AspectAdapter other : adapters.values()) {
			if (other.getListenerClass().isInstance(listener)) other.addListener(listener);
		}
		// Held once here even when attached to several adapters, so it gets one start call and one
		// finish call per file.
		listeners.add(listener);
	}

	/**
	 * Processes the traces in the order they were added.
	 * @throws IllegalArgumentException if a trace is malformed or a message is rejected; the
	 * message names the file, line and column
	 */
	public void process() throws IOException, IllegalArgumentException {
		// The first trace that throws stops the loop, and later traces are not read.
		for (File trace : traces) {
			process(trace);
		}
	}

	private void process(File trace) throws IOException, IllegalArgumentException {
		String traceDesc = trace.getPath();
		// Tags do not carry over from one file to the next.
		tags.clear();
		// Called before the file is opened, so listeners also see start and finish for a file that
		// cannot be opened. That IOException is passed on unwrapped.
		for (AspectListener listener : listeners) listener.processingStarted(traceDesc);
		boolean normally = false;
		XMLStreamReader reader = null;
		try (InputStream in = new BufferedInputStream(new FileInputStream(trace))) {
			reader = XMLInputFactory.newInstance().createXMLStreamReader(traceDesc, in);
			// stack.get(0) is the root; its children are the trace messages
			List<TraceNode> stack = new ArrayList<TraceNode>();
			while (reader.hasNext()) {
				switch (reader.next()) {
				case XMLStreamConstants.START_ELEMENT:
					// Depth 1 means the parent is the root, so this element is a trace message.
					// The root itself is a plain TraceNode.
					TraceNode node = stack.size() == 1
							? new TraceMessage(reader.getLocalName()) : new TraceNode(reader.getLocalName());
					for (int i = 0; i < reader.getAttributeCount(); i++)
						node.attrs.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
					// Trace messages are not linked into the root's children. Only nodes inside a
					// message are linked to their parent.
					if (stack.size() > 1) stack.get(stack.size() - 1).children.add(node);
					stack.add(node);
					break;
				case XMLStreamConstants.CHARACTERS:
				case XMLStreamConstants.CDATA:
					// Text directly in the root, such as whitespace between messages, goes to the
					// root and is never read.
					if (!stack.isEmpty()) stack.get(stack.size() - 1).text.append(reader.getText());
					break;
				case XMLStreamConstants.END_ELEMENT:
					TraceNode done = stack.remove(stack.size() - 1);
					// Dispatched at its end tag, so its children and text are complete. Messages
					// before a later parse error have already reached the listeners.
					if (stack.size() == 1) dispatch((TraceMessage) done);
					break;
				}
			}
			normally = true;
		} catch (XMLStreamException | IllegalArgumentException e) {
			String text = e.getMessage();
			// Null when creating the reader failed; the text then has no position.
			if (reader != null) {
				Location location = reader.getLocation();
				text += "\n  in " + traceDesc + ", line " + location.getLineNumber() + ", column "
						+ location.getColumnNumber();
			}
			throw new IllegalArgumentException(text, e);
		} finally {
			for (AspectListener listener : listeners) listener.processingFinished(traceDesc, normally);
		}
	}

	/** A message whose aspect has no adapter is skipped. */
	private void dispatch(TraceMessage msg) {
		AspectAdapter adapter = adapters.get(msg.getAttr("aspect"));
		if (adapter != null) adapter.processMessage(msg);
	}

	/**
	 * Empty array for a channel with no tags; otherwise the tags in the order they were first
	 * added.
	 */
	String[] getTags(String channel) {
		Map<String, String> active = tags.get(channel);
		return active == null ? new String[0] : active.keySet().toArray(new String[active.size()]);
	}

	void addTag(String channel, String tag, String parent) {
		Map<String, String> active = tags.get(channel);
		if (active == null) tags.put(channel, active = new LinkedHashMap<String, String>());
		// Re-adding a tag changes its parent but keeps its original position.
		active.put(tag, parent);
	}

	void removeTag(String channel, String tag) {
		Map<String, String> active = tags.get(channel);
		// An unknown channel has nothing to remove.
		if (active == null) return;
		active.remove(tag);
		// Iterates over a copy because the recursive calls remove keys from active. Keys already
		// removed by a deeper call read null here and are skipped. Example: with b under a and c
		// under b, removing a removes b, then c.
		for (String child : new ArrayList<String>(active.keySet())) {
			if (tag.equals(active.get(child))) removeTag(channel, child);
		}
	}
}
