/*
 * Reads a visualizers.xml registry and records, for each visualization kind, which visualizer
 * class serves attribute, restriction, model or test-plan views. A single handler is created
 * lazily by getHandler, and its constructor loads and checks every listed class. Each later lookup
 * builds a fresh instance of the recorded class and applies the preferences to it. On a 1.6
 * runtime nothing is read, so every lookup returns null.
 */
package com.ibm.focus.gui.utils;

import com.ibm.focus.utils.JarPathLocator;
import com.ibm.focus.utils.XmlUtils;
import com.ibm.focus.visualization.IAttributesBasedGraph;
import com.ibm.focus.visualization.IAttributesBasedTable;
import com.ibm.focus.visualization.IModelBasedTreeMap;
import com.ibm.focus.visualization.IRestrictionsBasedGraph;
import com.ibm.focus.visualization.ITestPlanBasedGraph;
import com.ibm.focus.visualization.ITestPlanBasedTreeMap;
import com.ibm.focus.visualization.IVisualizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VisualizersHandler {
	
	public enum VisType {GRAPH, TABLE, TREEMAP}
	
	/**
	 * Each map goes from visualization kind to a class name. A kind with no registered class has
	 * no entry, so its lookup yields null.
	 */
	private final Map<VisType, String> attrVisualizers = new HashMap<VisType, String>();
	private final Map<VisType, String> restVisualizers = new HashMap<VisType, String>();
	private final Map<VisType, String> modelVisualizers = new HashMap<VisType, String>();
	private final Map<VisType, String> testPlanVisualizers = new HashMap<VisType, String>();
	
	private static VisualizersHandler handler = null;
	
	public static VisualizersHandler getHandler() throws IllegalAccessException, InstantiationException, 
	ClassNotFoundException, DOMException, IOException{
		// The instance is created on the first call and reused afterwards. If construction throws,
		// handler stays null and the next call tries again.
		if (handler == null){
			handler = new VisualizersHandler();
		}
		return handler;
	}

	private VisualizersHandler() throws IllegalAccessException, InstantiationException, 
		IOException, ClassNotFoundException, DOMException{
		
		// Do not initialize visualizers if the java version is 1.6:
		if (System.getProperty("java.version").startsWith("1.6")){
			return;
		}
		
		// Throws FileNotFoundException when no registry file can be located.
		File visualizersFile = getVisualizersRegisteryFile();

		Document doc = XmlUtils.parseDocument(visualizersFile);
		
		Element mainElement = doc.getDocumentElement();
		NodeList visualizerElement = mainElement.getElementsByTagName("visualizer");
		
		// For each visualizer tag:
		for(int i=0; i<visualizerElement.getLength(); i++){
			
			// Read the class of the visualizer:
			String clName = visualizerElement.item(i).getAttributes().getNamedItem("class").getNodeValue();
			
			// Load the corresponding class: 
			Class<?> cl = Class.forName(clName);

			// Check that the class implements IVisualizer:
			Class<?> inter = IVisualizer.class; 
			// A listed class that does not implement IVisualizer aborts construction with
			// IllegalArgumentException.
			if (!inter.isAssignableFrom(cl)){
				throw new IllegalArgumentException("The provided visualizer class " + cl.getName() 
						+ " does not implement the interface corresponding to its declared type");
			}
			
			// Instantiate the visualizer:
			IVisualizer visualizer = (IVisualizer) cl.newInstance();
			
			// Each class is recorded only under the first interface it matches in this order. A
			// later entry of the same kind replaces an earlier one, and a class matching none is
			// created and then dropped. Table visualizers are registered for both model and
			// test-plan lookups.
			if (visualizer instanceof IAttributesBasedGraph){
				attrVisualizers.put(VisType.GRAPH, clName);
			}else if (visualizer instanceof IRestrictionsBasedGraph){
				restVisualizers.put(VisType.GRAPH, clName);
			}else if (visualizer instanceof ITestPlanBasedGraph){
				testPlanVisualizers.put(VisType.GRAPH, clName);
			}else if (visualizer instanceof IAttributesBasedTable){
				modelVisualizers.put(VisType.TABLE, clName);
				testPlanVisualizers.put(VisType.TABLE, clName);
			}else if (visualizer instanceof IModelBasedTreeMap){
				modelVisualizers.put(VisType.TREEMAP, clName);
			}else if (visualizer instanceof ITestPlanBasedTreeMap){
				testPlanVisualizers.put(VisType.TREEMAP, clName);
			}
		}
	}

	private File getVisualizersRegisteryFile() throws FileNotFoundException{
		// Get the Visualizers file name from system property:
		String resultFileName = System.getProperty("focus.visualizers");
		
		// The focus.visualizers system property takes precedence; without it, the file is expected
		// next to focus.jar.
		if (resultFileName == null) { // If system property was not provided explicitly, search in FOCUS jar's parent directory:
			try {
				resultFileName = new File(
						JarPathLocator.getPath("focus.jar").getParentFile(), "visualizers.xml").getAbsolutePath();
			} catch (IOException e) {
				// A failure to locate the jar is reported as a missing registry file, so callers
				// see one exception type.
				throw new FileNotFoundException("visualizers.xml file not found");
			}
		}
		
		File result = new File(resultFileName);
		// The path must name an existing regular file; a directory or a missing path is rejected.
		if (!result.isFile()){
			throw new FileNotFoundException("visualizers XML registery file not found");
		}
		
		return result;
	}

	
	public IVisualizer getAttributesVisualizer(VisType type){
		return getVisualizerForClass(attrVisualizers.get(type));
	}
	
	public IVisualizer getRestrictionsVisualizer(VisType type){
		return getVisualizerForClass(restVisualizers.get(type));
	}
	
	public IVisualizer getModelVisualizer(VisType type){
		return getVisualizerForClass(modelVisualizers.get(type));
	}
	
	public IVisualizer getTestPlanVisualizer(VisType type){
		return getVisualizerForClass(testPlanVisualizers.get(type));
	}
	
	private IVisualizer getVisualizerForClass(String clName){
		// A null name means no class was registered for that kind, so null is returned rather than
		// an error.
		if (clName == null){
			return null;
		}
		
		try {
			Class<?> cl = Class.forName(clName);
			// Each call builds a new visualizer, so callers do not share instances. Reflection
			// failures become AssertionError because the constructor already loaded and
			// instantiated the same class.
			IVisualizer vis = (IVisualizer) cl.newInstance();
			vis.setProperties(PreferencesHandler.getInstance());
			return vis;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		} catch (InstantiationException e) {
			throw new AssertionError(e);
		}
	}
}
