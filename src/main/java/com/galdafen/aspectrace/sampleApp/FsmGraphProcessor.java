/*
 * Turns FSM trace messages into one HTML page per FSM run, writing states, transitions, iteration
 * variables, summaries, browser messages and failure links into that page as the messages arrive.
 * processFsmStart creates a page, registers it with the report generator and makes it the current
 * page of its channel. Later messages for that channel find the page through curPage and print
 * through the writer that startBody stores. Failures are queued as indices in savedFailures and
 * printed as links when the next transition or the FSM ends. resolve and getRelated let other
 * report pages link to FSM and transition anchors and show the FSM state current at the time.
 */
package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.AspectAdapter;
import com.galdafen.aspectrace.TagMessage;
import com.galdafen.aspectrace.common.ChannelMessage;
import com.galdafen.aspectrace.common.CommonListener;
import com.galdafen.aspectrace.error.ErrorListener;
import com.galdafen.aspectrace.error.FailureMessage;
import com.galdafen.aspectrace.fsm.FsmBrowserMessage;
import com.galdafen.aspectrace.fsm.FsmEndMessage;
import com.galdafen.aspectrace.fsm.FsmListener;
import com.galdafen.aspectrace.fsm.FsmStartMessage;
import com.galdafen.aspectrace.fsm.FsmStateMessage;
import com.galdafen.aspectrace.fsm.FsmSummaryMessage;
import com.galdafen.aspectrace.fsm.IterVarMessage;
import com.galdafen.aspectrace.fsm.TransitionMessage;
import com.galdafen.aspectrace.html.HeaderContext;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.html.ReportPage;
import com.galdafen.aspectrace.ref.ContextProvider;
import com.galdafen.aspectrace.ref.ReferenceResolver;
import com.galdafen.aspectrace.templates.DocumentContext;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** 
 * Simple FSM traverse graph processor.
 * This class generates one page for each FSM with links to related report pages.
 * Transitions are marked with processor tags, if the configuration is set so.
 * FSM processor generates unique transition name.
 * 
 * Configuration parameters:
 * "FsmGraphProcessor.generate.transition.tags = true"<br>
 * 		Mark each transition with a processor tag.
 * "FsmGraphProcessor.track.failures = true"<br>
 * 		Mark failures with links, so each failure is displayed at the end of appropriate transition.
 * "FsmGraphProcessor.generate.detailed.ids = false"<br>
 * 		Use full identification in reference texts (fsm name, trace, channel id),
 * 		instead of brief one. 
 * 
 */
public class FsmGraphProcessor 
	implements FsmListener, ErrorListener, CommonListener, ConfigurableGenerator, 
	ReferenceResolver<HtmlReportPage>, ContextProvider<HtmlReportPage>
{
	/**
	 * Set by startBody to the generation directory of the ReportGenerator it creates there.
	 */
	public File reportDir;
	// variables used to filter excessive messages
	// HINT: We should keep id,name and also FSM in the case of concurrent FSM
	private String previousMsgId = "";
	/**
	 * Together with previousMsgId and previousMsgFsm this holds the last printed state message; a
	 * state message equal to it in name, id and FSM is skipped. These fields are shared by all
	 * channels.
	 */
	private String previousMsgName = "";
	private String previousMsgFsm = "";

	/** prefix for FSM anchor names */
	public static final String FSM_PREFIX = "fsm-";
	/** 
	 * This prefix is used instead of standard FSM_PREFIX, when transition anchor is used, 
	 * not the overall fsm link, so links look like #transition-<fsm>-<id> instead of #fsm-<fsm>-<trans-id>.
	 */
	public static final String COMMON_TRANSITION_PREFIX = "transition-";
	
	/**
	 * Receives every page created in processFsmStart and the stylesheet resource each page
	 * registers.
	 */
	protected ReportGenerator rg;
	/**
	 * Looked up by failure index in processFailures; when it is null, or its lookup throws, the
	 * failure is printed as "no page".
	 */
	protected ErrorCollector ec;
	
	/**
	 * Indices of failures seen since the last flush; processFailures prints and then empties it.
	 */
	protected List<Integer> savedFailures = new ArrayList<Integer>();
	
	/**
	 * Index for the next tracked failure, starting at 0; it is passed to ec.getPage and shown
	 * one-based in the fallback text.
	 */
	protected int curErrIdx = 0;
	
	/**
	 * Asked by startBody for sections that are printed under the "Context:" heading.
	 */
	private List<ContextProvider<HtmlReportPage>> providers = new ArrayList<ContextProvider<HtmlReportPage>>();
	
	/**
	 * These defaults match the defaults configure uses when a key is absent.
	 */
	protected boolean configTransitionTags = true;
	protected boolean configTrackFailures = true;
	protected boolean configDetailedIds = false;
	
	public FsmGraphProcessor(ReportGenerator rg, ErrorCollector ec) {
		this.ec = ec;
		this.rg = rg;
	}

	/**
	 * Keeps the pages in a generator of its own, until getPages hands them on.
	 */
	public FsmGraphProcessor() {
		this(new ReportGenerator(), new ErrorCollector());
	}

	/**
	 * Replaces the five HTML special characters with entities and keeps every other character;
	 * null becomes "null" through String.valueOf. For example, a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;.
	 */
	public static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * A missing key falls back to its default; any value other than "true", ignoring case, gives
	 * false.
	 */
	public void configure(Properties config) {
		configTransitionTags = Boolean.parseBoolean(
				config.getProperty("FsmGraphProcessor.generate.transition.tags", "true"));
		configTrackFailures = Boolean.parseBoolean(
				config.getProperty("FsmGraphProcessor.track.failures", "true"));
		configDetailedIds = Boolean.parseBoolean(
				config.getProperty("FsmGraphProcessor.generate.detailed.ids", "false"));
	}
	
	/**
	 * Returns every page created so far, from all channels, in creation order, because allPages is
	 * a LinkedHashSet.
	 */
	public ReportPage[] getPages() {
		return allPages.toArray(new HtmlReportPage[allPages.size()]);
	}
	
	public void addSectionProvider(ContextProvider<HtmlReportPage> sp) {
		this.providers.add(sp);
	}
	
	// Current FSM page for each channel.
	protected Map<String, FsmPage> curPage = new HashMap<String, FsmPage>();
	/**
	 * Unlike curPage, which loses a page when its FSM ends, this keeps every page; getPages and
	 * resolve read it.
	 */
	protected Set<FsmPage> allPages = new LinkedHashSet<FsmPage>();
	
	/**
	 * Holds the running state of one FSM run: its current state, its open transition and the
	 * transition counter.
	 */
	public class FsmPage extends HtmlReportPage.Streamable {
		// current FSM state
		protected String curState = null;
		// current transition
		protected Transition curTrans = null;
		// counter used to number transitions
		protected int curTransIdx = 0;
		protected String fsmName;
		protected String fsmAnchorName;
		protected String transitionPrefix;
		protected String traceDesc;
		
		/**
		 * The anchors use the outer fsmIndex, which equals index when called from processFsmStart.
		 * For fsmName "Login" and fsmIndex 3 the anchor is "fsm-Login-3" and the transition prefix
		 * is "transition-Login-3-". The trace description is copied at construction time from
		 * currentTraceDesc.
		 */
		public FsmPage(int index, String channelId, String fsmName) {
			super("scenario/fsm-report-" + index + ".html");
			setTitle("FSM traverse history: " + fsmName + " in channel " + channelId);
			setStyle("report.css");
			rg.addResource("/com/galdafen/aspectrace/sampleApp/report.css", "report.css");
			setAssociatedChannel(channelId);
			traceDesc = currentTraceDesc;
			this.fsmName = fsmName;
			fsmAnchorName = FSM_PREFIX + fsmName + '-' + fsmIndex;
			transitionPrefix = COMMON_TRANSITION_PREFIX + fsmName + '-' + fsmIndex + '-';
		}

		public String getAspect() {
			return "fsm";
		}
		
		/**
		 * Prints the title, merges the Velocity template, prints the context sections from the
		 * providers and then the start anchor. An exception in the template step is printed and
		 * the rest of the header is still written.
		 */
		public void startBody(PrintWriter pw) {
			// introduction section
			pw.println("<h1>" + escapeHtml(getTitle()) + "</h1>");
			pw.println("<p>Generated: " + Calendar.getInstance().getTime() + "</p>");
			// get the template
        	DocumentContext doc = new DocumentContext();
			try {
	        	Properties props = new Properties();
	        	props.put("resource.loader", "classpath");
	        	props.put("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
	    		// Velocity is set to load templates from the classpath, so the template is found
	    		// under the package path that DocumentContext gives.
	    		Velocity.init(props);
				VelocityContext vc = new VelocityContext();
	            Template t = Velocity.getTemplate(doc.getTemplatePackage()+"overview-failure.vm");  
	            HeaderContext docCont = new HeaderContext(getGenerator(), this);
	            SummaryCollector sc = new SummaryCollector();                  
	            vc.put("doc", doc);
	            vc.put("current", this);
	            vc.put("docContext", docCont);
	            vc.put("summary", sc);
	            t.merge(vc, pw);
				
				ReportGenerator rg = new ReportGenerator();
				reportDir = rg.getGenerationDir();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// From here on, the process methods append to this page's body through getPw, after
			// the header.
			this.pw = pw;
			// various additional info for this page
			pw.println("<h1>FSM traverse history: " + escapeHtml(fsmName) + "</h1>");
			// Ensures the "Context:" heading is printed once, and only if some provider returns a
			// section; it also decides the trailing line break.
			boolean first = true;
			for (ContextProvider<HtmlReportPage> sp : providers) {
				HtmlReportPage[] sections = sp.getRelated(getAssociatedChannel(), this);
				if (sections == null) continue;
				for (HtmlReportPage section : sections) {
					if (first) {
						first = false;
						pw.println("<h2>Context:</h2>");
					}
					// Each section is attached to this page before its body is written inline into
					// this page's writer.
					section.setParent(this, null);
					section.generatePageBody(pw);
				}
			}
			if (!first) {
				pw.println("<br>");
			}
			// FSM start
			pw.println("<a class=\"transition\" name=\"" + escapeHtml(fsmAnchorName) + "\">" + escapeHtml(fsmAnchorName) + ": <b>Start</b></a><br>");
		}
		

		/**
		 * The FSM anchor gets a link labelled with the FSM. A mark starting with "transition-" has
		 * its prefix stripped: this page's full prefix if it matches, else only "transition-". For
		 * example, with prefix "transition-Login-3-", the mark "transition-Login-3-5" links to
		 * anchor "5", labelled "FSM Login, transition 5". With detailed ids the trace and channel
		 * are added to the label. Other marks go to the parent implementation.
		 */
		public String generateRef(HtmlReportPage from, String mark) {
			if (mark != null) {
				if (mark.equals(fsmAnchorName)) {
					return generateTextRef(from, null, 
						configDetailedIds 
						? "<b>FSM</b> " + escapeHtml(fsmName) + " in trace " + escapeHtml(traceDesc) + ", channel " + escapeHtml(getAssociatedChannel())
						: "<b>FSM</b> " + escapeHtml(fsmName));
				}
				if (mark.startsWith(COMMON_TRANSITION_PREFIX)) {
					if (mark.startsWith(transitionPrefix)) {
						mark = mark.substring(transitionPrefix.length());
					} else {
						mark = mark.substring(COMMON_TRANSITION_PREFIX.length());
					}
					return generateTextRef(from, mark, 
						configDetailedIds 
						? "<b>FSM</b> " + escapeHtml(fsmName) + " in trace " + escapeHtml(traceDesc) + ", channel " + escapeHtml(getAssociatedChannel()) + ", <b>transition</b> " + escapeHtml(mark)
						: "<b>FSM</b> " + escapeHtml(fsmName)                                                                     + ", <b>transition</b> " + escapeHtml(mark));
				}
			}
			return super.generateRef(from, mark);
		}

		/** 
		 * Allow many outputs to write directly to report, it is better than String concatenation. 
		 */
		PrintWriter getPw() {
			return pw;
		}

		public int getLevel() {
			return 1;
		}
	}

	/**
	 * Counts the FSMs started across all channels, so two runs of the same FSM get different
	 * anchors and page names.
	 */
	int fsmIndex = 0;

	/**
	 * Set between processingStarted and processingFinished and null outside them; each new page
	 * copies it.
	 */
	String currentTraceDesc;
	
	/**
	 * Replaces any current page of the channel. It tags later messages with the FSM anchor, and
	 * increments fsmIndex only after construction, so the page uses the value from before the
	 * increment.
	 */
	public void processFsmStart(FsmStartMessage msg) {		
		FsmPage page = new FsmPage(fsmIndex, msg.getChannel(), msg.getFullName());
		curPage.put(msg.getChannel(), page);
		page.setTagMarks(msg.getAllTags());
		allPages.add(page);
		rg.addPage(page);
		msg.getAdapter().addProcessorTag(page.fsmAnchorName, null);
		fsmIndex++;
	}
	
	/**
	 * Failures still queued are printed before the FSM tag is removed. The channel entry is set to
	 * null, so getRelated returns null for the channel afterwards.
	 */
	public void processFsmEnd(FsmEndMessage msg) {
		FsmPage page = curPage.get(msg.getChannel());
		// unused failures at the end of fsm..
		processFailures(page);
		msg.getAdapter().removeProcessorTag(page.fsmAnchorName, null);
		curPage.put(msg.getChannel(), null);
	}
	
	/**
	 * A state message inside an open transition is rejected. The state is recorded for getRelated
	 * before it is printed.
	 */
	public void processStateMessage(FsmStateMessage msg) {
        if ( msg.getName().equals(previousMsgName)  && 
        	 msg.getId().equals(previousMsgId) && msg.getFsm().equals(previousMsgFsm)) return;
        
        FsmPage page = curPage.get(msg.getChannel());
        if (page.curTrans != null) {
			throw new IllegalArgumentException("State inside transition");
        }
        page.curState = msg.getName();
		//Add to HTML
        page.getPw().println("<b>State:</b> " + escapeHtml(page.curState) + "<br>");
        
        previousMsgName = msg.getName();
        previousMsgId = msg.getId();
        previousMsgFsm = msg.getFsm();
    }

	/**
	 * On start, the counter is incremented first, so the first transition is 1, and the transition
	 * is tagged with its full mark under the FSM anchor. On end, it is written with the iteration
	 * variables gathered meanwhile, then the queued failures are printed under it, and then the
	 * tag is removed.
	 */
	public void processTransitionMessage(TransitionMessage msg) {
		FsmPage page = curPage.get(msg.getChannel());
		if (msg.isStart()) {
			page.curTransIdx++;
			page.curTrans = new Transition(page);
			page.curTrans.name = msg.getName();
			page.curTrans.idx = page.curTransIdx;
			if (configTransitionTags) {
				msg.getAdapter().addProcessorTag(page.curTrans.getFullMark(), page.fsmAnchorName);
			}
		} else {
			page.curTrans.dump(page.getPw());
			processFailures(page);
			if (configTransitionTags) {
				msg.getAdapter().removeProcessorTag(page.curTrans.getFullMark(), page.fsmAnchorName);
			}
			page.curTrans = null;
		}
	}

    /**
     * Clean saved failures, print failure links in current FSM transition. 
     */
    private void processFailures(FsmPage page) {
        Iterator<Integer> iter = savedFailures.iterator();
        while (iter.hasNext()) {
        	int idx = iter.next();
            ErrorCollector.FailurePage errorPage = null;
            if (ec != null) try {
        	    errorPage = ec.getPage(idx);
            } catch (Exception x) {
            }
			if (errorPage == null) {
				page.getPw().print("<font color=\"#DD0000\">Error #" + (idx + 1) + " (no page)</font>");
			} else {
				page.getPw().print(errorPage.generateRef(page, null));
			}
			page.getPw().println("<br>");
        }
        savedFailures.clear();
	}

	/**
	 * Appended as "type name = value", for example "int i = 3"; the transition prints it when it
	 * ends.
	 */
	public void processIterationVariable(IterVarMessage msg) {
		FsmPage page = curPage.get(msg.getChannel());
		if (page.curTrans == null)
			throw new IllegalArgumentException("Iteration variable outside transition");
		page.curTrans.itVars.add(
			msg.getType() + " " + msg.getName() + " = " + msg.getValue());
	}

	/**
	 * One table row for each entry, in the iteration order of the message's map.
	 */
	public void processSummaryMessage(FsmSummaryMessage msg) {
		FsmPage page = curPage.get(msg.getChannel());
		page.getPw().println("<br><table class=\"section\" width=\"1005\"><tr><th>Summary");
	    for (Map.Entry<String, String> me : msg.getData().entrySet()) {
	    	page.getPw().println("<tr><td>" + escapeHtml(me.getKey()) + " = " + escapeHtml(me.getValue()));
	    }
 	    page.getPw().println("</table><br>");
	}

	public void processBrowserMessage(FsmBrowserMessage msg) {
		FsmPage page = curPage.get(msg.getChannel());
		page.getPw().println("<font color=\"#00DD00\">Browser message: " + escapeHtml(msg.getMsg()) + " (severity: " + escapeHtml(msg.getLevel()) +")</font><br>");
	}
	
	/**
	 * Gets its anchor prefix through the page it belongs to.
	 */
	protected static class Transition {
		String name; // method name
		int idx;
		ArrayList<String> itVars = new ArrayList<String>();
		FsmPage page;
		
		public Transition(FsmPage page) {
			this.page = page;
		}
		
		/**
		 * The anchor is the bare index, for example "5", which is unique within one page; it holds
		 * only digits, so it is printed without escaping.
		 */
		public void dump(PrintWriter pw) {
			// anchor is the transition number
			String anchor = getAnchor();
			pw.println("<br><a class=\"transition\" name=\"" + anchor + "\"/>Transition " + anchor + ":</a><br>");
			pw.println("<b>Scenario method:</b> "+escapeHtml(toString())+"<br>");
		}
		
		/**
		 * With name "login" and variables "int i = 3" and "String s = x", this gives "login( int i
		 * = 3, String s = x )"; with no variables it gives just the name.
		 */
		public String toString() {
			if (itVars.isEmpty()) return name;
			StringBuilder sb = new StringBuilder();
			sb.append(name).append("( ");
			for (int i = 0; i < itVars.size(); i++) {
				if (i > 0) sb.append(", ");
				sb.append(itVars.get(i));
			}
			sb.append(" )");
			return sb.toString();
		}
		
        public String getAnchor() {
        	return Integer.toString(idx);
        }
		
        /**
         * For example "transition-Login-3-5"; this is the tag name and the mark that resolve and
         * generateRef recognise.
         */
        public String getFullMark() {
        	return page.transitionPrefix + getAnchor();
        }
	}

	/**
	 * When tracking is off, nothing is queued and the counter does not advance.
	 */
	public void processFailure(FailureMessage msg) {
        if (configTrackFailures) {
            savedFailures.add(curErrIdx);
            curErrIdx++;
        }
	}

	public void processTagChange(TagMessage msg) {
	}

	public void attachedToAdapter(String aspect, AspectAdapter adapter) {
	}

	public void processingStarted(String traceDesc) {
		currentTraceDesc = traceDesc;
	}

	public void processingFinished(String traceDesc, boolean normally) {
		currentTraceDesc = null;
	}

	public void processChannelMessage(ChannelMessage msg) {
	}

	public void processGlobalTagChange(TagMessage msg) {
	}

	/**
	 * Returns the first page, in creation order, whose FSM anchor equals ref or whose transition
	 * prefix starts ref. A null channel on either side matches any channel. For example,
	 * "transition-Login-3-5" matches the page with prefix "transition-Login-3-", but not the one
	 * with "transition-Login-1-".
	 */
	public HtmlReportPage resolve(String channel, String ref) {
		for (FsmPage p : allPages) {
			// refs or pages without specified channels match any channel;
			// the first page with a matching mark is returned
			String pChan = p.getAssociatedChannel();
			if (pChan != null && channel != null && !pChan.equals(channel)) continue;
			if (ref.equals(p.fsmAnchorName)) {
				return p;
			}
			if (ref.startsWith(p.transitionPrefix)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Captures the state and transition current at call time in final locals, so the section shows
	 * them even if it is generated later. The links are built relative to target. Returns null
	 * when the channel has no running FSM.
	 */
	public HtmlReportPage[] getRelated(String channel, final HtmlReportPage target) {
		FsmPage page = curPage.get(channel);
		if (page == null) return null;
		final String state = page.curState != null ? escapeHtml(page.curState) : "<i>undefined</i>";
		final Transition trans = page.curTrans;
		HtmlReportPage r = new HtmlReportPage() {
			public void generatePageBody(PrintWriter pw) {
				pw.println("<table class=\"section\" width=\"100%\">");
				pw.println("<tr><th colspan=\"2\">FSM info");
				pw.println("<tr><td>Scenario<td>" + page.generateRef(target, page.fsmAnchorName));
				pw.println("<tr><td>State<td>"+state);
				if (trans != null)
					pw.println("<tr><td>Transition<td>" + page.generateRef(target, trans.getFullMark()) + ": <b>" + escapeHtml(trans) +"</b>");
				pw.println("</table>");
			}
		};
		return new HtmlReportPage[] { r };
	}
	
}
