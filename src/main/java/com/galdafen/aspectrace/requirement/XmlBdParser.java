package com.galdafen.aspectrace.requirement;

import com.ctc.wstx.api.ReaderConfig;
import com.ctc.wstx.api.WstxInputProperties;
import com.ctc.wstx.cfg.InputConfigFlags;
import com.ctc.wstx.stax.MinimalInputFactory;
import com.galdafen.aspectrace.TraceNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Parser of a requirement database stored as XML document.
 */
@SuppressWarnings("restriction")
public class XmlBdParser implements XmlReqDBConstants {
	/**
	 * These fields are reset by finalizeParsing but are never filled during parsing.
	 */
	private ArrayList<TraceNode> nodeStack = new ArrayList<TraceNode>();
	private boolean insideTrace = false;
	private XMLStreamReader xmlReader = null;
	/**
	 * One factory is shared by all instances and created lazily under the class lock.
	 */
	private static MinimalInputFactory factory;
	private URL DBFile;

	public XmlBdParser( ) {
	}

	/**
	 * Creates a parser for the requirement DB stored in the file specified with
	 * <code>db</code>.
	 * If <code>db</code> is a relative path, it is relative to the current
	 * directory.
	 * @param db
	 */
	public XmlBdParser(String db) {
		setDB(db);
	}

	/**
	 * Creates a parser for the requirement DB specified with an URL.
	 * @param db
	 */
	public XmlBdParser(URL db) {
		setDB(db);
	}

	/**
	 * Sets name of the file from which the DB will be loaded. Can be called if the DB was
	 * not set upon creation yet. 
	 * @param db
	 */
	public void setDB(String db) {	
		// A relative path resolves against the working directory, because the base URL is "."
		// converted to a URL.
		try {
			File cwd = new File(".");
			URL base = cwd.toURI().toURL();
			setDB(new URL(base, db));
		} catch (MalformedURLException e) {
			throw new RuntimeException(e); // shouldn't be thrown normally
		} 
	}

	/**
	 * Sets URL of the file from which the DB will be loaded. Can be called if the DB was
	 * not set upon creation yet. 
	 * @param db
	 */
	public void setDB(URL db) {
		// Setting the location twice throws rather than silently replacing the first value.
		if (DBFile != null) throw new IllegalStateException("DB already set");
		DBFile = db;
	}

	/**
	 * Default implementation returns a {@link BufferedInputStream} for <code>DBFile</code>.
	 * Subclasses may override it. 
	 */
	protected InputStream getInputStream() throws IOException {
		return new BufferedInputStream(DBFile.openStream());
	}

	/**
	 * Default implementation returns system identifier of <code>DBFile</code>. 
	 * Subclasses may override it. 
	 */
	protected String getSysId() {
		return DBFile.toString();
	}

	/**
	 * Default implementation returns system identifier of <code>DBFile</code>. 
	 * Subclasses may override it.
	 */
	protected String getTraceDesc() {
		return getSysId();
	}

	/**
	 * Returns StAX input factory to be used for parsing DB XML document
	 */
	private static synchronized MinimalInputFactory getFactory() {	
		// Configuration is applied only on first creation, so every parser shares the same reader
		// settings.
		if (factory != null) return factory;
		factory = MinimalInputFactory.newMinimalInstance();
		factory.setProperty(WstxInputProperties.P_INPUT_PARSING_MODE, WstxInputProperties.PARSING_MODE_DOCUMENT);		
		ReaderConfig config = factory.getConfig();
		config.setConfigFlags(InputConfigFlags.CFG_COALESCE_TEXT | InputConfigFlags.CFG_PRESERVE_LOCATION
				| InputConfigFlags.CFG_AUTO_CLOSE_INPUT | InputConfigFlags.CFG_NORMALIZE_LFS);
		config.clearConfigFlag(InputConfigFlags.CFG_REPORT_PROLOG_WS);
		config.clearConfigFlag(InputConfigFlags.CFG_NAMESPACE_AWARE);
		return factory;
	}

	/**
	 * Parses the DB XML document and puts an entry for each requirement into 
	 * <code>base</code>, keyed by requirement id.<br>
	 * Calls {@link #finalizeParsing(Exception)} when end of the XML document reached normally or
	 * abnormally.
	 * 
	 * @throws IllegalArgumentException if a problem occurred during parsing, e.g. if 
	 * syntax tree of XML document is incorrect
	 */

	public  void process(String dbName, HashMap<String,DBEntry> base) 
			throws IOException, IllegalStateException, IllegalArgumentException
			{
		// A parser instance cannot be reused while its reader is still open.
		if (xmlReader != null) 
			throw new IllegalStateException("Parsing already started");
		Exception parseException = null;
		try {
			xmlReader = getFactory().createXMLStreamReader(getSysId(), getInputStream());
			int eventType;
			
			// Text events are routed by the open tag; currentTag is cleared on end tags, so the
			// whitespace that follows a closing tag is not collected.
			String currentTag = "";
			String currentQid = "";
			String currentName = "";
			String currentDesc = "";
			String currentLdesc = "";
			// A requirement is stored only when the next req starts or when requality closes, so
			// the last one is saved at the closing tag.
			boolean isFirst = true;

			while (xmlReader.hasNext()) {
				eventType = xmlReader.next();
				switch (eventType) {
				case XMLStreamConstants.START_ELEMENT:
					
					currentTag = xmlReader.getLocalName();			
					
					if (TAGNAME_REQUALITY.equals(currentTag)) {
						
						break;
					} else 
						if (TAGNAME_REQUIREMENT.equals(currentTag)) {
							// a new requirement starts, so the previous one is complete
							if(!isFirst) {
								DBEntry dbEntry = new DBEntry(dbName, currentQid, currentName, currentDesc, currentLdesc);
								// Duplicate ids overwrite earlier entries, so the last one wins.
								base.put(currentQid, dbEntry);
								
								currentName = "";
								currentDesc = "";
								currentLdesc = "";
								
								
							}
									
							
							// The qid is taken from the first attribute of req, whatever that
							// attribute's name is.
							currentQid = xmlReader.getAttributeValue(0);
							if(isFirst) isFirst = false;
							break;
						} else 
						if(TAGNAME_REQUIREMENT_NAME.equals(currentTag)) {
							
							break;
						} else 
						if(TAGNAME_DESC.equals(currentTag)) {		
							break;
						} else
						if(TAGNAME_LDESC.equals(currentTag)) {
							break;
						
						}
					break;
				case XMLStreamConstants.END_ELEMENT:
					currentTag = "";
					if(TAGNAME_REQUALITY.equals(xmlReader.getLocalName())) {
						DBEntry dbEntry = new DBEntry(dbName, currentQid, currentName, currentDesc, currentLdesc);
						base.put(currentQid, dbEntry);
						break;
					}
					break;
				// Text may arrive in several events, so it is appended; newlines become <br> for
				// HTML output.
				case XMLStreamConstants.CHARACTERS:
					if(TAGNAME_REQUIREMENT_NAME.equals(currentTag)) {
						currentName = currentName + xmlReader.getText().replaceAll("\\n" , "<br>");
						
					}
					if(TAGNAME_DESC.equals(currentTag)) {
						
						
						currentDesc = currentDesc  + xmlReader.getText().replaceAll("\\n" , "<br>");
						
					}
					if(TAGNAME_LDESC.equals(currentTag)) {
						
						
						currentLdesc = currentLdesc + xmlReader.getText().replaceAll("\\n" , "<br>");
						
					}
					break;
				// CDATA is collected only for desc and ldesc; CDATA inside name is dropped.
				case XMLStreamConstants.CDATA:
					if(TAGNAME_DESC.equals(currentTag)) {
						
						
						currentDesc = currentDesc  + xmlReader.getText().replaceAll("\\n" , "<br>");
						
					}
					if(TAGNAME_LDESC.equals(currentTag)) {
						
						
						currentLdesc = currentLdesc + xmlReader.getText().replaceAll("\\n" , "<br>");
						
					}
					break;
					
				case XMLStreamConstants.DTD:
					break;
				case XMLStreamConstants.ENTITY_REFERENCE:
					break;
				case XMLStreamConstants.SPACE:
					break;
				}
			}
		} catch (XMLStreamException e) {
			parseException = e;
		} catch (IllegalArgumentException e) {
			parseException = e;
		}	finally {
			finalizeParsing(parseException);
		}
	}
	
	/**
	 * Closes the reader and resets parser state (clears stack). If parsing failed,
	 * {@link IllegalArgumentException} with the failure location will be thrown
	 */
	private void finalizeParsing(Exception parseException) throws IllegalArgumentException {	
		String loc = null;
		// The location has to be read before close, because the reader is nulled below.
		if (parseException != null && xmlReader != null) {
			Location location = xmlReader.getLocation();
			loc = "  in " + getTraceDesc() + ", line " + location.getLineNumber() + ", column " 
					+ location.getColumnNumber(); 
		}

		try {
			if (xmlReader != null) xmlReader.close();
		} catch (XMLStreamException e) {
			// A close error is reported only when parsing itself succeeded.
			if (parseException == null) parseException = e;
		}
		xmlReader = null;

		nodeStack.clear();
		if (insideTrace) {
			insideTrace = false;			
		}

		// Every parse failure is rethrown as IllegalArgumentException, carrying the file, line and
		// column.
		if (parseException != null) {
			String text = parseException.getMessage();
			if (loc != null) text += "\n" + loc;
			throw new IllegalArgumentException(text, parseException);
		}
	}

}
