/*
 * Loads saved database connection entries from an XML file into an in-memory list and keeps that
 * file in step with the list. The constructor first resolves the file location and creates an
 * empty document if the file is absent, then parses each dbCredentials element into a
 * DbCredentials. Each add or replace rebuilds the whole document from the list and overwrites the
 * file. No password attribute is read or written.
 */
package com.ibm.focus.focusData.utils;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.focus.utils.JarPathLocator;
import com.ibm.focus.utils.XmlUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class DbsCredentialsHandler {
	
	/**
	 * In file order; getDbCredentials hands out this same list, so edits made through it reach
	 * disk only on the next add or replace.
	 */
	private List<DbCredentials> dbCredentials;
	private File credentialsFile;
	
	private static final String DB_CREDENTIALS_ELEM = "dbCredentials";
	private static final String DBS_CREDENTIALS_ELEM = "dbsCredentials";
	/**
	 * Passed to XmlUtils.writeHeader as the header type of every file this class writes.
	 */
	private static final String DB_CREDENTIALS_TYPE = "FoCuS-Data-Credenetials";
	
	public static class DbCredentials {
		public String name;
		public String dbms;
		public String host;
		public String port;
		public String dbName;
		public String userName;
		public String schema;
		public boolean integratedSecurity;
		
		
		public DbCredentials(String credentialsName, String dbms, String hostName, 
				String portNumber, String dbName, String userName, String schema, 
				boolean integratedSecurity) {
			this.name = credentialsName;
			this.dbms = dbms;
			this.host = hostName;
			this.port = portNumber;
			this.dbName =  dbName;
			this.userName = userName;
			this.schema = schema;
			this.integratedSecurity = integratedSecurity;
		}
		
		
		/**
		 * Every attribute except integratedSecurity is required: DOM getNamedItem returns null for
		 * an absent attribute, so getNodeValue then throws a NullPointerException.
		 */
		private DbCredentials(NamedNodeMap credentialsAttributes) {
			this.dbms = credentialsAttributes.getNamedItem("DBMS").getNodeValue();
			this.host = credentialsAttributes.getNamedItem("host").getNodeValue();
			this.port = credentialsAttributes.getNamedItem("port").getNodeValue();
			this.dbName =  credentialsAttributes.getNamedItem("dbName").getNodeValue();
			this.userName = credentialsAttributes.getNamedItem("user").getNodeValue();
			this.schema = credentialsAttributes.getNamedItem("schema").getNodeValue();
			this.name = credentialsAttributes.getNamedItem("name").getNodeValue();
			
			this.integratedSecurity = true; // defaults to true when the attribute is missing
			if (credentialsAttributes.getNamedItem("integratedSecurity") != null) {
				// Boolean.valueOf is true only for "true" in any case, so a value such as "yes" or
				// "1" reads as false.
				this.integratedSecurity = Boolean.valueOf(
						credentialsAttributes.getNamedItem("integratedSecurity").getNodeValue());
			}
		}
		
		/**
		 * Attribute names must match those read by the NamedNodeMap constructor, or a written file
		 * will not load back.
		 */
		private Element toXML(Document doc){
			Element element = doc.createElement(DB_CREDENTIALS_ELEM);
			element.setAttribute("DBMS", this.dbms);
			element.setAttribute("host", this.host);
			element.setAttribute("port", this.port);
			element.setAttribute("dbName", this.dbName);
			element.setAttribute("user", this.userName);
			element.setAttribute("schema", this.schema);
			element.setAttribute("integratedSecurity", String.valueOf(this.integratedSecurity));
			element.setAttribute("name", this.name);
			
			return element;
		}
		
		/**
		 * Only the name, so two entries with the same name print alike.
		 */
		public String toString() {
			return this.name;
		}
	}
	
	
	public DbsCredentialsHandler() throws IOException {
		this.dbCredentials = new ArrayList<DbCredentials>();
		// Must run before parsing, since it sets credentialsFile and creates an empty file on
		// first use.
		setCredentialsFile();
		
		Document doc = XmlUtils.parseDocument(this.credentialsFile);
		Element mainElement = doc.getDocumentElement();
		// Searches all descendants, not just direct children, and returns them in document order.
		NodeList nodeList = mainElement.getElementsByTagName(DB_CREDENTIALS_ELEM);
		for(int i = 0; i < nodeList.getLength(); i++){
			NamedNodeMap credentialsAttributes = nodeList.item(i).getAttributes();
			DbCredentials credentials = new DbCredentials(credentialsAttributes);
			this.dbCredentials.add(credentials);
		}
	}
	
	
	public List<DbCredentials> getDbCredentials(){
		return this.dbCredentials;
	}
	
	
	/**
	 * Appends without checking for an existing entry of the same name, then rewrites the file.
	 */
	public void addCredentials(DbCredentials credentials) throws IOException{
		this.dbCredentials.add(credentials);
		writeCredentials();
	}
	
	public void replaceCredentials(DbCredentials oldCreden, DbCredentials newCreden) throws IOException{
		ListIterator<DbCredentials> iter = this.dbCredentials.listIterator();
        while (iter.hasNext()){
        	DbCredentials current = iter.next();
            // Matches by name, not identity, so every entry with that name is replaced; with no
            // match the list is unchanged but the file is still rewritten.
            if (current.name.equals(oldCreden.name)){
                iter.set(newCreden);
            }
        }
        writeCredentials();
	}
	
	private Document getEmptyCredentialsDoc() throws IOException{
		Document doc = XmlUtils.getNewDocument();
		Element mainElement = doc.createElement(DBS_CREDENTIALS_ELEM);
		doc.appendChild(mainElement);
		
		return doc;
	}
	
	/**
	 * Building from an empty root each time makes the file mirror the list exactly, in list order.
	 */
	private void writeCredentials() throws IOException{
		
		Document doc = getEmptyCredentialsDoc();
		Element mainElement = doc.getDocumentElement();
		
		for (DbCredentials credentials : this.dbCredentials) 
			mainElement.appendChild(credentials.toXML(doc));
		
		writeCredentialsDocument(doc);
	}
	
	private void writeCredentialsDocument(Document doc) throws IOException{
		// FileWriter truncates the file on open and uses the platform default charset.
		BufferedWriter writer = new BufferedWriter(new FileWriter(this.credentialsFile));
		try {
			XmlUtils.writeHeader(writer, DB_CREDENTIALS_TYPE);
			XmlUtils.printWithFormat(doc, writer, true);
		} finally {
			writer.close();
		}
	}
	
	
	private void setCredentialsFile() throws IOException {
		// Despite its name, dir ends up holding the path of the credentials file itself, not of a
		// folder.
		String dir = System.getProperty("focus.dbCredentials");
		
		// If no location for DB credentials was defined in system properties, uses dbCredentials.xml
		// in the FoCuS installation folder, or in the current working dir if the jar cannot be located
		if (dir == null) {
			try {
				File focusFile = JarPathLocator.getPath("focus.jar");
				dir = new File(focusFile.getParentFile(), "dbCredentials.xml").getAbsolutePath();
			} catch (IOException e) {
				dir = new File(FileUtilities.CURRENT_WORKING_DIR, "dbCredentials.xml").getAbsolutePath();
			}
		}
		
		this.credentialsFile = new File(dir);
		
		// Writing an empty dbsCredentials root here lets the constructor's parse succeed on first
		// run.
		if (!this.credentialsFile.exists())
			writeCredentialsDocument(getEmptyCredentialsDoc());
	}
}
