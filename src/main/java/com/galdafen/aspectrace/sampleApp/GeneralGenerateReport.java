/*
 * Reads Generator.properties and registers each trace file with a TraceProcessorManager. It
 * creates each aspect's listener and resolver classes by reflection and registers them with the
 * manager and a ReportGenerator. It then adds automatic references, processes the traces and
 * writes the report into a directory named with the current time. Pages are gathered after
 * processing by calling getPages reflectively on the resolver kept for each aspect name. Any
 * Throwable is printed and ends generation.
 */
package com.galdafen.aspectrace.sampleApp;

import com.galdafen.aspectrace.AspectListener;
import com.galdafen.aspectrace.TraceProcessorManager;
import com.galdafen.aspectrace.html.HtmlReportPage;
import com.galdafen.aspectrace.html.ReportGenerator;
import com.galdafen.aspectrace.html.ReportPage;
import com.galdafen.aspectrace.ref.ReferenceResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Final part of analyze and report generation: processes the traces and generates the report
 * configured in the Generator.properties file.
 */
public class GeneralGenerateReport {

	/**
	 * ASPECT_REGEX selects every key starting with "aspect."; ASPECT_NAME_REGEX then keeps only
	 * the .name keys and captures their prefix. For example, "aspect.fsm.name" gives "aspect.fsm",
	 * while "aspect.fsm.processor" does not match.
	 */
	private static final Pattern ASPECT_REGEX = Pattern.compile("^aspect\\..*");
	private static final Pattern ASPECT_NAME_REGEX = Pattern.compile("^(aspect\\.[^.]+)\\.name$");

	/**
	 * Opened through FileInputStream, so the path is relative to the working directory.
	 */
	static final String DEFAULT_PROPERTIES = "Generator.properties";

	public static final String CSS = "report.css";
	public static final String CSS_SRC = "/com/galdafen/aspectrace/sampleApp/"+CSS;

	public static void main(String[] args) {
		generateReport();
	}


	@SuppressWarnings("unchecked")
	public static void generateReport(){
		try{
			System.out.println(">>> Generating report...");
			// One page source per aspect name; a later put for the same name replaces the earlier
			// one.
			Map<String, ReferenceResolver<? extends HtmlReportPage>> aspectNameToResolverInstance
				= new HashMap<String, ReferenceResolver<? extends HtmlReportPage>>();
			
			TraceProcessorManager tpm = new TraceProcessorManager();
			ReportGenerator rg = new ReportGenerator();

			rg.setDefaultCharset("windows-1251");			
			
			ConfigParser config = new ConfigParser(DEFAULT_PROPERTIES);
			String traces = config.getValue("traces");
			System.out.println("Traces to process: "+traces);
			String delims = config.getValue("tracesDelim");
			// tracesDelim is used as a regular expression; traces "a.log;b.log" with delimiter ";"
			// gives two files. A missing traces or tracesDelim key ends generation through the
			// outer catch.
			String[] parsedTraces = traces.split(delims);
			for (String trace : parsedTraces){
				tpm.addTrace(new File(trace));
			}	
			/*1) aspect regular names --------------------------------------------------------------------------*/
			ArrayList<String> pattAspectKeys = GeneralGenerateReport.getKeysSetByPattern(config.info, ASPECT_REGEX);
	
			/* Each aspect is configured by aspect.<id>.name and either aspect.<id>.processor
			 * (both listener and resolver) or separate aspect.<id>.listener and aspect.<id>.resolver
			 * */
			System.out.println("\nAspects and classes:");
			for (String strName : pattAspectKeys) {
				Matcher matcherName = ASPECT_NAME_REGEX.matcher(strName);
				if (matcherName.matches()) {
					String aspectPrefix = matcherName.group(1);
					String aspectName = config.getValue(strName, null);
					String processorName = config.getValue(aspectPrefix+".processor", null);
					String listenerName = null;
					String resolverName = null;
					if (aspectName == null)
						System.err.println("ERROR: Aspect name is not specified , prefix = " + aspectPrefix);
					// Without a processor, the listener and resolver are read separately; a
					// missing one is only reported.
					if (processorName == null) {
						listenerName = config.getValue(aspectPrefix+".listener", null);
						resolverName = config.getValue(aspectPrefix+".resolver", null);
						if (listenerName == null)
							System.err.println("ERROR: Processor and listener for aspect " + aspectName + " are not specified");
						if (resolverName == null)
							System.err.println("ERROR: Processor and resolver for aspect " + aspectName + " are not specified");
					}
					// An aspect is skipped only when none of the four values is given.
					if (aspectName == null && processorName == null && resolverName == null && listenerName == null) {
						System.out.println("Error in parsing property file, ");
						continue;
					}
					// A processor serves as both listener and resolver, and it is kept as the page
					// source for its aspect.
					if (processorName != null) {
						System.out.println("\tprocessor = " + processorName);
						Class<?> cls = Class.forName(processorName);
						AspectListener listener = (AspectListener) cls.newInstance();
						configure(listener, config.info);
						tpm.addListener(aspectName, listener);
						rg.addRefResolver(aspectName, (ReferenceResolver)listener);
						aspectNameToResolverInstance.put(aspectName, (ReferenceResolver)listener);
					} else {
						if (listenerName != null) {
							System.out.println("\tlistener = " + listenerName);
							Class<?> cls = Class.forName(listenerName);
							AspectListener listener = (AspectListener) cls.newInstance();
							configure(listener, config.info);
							tpm.addListener(aspectName, listener);
							// The listener is kept as the page source only when no separate
							// resolver is given. It is then not registered with rg as a resolver.
							if (resolverName == null){
								aspectNameToResolverInstance.put(aspectName, (ReferenceResolver)listener);
							}
						}
						if (resolverName != null) {
							System.out.println("\tresolver = " + resolverName);
							Class<?> cls = Class.forName(resolverName);
							ReferenceResolver<? extends HtmlReportPage> resolver = (ReferenceResolver<? extends HtmlReportPage>) cls.newInstance();
							configure(resolver, config.info);
							rg.addRefResolver(aspectName, resolver);
							aspectNameToResolverInstance.put(aspectName, resolver);
						}
					}
				}
			}
			/*2) Get references and add them to generator--------------------------------------------------------*/
			Pattern pattReference = Pattern.compile("reference\\..*?");
			// matches() needs the whole key to match, so this takes every key starting with
			// "reference."; each value has the form "from->to", for example "fsm->error".
			ArrayList<String> pattRefKeys = GeneralGenerateReport.getKeysSetByPattern(config.info,pattReference);
			System.out.println("References:");
			for (String str : pattRefKeys){
				String ref = config.getValue(str);
				String[] fromToRef = ref.split("->");
				System.out.println(fromToRef[0]+ " -> "+ fromToRef[1]);
				rg.addAutoRef( fromToRef[0],fromToRef[1]);
			}
			/*3) Process and generate --------------------------------------------------------------------------*/
			try { 
				// A processing failure does not stop generation; the pages built so far are still
				// written.
				tpm.process();
			} catch (Exception x) {
				x.printStackTrace();
				System.err.println();
				System.err.println("Trying to generate report after failure...");
			}
			
			// must set dir. before getGenerationDir 
			String reportDir = config.getValue("reportDirectory", null);
			// The time in milliseconds is appended in both cases, so a configured "out/Report"
			// becomes "out/Report" followed by the current millisecond count, and each run gets a
			// new directory.
			if(reportDir == null) {
				reportDir = "./Report"+System.currentTimeMillis();
				System.out.println("INFO: Report directory is not defined, write in "+reportDir);
			}	
			else{
				reportDir += System.currentTimeMillis();
			}
			
			rg.setGenerationDir(new File(reportDir));
			String inPath = config.getValue("styleFilePath.in", null);
			String outPath = config.getValue("styleFilePath.out", null);
			// Both style paths must be given; if either is missing, both defaults are used.
			if(inPath == null || outPath == null){
				inPath = CSS_SRC;
				outPath = CSS;
				System.out.println("INFO: Path to resource is not defined, got default"+inPath+" "+ outPath);
			}
			rg.addResource(inPath, outPath);
			rg.addIndexPage();
			//Reflection
			for(String aspectMapKey: aspectNameToResolverInstance.keySet()){
				ReferenceResolver<? extends HtmlReportPage> instance = aspectNameToResolverInstance.get(aspectMapKey);
				Method getPagesReflect = instance.getClass().getMethod("getPages");
				Object obj = getPagesReflect.invoke(instance);
				
				ReportPage[] rp = (ReportPage[]) obj;
				System.out.println("rp = "+rp.length);
				rg.addPages(rp);
			}
			rg.generateReport();
			System.out.println("Report was generated");
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/** Hands the properties to a processor, listener or resolver that reads its settings. */
	private static void configure(Object instance, Properties properties) {
		// Instances that do not implement ConfigurableGenerator are left as they are.
		if (instance instanceof ConfigurableGenerator) ((ConfigurableGenerator) instance).configure(properties);
	}

	/** Returns the property keys matching the given pattern. */
	public static ArrayList<String> getKeysSetByPattern(Properties properties, Pattern patt) {
		// Splits the key set's printed form, for example "[aspect.fsm.name, traces]", on ", ", and
		// trims the bracket from the first and last parts. A single key goes through both trims:
		// "[traces]" becomes "traces". Empty properties give "[]", which trims to "" and matches
		// no pattern shown here.
		String keyString = properties.keySet().toString();
		String[] keyArrays = keyString.split(", ");
		ArrayList<String> result = new ArrayList<String>();

		int keysNumber = keyArrays.length;
		int counter = 0;

		for (String raw: keyArrays){
			counter++;
			if(counter==1) raw=raw.substring(1,raw.length());
			if(counter==keysNumber) raw=raw.substring(0,raw.length()-1);
			Matcher matcher = patt.matcher(raw);
			if(matcher.matches()){
				result.add(raw);
			}
		}
		return result;
	}

	/** This class reads configuration properties from a file */
	public static class ConfigParser{
		/**
		 * Read directly by generateReport through the info field as well as through getValue.
		 */
		Properties info = new Properties();
		BufferedReader br;
		FileInputStream fin = null;

		public ConfigParser(){
			try {
				this.br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		/**
		 * If the file is missing or unreadable, info stays empty, so every getValue returns null
		 * or the given default.
		 */
		public ConfigParser(String name){
			try {
				this.br = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
				this.readFromFile(name);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		/**
		 * This method reads file from specific given name. 
		 * @param name string filename 
		 */
		public void readFromFile(String name){
			// When the file is not found, only a message is printed, and the load below is skipped
			// because fin stays null.
			try {
				fin = new FileInputStream(name);
			} catch (FileNotFoundException e) {
				System.out.println("file "+name+" not found");
			}

			try {
				if(fin!=null) {
					info.load(fin);
				}
			} catch (IOException e) {
				System.out.println("Error reading file.");
			} finally {
				// The stream is closed in finally whether or not load succeeded.
				try {
					if(fin!=null) fin.close();
				} catch (IOException e) {
					System.out.println("Error reading file.");
				}
			}
		}	

		public String getValue(String key){
			return info.getProperty(key);
		}

		public String getValue(String key, String defaultValue){
			return info.getProperty(key,defaultValue);
		}

		public Enumeration<Object> getKeys(){
			return info.keys();
		}
	}
}
