/*
 * Reads and writes cartesian-product attributes kept in a CouchDB attribute pool through
 * LightCouch, and keeps a second inherited-by database in step with it, recording which models use
 * each attribute and at which revision. AttributesPoolConnectionDetails carries the host, port,
 * protocol, database names and credentials, and writes them to and reads them from a model XML
 * element; the accessor builds one CouchDbClient per database from it. Lookups load every
 * attribute document through _all_docs and filter them in memory on name, tenant, application,
 * portfolio and user using isFilterSatisfied. Writes to the attribute pool are followed by a
 * matching write to the inherited-by document stored under the attribute's id, and the methods
 * that reach the databases rethrow any failure as an IOException. The migration methods create
 * missing inherited-by documents, replace old-format ones and move an attribute to a new model
 * tag.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.gui.utils.PreferencesHandler;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.RenameData;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.lightcouch.CouchDbClient;
import org.lightcouch.NoDocumentException;
import org.lightcouch.Response;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds one LightCouch client per database and optional default parent details; the instance
 * methods share these clients, while the static filter helpers only compare values.
 */
public class AttributesPoolAccessor {
	private AttributesPoolConnectionDetails poolConnectionDetails;
	private CouchDbClient attribute_db_client;
	/**
	 * Left null when the configured inherited-by database name is empty, so every method that
	 * reads or writes inherited-by documents needs that name to be set.
	 */
	private CouchDbClient inheritedby_db_client;
	
	/**
	 * Serializable bundle of connection settings, built either from plain values or from a model
	 * XML element and written back with toXML; the accessor constructor reads its private fields
	 * directly.
	 */
	public static class AttributesPoolConnectionDetails implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * Name of the element toXML appends; the attribute-name constants below are read by the
		 * Element constructor and written by toXML, so both sides stay in step only while they
		 * share these constants.
		 */
		public static final String ATTRIBUTES_POOL_NODE = "using-attributes-pool";
		private static final String HOST_ATT = "host";
		private static final String PORT_ATT = "port";
		private static final String ATTRDBNAME_ATT = "dbname";
		private static final String INHERITEDBYDBNAME_ATT="inheritedbydbname";
		private static final String PROTOCOL_ATT = "protocol";
		private static final String USER_ATT = "user";
		private static final String PWD_ATT = "password";
		
		private String host;
		private int port;
		private String attribute_db_name;
		private String inheritedby_db_name;
		private String user;
		private String password;
		private String protocol;
		
		/**
		 * Stores every value exactly as given: unlike the Element constructor, it neither turns
		 * empty strings into null nor passes the password through PreferencesHandler.
		 */
		public AttributesPoolConnectionDetails(String host, int port, String attribute_db_name, String inheritedby_db_name, String user, String password, String protocol){
			this.host = host;
			this.port = port;
			this.attribute_db_name = attribute_db_name;
			this.inheritedby_db_name=inheritedby_db_name;
			this.user = user;
			this.password = password;
			this.protocol = protocol;
		}
		
		/**
		 * Reads settings from an element shaped like the one toXML writes; DOM getAttribute
		 * returns an empty string for an absent attribute, so missing names arrive as empty
		 * strings rather than null.
		 */
		public AttributesPoolConnectionDetails(Element attributesPoolElem){
			this.host = attributesPoolElem.getAttribute(HOST_ATT);
			// A missing or non-numeric port attribute makes Integer.valueOf throw
			// NumberFormatException, which this constructor does not catch.
			this.port = Integer.valueOf(attributesPoolElem.getAttribute(PORT_ATT));
			this.attribute_db_name = attributesPoolElem.getAttribute(ATTRDBNAME_ATT);
			this.inheritedby_db_name=attributesPoolElem.getAttribute(INHERITEDBYDBNAME_ATT);
			this.protocol = attributesPoolElem.getAttribute(PROTOCOL_ATT);
			this.user = attributesPoolElem.getAttribute(USER_ATT);
			// An empty user becomes null so that toXML later omits the user attribute instead of
			// writing an empty one.
			if(this.user != null && this.user.isEmpty()) this.user = null;
			this.password = attributesPoolElem.getAttribute(PWD_ATT);
			// A non-empty password is kept in the form PreferencesHandler.decryptValue returns;
			// toXML applies the matching encryptValue call when writing it out.
			if(this.password != null && this.password.isEmpty()) this.password = null;
			else this.password = PreferencesHandler.decryptValue(this.password);
		}
		
		public String getHost(){
			return this.host;
		}
		
		public int getPort(){
			return this.port;
		}
		
		public String getAttributeDbname(){
			return this.attribute_db_name;
		}
		
		public String getInheritedByDbname(){
			return this.inheritedby_db_name;
		}
		
		public String getUser(){
			return this.user;
		}
		
		public String getPassword(){
			return this.password;
		}
		
		public String getProtocol(){
			return this.protocol;
		}
		
		/**
		 * Appends one ATTRIBUTES_POOL_NODE element under modelElem; host, port, both database
		 * names and protocol are always written, user and password only when non-null.
		 */
		public void toXML(Element modelElem, Document modelDoc, RenameData renameData){
			// Whenever rename data is passed, nothing is appended and modelElem is left unchanged.
			if(renameData != null) return;
			Element attributesPoolElem = modelDoc.createElement(ATTRIBUTES_POOL_NODE);
			attributesPoolElem.setAttribute(HOST_ATT, this.host);
			attributesPoolElem.setAttribute(PORT_ATT, String.valueOf(this.port));
			attributesPoolElem.setAttribute(ATTRDBNAME_ATT, this.attribute_db_name);
			attributesPoolElem.setAttribute(INHERITEDBYDBNAME_ATT, this.inheritedby_db_name);
			attributesPoolElem.setAttribute(PROTOCOL_ATT, this.protocol);
			if(this.user != null) attributesPoolElem.setAttribute(USER_ATT, this.user);
			if(this.password != null) attributesPoolElem.setAttribute(PWD_ATT, PreferencesHandler.encryptValue(this.password));
			
			modelElem.appendChild(attributesPoolElem);
		}
	}
	/**
	 * Parent details that addAttributeToPool gives to documents arriving without them; it stays
	 * null when the constructor received none, and such documents are then refused.
	 */
	private Attribute.ParentDetails defaultParentDetails = null;
	
	/**
	 * Opens the attribute pool client at once and the inherited-by client only when a name for it
	 * is configured; the connection details are kept so getPoolConnectionDetails can return them.
	 */
	public AttributesPoolAccessor(AttributesPoolConnectionDetails poolConnectionDetails, Attribute.ParentDetails parentDetails){
		this.poolConnectionDetails = poolConnectionDetails;
		// The second argument, true, asks LightCouch to create the database if it does not yet
		// exist.
		this.attribute_db_client = new CouchDbClient(poolConnectionDetails.attribute_db_name, true, poolConnectionDetails.protocol, poolConnectionDetails.host, poolConnectionDetails.port, poolConnectionDetails.user, poolConnectionDetails.password);
		if(!poolConnectionDetails.inheritedby_db_name.isEmpty()){
			this.inheritedby_db_client=new CouchDbClient(poolConnectionDetails.inheritedby_db_name,true,poolConnectionDetails.protocol,poolConnectionDetails.host,poolConnectionDetails.port,poolConnectionDetails.user,poolConnectionDetails.password);
		}
		if(parentDetails!=null){
			// Stored through the ParentDetails copy constructor rather than keeping the caller's
			// reference.
			this.defaultParentDetails = new Attribute.ParentDetails(parentDetails);
		}
		
	}
	
	public AttributesPoolConnectionDetails getPoolConnectionDetails(){
		return poolConnectionDetails;
	}
	
	//filter value is mandatory if it part of primary key and must exist
	public static boolean isFilterSatisfied(boolean mandatory, String filterValue, String currValue){
		// Mandatory case: both values must be present and equal. Example: filter "t1" against
		// stored "t1" passes, while a null filter or a null stored value fails.
		if(mandatory){
			if((filterValue != null && currValue != null) && currValue.equals(filterValue)){
				return true;
			}
			else return false;
		}
		else{
			// Optional case: fails only when both values are present and differ. Example: filter
			// "app1" against stored null passes, a null filter passes anything, and "app1" against
			// "app2" fails.
			if((filterValue != null && currValue != null) && !filterValue.equals(currValue)){
				return false;
			}
			else return true;
		}
	}
	
	/**
	 * Tenant is always checked as mandatory, so a null tenantId matches no document; name is
	 * mandatory only when mandatoryName is true, so callers can pass a null name with false to
	 * ignore it.
	 */
	public static boolean isSatisfyingAllFilters(CPAttributeDocument attrDoc, String name, String tenantId, String appName, String portfolio, String username, boolean mandatoryName){
		Attribute.ParentDetails parentDetails = new Attribute.ParentDetails(attrDoc.getParentDetails());
		if(isFilterSatisfied(mandatoryName, name, attrDoc.getName()) && 
				isFilterSatisfied(true, tenantId, parentDetails.getTenantId()) && 
				isFilterSatisfied(false, appName, parentDetails.getApplicationName()) && 
				isFilterSatisfied(false, portfolio, parentDetails.getPortfolio()) && 
				isFilterSatisfied(false, username, parentDetails.getUsername())){
			return true;
		}
		else return false;
	}
	
	/**
	 * Same checks against an in-memory attribute, except that the name filter is always mandatory,
	 * so a null name matches nothing.
	 */
	public static boolean isSatisfyingAllFilters(CartesianProductAttribute attr, String name, String tenantId, String appName, String portfolio, String username){
		Attribute.ParentDetails parentDetails = new Attribute.ParentDetails(attr.getParentDetails());
		if(isFilterSatisfied(true, name, attr.getName()) && 
				isFilterSatisfied(true, tenantId, parentDetails.getTenantId()) && 
				isFilterSatisfied(false, appName, parentDetails.getApplicationName()) && 
				isFilterSatisfied(false, portfolio, parentDetails.getPortfolio()) && 
				isFilterSatisfied(false, username, parentDetails.getUsername())){
			return true;
		}
		else return false;
	}
	
	/**
	 * Returns every pool attribute that matches the tenant and the optional filters, whatever its
	 * name. The whole database is read through _all_docs with document bodies and filtered in
	 * memory, so the cost grows with the pool, not with the result.
	 */
	public List<CartesianProductAttribute> getAllPoolAttributes(String tenantId, String appName, String portfolio, String username) throws IOException{
		try{
			//getAllDocs
			List<CPAttributeDocument> allAttrsDocs = attribute_db_client.view("_all_docs")
																	.includeDocs(true)
																	.query(CPAttributeDocument.class);
			//filters
			List<CartesianProductAttribute> attrs = new ArrayList<CartesianProductAttribute>();
			for(CPAttributeDocument attrDoc : allAttrsDocs){
				if(isSatisfyingAllFilters(attrDoc, null, tenantId, appName, portfolio, username, false)){
					// Attributes built here are bound to no model; null is passed for it.
					CartesianProductAttribute attr = new CartesianProductAttribute(null, attrDoc);
					attrs.add(attr);
				}	
			}
			return attrs;
		}
		catch(Exception e){
			// Any failure, including the query itself, reaches the caller as an IOException with
			// the original exception as its cause.
			throw new IOException("Failed get all pool attributes. ", e);
		}
	}
	
	/**
	 * Finds the document matching a mandatory name plus the tenant and optional filters, or
	 * returns null when none does. With limitToOne false it returns the first match in _all_docs
	 * order; with true it keeps scanning and fails if a second match exists.
	 */
	public CPAttributeDocument getAttributeByFilters(String name, String tenantId, String appName, String portfolio, String username, boolean limitToOne) throws IOException{
		try{
			//getAllDocs
			List<CPAttributeDocument> allAttrsDocs = attribute_db_client.view("_all_docs")
																	.includeDocs(true)
																	.query(CPAttributeDocument.class);
			//filters on name, tenantId, appName, portfolio, username
			CPAttributeDocument filteredAttr = null;
			for(CPAttributeDocument attrDoc : allAttrsDocs){
				if(isSatisfyingAllFilters(attrDoc, name, tenantId, appName, portfolio, username, true)){
					if(!limitToOne){
						return attrDoc;
					}
					else{
						if(filteredAttr == null){
							filteredAttr = attrDoc;
						}
						else{
							// This IOException is caught by the catch below and rethrown wrapped,
							// so callers see the outer message with this one as its cause.
							throw new IOException("Failed get attribute by filters. Filtered attribute appeared more than once");
						}
					}
				}	
			}
			
			// Null means that no document satisfied the filters; callers check for it themselves.
			return filteredAttr;
			
		}
		catch(Exception e){
			throw new IOException("Failed get attribute by filters. ", e);
		}
	}
	
	/**
	 * Loads an attribute by name and filters and binds it to the given model; a unique match is
	 * asked for, so two matching documents raise an IOException.
	 */
	public CartesianProductAttribute fetchAttribute(String name, String tenantId, String appName, String portfolio, String username, CartesianProductModel model) throws IOException{
		try {
			// Only a null name is refused; an empty string goes on to the filter check.
			if(name == null) throw new Exception("Attribute name is empty");
			CPAttributeDocument attrDoc = getAttributeByFilters(name, tenantId, appName, portfolio, username, true);
			return new CartesianProductAttribute(model, attrDoc);
			
		} catch (Exception e) {
			throw new IOException("Failed to get pool attribute. ", e);
		}
	}
	
	/**
	 * Resolves the document id through the filters first, then loads the requested revision of
	 * that same document by id.
	 */
	public CartesianProductAttribute fetchAttributeByRevision(String name, String revision, String tenantId, String appName, String portfolio, String username, CartesianProductModel model) throws IOException{
		try {
			if(name == null) throw new Exception("Attribute name is empty");
			CPAttributeDocument attrDoc = getAttributeByFilters(name, tenantId, appName, portfolio, username, true);
			if(attrDoc == null) throw new Exception("Attribute which satisfies filters doesn't exist");
			CPAttributeDocument attrDocRevision = attribute_db_client.find(CPAttributeDocument.class, attrDoc._id, revision);
			return new CartesianProductAttribute(model, attrDocRevision);
			
		} catch (Exception e) {
			throw new IOException("Failed to get pool attribute with specific revision. ", e);
		}
	}
	
	/**
	 * Loads the current revision of a document by its id; when no document has that id, find
	 * throws, and the exception is wrapped in an IOException.
	 */
	public CartesianProductAttribute fetchAttributeById(String id, CartesianProductModel model) throws IOException{
		try {
			CPAttributeDocument attrDocRevision = attribute_db_client.find(CPAttributeDocument.class, id);
			return new CartesianProductAttribute(model, attrDocRevision);
			
		} catch (Exception e) {
			throw new IOException("Failed to get pool attribute with specific id. ", e);
		}
	}
	
	public CartesianProductAttribute fetchAttributeByIdAndRevision(String id, String revision, CartesianProductModel model) throws IOException{
		try {
			CPAttributeDocument attrDocRevision = attribute_db_client.find(CPAttributeDocument.class, id, revision);
			return new CartesianProductAttribute(model, attrDocRevision);
			
		} catch (Exception e) {
			throw new IOException("Failed to get pool attribute with specific id and revision. ", e);
		}
	}
	
	/**
	 * Adds a new attribute in three steps: save it in the attribute pool, create its inherited-by
	 * document from the id the save returns, then record the attribute's own model there at the
	 * revision that save produced.
	 */
	public void addAttributeToPool(CPAttributeDocument attrDoc) throws IOException{
		try{
			if(attrDoc.getName() == null) throw new Exception("Attribute name is empty");
			//validate mandatory fields (at least parent details)
			Attribute.ParentDetails parentDetails = null;
			// A document counts as lacking parent details when they are null or when their
			// functionality is null or empty; the constructor's defaults are then used, or the add
			// is refused.
			if(attrDoc.getParentDetails() == null || (attrDoc.getParentDetails().getFunctionality() == null || attrDoc.getParentDetails().getFunctionality().isEmpty())){
				//add default parent details
				if(this.defaultParentDetails != null){
					parentDetails = new Attribute.ParentDetails(this.defaultParentDetails);
					// The document gets its own copy of the defaults, separate from the local copy
					// used for the duplicate check, so the saved document carries them.
					attrDoc.parentDetails = new Attribute.ParentDetails(this.defaultParentDetails);
				}
				else throw new IOException("Can't add attribute "+attrDoc.getName()+" to poll without parent details");
			}
			else parentDetails = new Attribute.ParentDetails(attrDoc.getParentDetails());
			
			//Check attribute doesn't already exist (by filters)
			if(getAttributeByFilters(attrDoc.getName(), parentDetails.getTenantId(), parentDetails.getApplicationName(), parentDetails.getPortfolio(), parentDetails.getUsername(), false) != null){
				throw new Exception("Attribute "+attrDoc.getName()+" already exist");
			}
			Response res = attribute_db_client.save(attrDoc);
			
			if (res.getError() != null) throw new IOException("Failed adding attribute "+attrDoc.getName()+" to the pool. Error: " + res.getError() + " Reason: " + res.getReason());
			// The attribute's revision is saved here because res is reused for the inherited-by
			// save next.
			String attrRevision = res.getRev();
			// Built from the id CouchDB gave the saved attribute; later lookups find the
			// inherited-by document under that same id.
			AttributeInheritedByDocument inheritedModelsDoc = new AttributeInheritedByDocument(res.getId());
			res = inheritedby_db_client.save(inheritedModelsDoc);
			
			if (res.getError() != null) throw new IOException("Failed adding attribute "+attrDoc.getName()+" to the inherited by pool. Error: " + res.getError() + " Reason: " + res.getReason());
			// The model is identified by name, tag and application taken from the document's
			// parent details, which are the defaults if they were replaced above.
			ModelUniqueIdentifier modelId = new ModelUniqueIdentifier(attrDoc.parentDetails.getModelName(), attrDoc.parentDetails.getModelTag(), attrDoc.parentDetails.getApplicationName());
			attachModelToAtrributeInheritedByPool(res.getId(), modelId, attrRevision);
		}
		catch(Exception e){
			throw new IOException("Failed adding attribute "+attrDoc.getName()+" to the pool. ", e);
		}
	}
	
	/**
	 * Replaces the stored attribute found by name and filters with attrDoc, then records the new
	 * revision for attrDoc's model in the inherited-by document.
	 */
	public void updatePoolAttribute(CPAttributeDocument attrDoc, String name, String tenantId, String appName, String portfolio, String username) throws IOException{
		try{
			if(name == null) throw new Exception("Attribute name is empty");
			//Check attribute exist and get revision (by filters)
			CPAttributeDocument poolVer = getAttributeByFilters(name, tenantId, appName, portfolio, username, true);
			if(poolVer == null) throw new Exception("Attribute "+attrDoc.getName()+" was not found");
			// Copying the stored _id and _rev makes the update overwrite that exact document;
			// CouchDB refuses an update whose _rev is not the current one.
			attrDoc._id = poolVer._id;
			attrDoc._rev = poolVer._rev;
			
			Response res = attribute_db_client.update(attrDoc);
			if (res.getError() != null) throw new IOException("Failed updating attribute "+name+" in the pool. Error: " + res.getError() + " Reason: " + res.getReason());
			
			ModelUniqueIdentifier modelId = new ModelUniqueIdentifier(attrDoc.parentDetails.getModelName(), attrDoc.parentDetails.getModelTag(), attrDoc.parentDetails.getApplicationName());
			// res.getRev() is the revision the update just created, so the inherited-by entry
			// points at the new content.
			updateModelRevisionInheritedByPool(res.getId(), modelId, res.getRev());
		}
		catch(Exception e){
			throw new IOException("Failed updating attribute "+name+" in the pool. ", e);
		}
	}
	
	/**
	 * Like updatePoolAttribute, but locates the stored document by attrDoc._id, so attrDoc must
	 * already carry its id.
	 */
	public void updatePoolAttributeById(CPAttributeDocument attrDoc) throws IOException{
		try{
			//Check attribute exist and get revision (by id)
			CPAttributeDocument poolVer = attribute_db_client.find(CPAttributeDocument.class, attrDoc._id);
			if(poolVer == null) throw new Exception("Attribute "+attrDoc.getName()+" was not found");
			attrDoc._rev = poolVer._rev;
			Response res = attribute_db_client.update(attrDoc);
			if (res.getError() != null) throw new IOException("Failed updating attribute "+attrDoc.getName()+" in the pool by id. Error: " + res.getError() + " Reason: " + res.getReason());
			
			ModelUniqueIdentifier modelId = new ModelUniqueIdentifier(attrDoc.parentDetails.getModelName(), attrDoc.parentDetails.getModelTag(), attrDoc.parentDetails.getApplicationName());
			updateModelRevisionInheritedByPool(res.getId(), modelId, res.getRev());
		}
		catch(Exception e){
			throw new IOException("Failed updating attribute "+attrDoc.getName()+" in the pool by id. ", e);
		}
	}
	
	/**
	 * Removes the first attribute matching the filters from the attribute pool, then deletes its
	 * inherited-by document, found under the same id.
	 */
	public void deletePoolAttribute(String name, String tenantId, String appName, String portfolio, String username) throws IOException{
		try{
			if(name == null) throw new Exception("Attribute name is empty");
			
			// limitToOne is false, so when several documents match, only the first in _all_docs
			// order is deleted.
			CPAttributeDocument attrDoc = getAttributeByFilters(name, tenantId, appName, portfolio, username, false);
			if(attrDoc == null) throw new Exception("Attribute "+name+" doesn't exist");
			attribute_db_client.remove(attrDoc);
			
			// The lookup still works after the removal because it uses the id kept in attrDoc.
			AttributeInheritedByDocument inheritedByDoc = inheritedby_db_client.find(AttributeInheritedByDocument.class, attrDoc._id);
			if(inheritedByDoc == null) throw new Exception("Cannot delete attribute from inherited by pool. It doesn't exist in the inherited by pool");
			
			Response res = inheritedby_db_client.remove(inheritedByDoc);
			if (res.getError() != null) throw new IOException("Failed deleting attribute "+name+" to the inherited by pool. Error: " + res.getError() + " Reason: " + res.getReason());
		
		}
		catch(Exception e){
			throw new IOException("Failed deleting attribute "+name+" from the pool. ", e);
		}
	}
	
	/**
	 * Adds a model and the attribute revision it uses to the inherited-by document whose id is
	 * poolId, then writes that document back.
	 */
	public void attachModelToAtrributeInheritedByPool(String poolId, ModelUniqueIdentifier model, String revision) throws IOException{
		try{
			if(poolId == null || poolId.isEmpty()) throw new Exception("Cannot attach model to attribute in inherited by pool. It is not exist in the attribute pool");
			// All three parts of the model identifier must be non-empty; the revision is not
			// checked here.
			if(model == null || (model.getModelName().isEmpty() || model.getModelTag().isEmpty() || model.getApplicationName().isEmpty())) throw new Exception("Cannot attach model to attribute in inherited by pool. Model doesn't exist");
			
			AttributeInheritedByDocument inheritedByDoc = inheritedby_db_client.find(AttributeInheritedByDocument.class, poolId);
			inheritedByDoc.addModel(model,revision);
			Response res = inheritedby_db_client.update(inheritedByDoc);
			if (res.getError() != null) throw new IOException("Failed attaching a model to the inherited by pool. Error: " + res.getError() + " Reason: " + res.getReason());
		}
		catch(Exception e){
			throw new IOException("Failed attaching a model to the inherited by pool. ", e);
		}
	}
	
	/**
	 * Changes the revision stored for one model in the inherited-by document; unlike attaching, a
	 * null or empty revision is refused.
	 */
	public void updateModelRevisionInheritedByPool(String poolId, ModelUniqueIdentifier model, String revision) throws IOException{
		try{
			if(poolId == null || poolId.isEmpty()) throw new Exception("Cannot update model revision in inherited by pool. It is not exist in the attribute pool");
			if(model == null || (model.getModelName().isEmpty() || model.getModelTag().isEmpty() || model.getApplicationName().isEmpty() || revision == null || revision.isEmpty())) throw new Exception("Cannot update model revision in inherited by pool. Model and revision doesn't exist");
			
			AttributeInheritedByDocument inheritedByDoc = inheritedby_db_client.find(AttributeInheritedByDocument.class, poolId);
			inheritedByDoc.updateModelRevision(model, revision);
			Response res = inheritedby_db_client.update(inheritedByDoc);
			if (res.getError() != null) throw new IOException("Failed updating model revision to the inherited by pool. Error: " + res.getError() + " Reason: " + res.getReason());
		}
		catch(Exception e){
			throw new IOException("Failed updating model revision to the inherited by pool. ", e);
		}
	}
	
	/**
	 * Removes a model from an attribute's inherited-by document; a null or empty poolId counts as
	 * nothing to detach and returns without touching the database.
	 */
	public void detachModelFromAtrributeInheritedByPool(String poolId, ModelUniqueIdentifier model) throws IOException{
		try{
			if(poolId == null || poolId.isEmpty()) return;
			AttributeInheritedByDocument inheritedByDoc = inheritedby_db_client.find(AttributeInheritedByDocument.class, poolId);
			inheritedByDoc.removeModel(model);
			Response res = inheritedby_db_client.update(inheritedByDoc);
			if (res.getError() != null) throw new IOException("Failed detaching a model from the inherited by pool. Error: " + res.getError() + " Reason: " + res.getReason());
		}
		catch(Exception e){
			throw new IOException("Failed detaching a model from the inherited by pool. ", e);
		}
	}	
	
	/**
	 * Lists the models recorded as using the first attribute that matches the filters.
	 */
	public List<ModelUniqueIdentifier> getAttributeInheritedByModels(String name, String tenantId, String appName, String portfolio, String username) throws IOException{
		try{
			if(name == null) throw new Exception("Attribute name is empty");
			
			CPAttributeDocument attrDoc = getAttributeByFilters(name, tenantId, appName, portfolio, username, false);
			if(attrDoc == null) throw new Exception("Attribute "+name+" doesn't exist");
		
			AttributeInheritedByDocument inheritedByDoc = inheritedby_db_client.find(AttributeInheritedByDocument.class, attrDoc._id);
			if(inheritedByDoc == null) throw new Exception("Cannot get attribute "+name+" inherited by models. Attribute doesn't exist in the inherited by pool");
			return inheritedByDoc.getInheritedModels();
		}
		catch(Exception e){
			throw new IOException("Failed getting attribute "+name+" inheritedBy models. ", e);
		}	
	}
	
	/**
	 * Returns the revision recorded for one model in the inherited-by document of the first
	 * matching attribute.
	 */
	public String getInheritedModelRevision(String name, String tenantId, String appName, String portfolio, String username, ModelUniqueIdentifier model) throws IOException{
		try{
			if(name == null) throw new Exception("Attribute name is empty");
			
			CPAttributeDocument attrDoc = getAttributeByFilters(name, tenantId, appName, portfolio, username, false);
			if(attrDoc == null) throw new Exception("Attribute "+name+" doesn't exist");
			
			AttributeInheritedByDocument inheritedByDoc = inheritedby_db_client.find(AttributeInheritedByDocument.class, attrDoc._id);
			if(inheritedByDoc == null) throw new Exception("Cannot get attribute "+name+" revision of inherited model. Attribute doesn't exist in the inherited by pool");
			return inheritedByDoc.getRevisionForInhertiedModel(model);
		}
		catch(Exception e){
			throw new IOException("Failed getting attribute "+name+" inheritedBy models. ", e);
		}	
	}
	
	/**
	 * Creates inherited-by documents for matching pool attributes that have none and leaves
	 * existing ones untouched; each new one records the attribute's own model when it has a model
	 * name.
	 */
	public void migrateAttributesToInheritedByModels(String tenantId, String appName, String portfolio, String username) throws IOException{
		try{
			
			List<CartesianProductAttribute> attrs = getAllPoolAttributes(tenantId, appName, portfolio, username);
			
			for(CartesianProductAttribute attr : attrs){
				// A single unnamed attribute aborts the whole loop, while inherited-by documents
				// created for earlier attributes stay in place.
				if(attr.name == null || attr.name.isEmpty()) throw new Exception("Attribute name is empty");
		
				try{
					// Only the NoDocumentException from this lookup leads to creation; any other
					// failure propagates and stops the migration.
					inheritedby_db_client.find(AttributeInheritedByDocument.class, attr.poolId);
				}
				catch(NoDocumentException e){
					//doesn't exist
					AttributeInheritedByDocument inheritedModelsDoc = new AttributeInheritedByDocument(attr.poolId);
					Response res = inheritedby_db_client.save(inheritedModelsDoc);
				
					// Attributes without a model name get an inherited-by document with no model
					// attached.
					if(!attr.parentDetails.getModelName().isEmpty()){
						//add this model
						ModelUniqueIdentifier modelId = new ModelUniqueIdentifier(attr.parentDetails.getModelName(), attr.parentDetails.getModelTag(), attr.parentDetails.getApplicationName());
						// The revision read with the attribute is recorded as the one its own
						// model uses.
						attachModelToAtrributeInheritedByPool(res.getId(), modelId, attr.revision);
					}
					if (res.getError() != null) throw new IOException("Failed migrating attribute "+attr.name+" to the inherited by pool. Error: " + res.getError() + " Reason: " + res.getReason());
				}
			}
		}
		catch(Exception e){
			throw new IOException("Failed migrating attributes to inheritedBy models. ", e);
		}
	}
	
	/**
	 * Rewrites inherited-by data of matching attributes in the newer document format. Each
	 * attribute is first re-saved to get a fresh revision; if its inherited-by document cannot be
	 * read in the new format, the old-format one is deleted and replaced by one holding only the
	 * attribute's own model.
	 */
	public void migrateInheritedByVersions(String tenantId, String appName, String portfolio, String username) throws IOException{
		try{
			List<CPAttributeDocument> allAttrsDocs = attribute_db_client.view("_all_docs")
					.includeDocs(true)
					.query(CPAttributeDocument.class);

			for(CPAttributeDocument attrDoc : allAttrsDocs){
				// The name is ignored here (null with mandatoryName false), so only the tenant and
				// the optional filters select attributes.
				if(isSatisfyingAllFilters(attrDoc, null, tenantId, appName, portfolio, username, false)){
					try{
					//Check attribute exist and get revision (by id)
					CPAttributeDocument poolVer = attribute_db_client.find(CPAttributeDocument.class, attrDoc._id);
					if(poolVer == null) throw new Exception("Attribute "+attrDoc.getName()+" was not found");
					attrDoc._id = poolVer._id;
					attrDoc._rev = poolVer._rev;
					
					// The revision produced by this re-save is the one recorded for the
					// inherited-by entry below.
					Response res = attribute_db_client.update(attrDoc);
					if (res.getError() != null) throw new IOException("Failed updating attribute "+attrDoc.getName()+" in the pool by id. Error: " + res.getError() + " Reason: " + res.getReason());
					// Storing the new revision on attrDoc is what lets the replacement document
					// below record it.
					attrDoc._rev = res.getRev();
					
					//If no new-format inherited by doc exists, replace the old one
					try{
						// Any exception from this read, not only a missing document, is taken to
						// mean the stored document is still in the old format.
						inheritedby_db_client.find(AttributeInheritedByDocument.class, attrDoc._id);
					}
					catch(Exception e){
						ModelUniqueIdentifier modelId = new ModelUniqueIdentifier(attrDoc.parentDetails.getModelName(), attrDoc.parentDetails.getModelTag(), attrDoc.parentDetails.getApplicationName());
						
						try{
							//remove old inherited by doc
							AttributeInheritedByOldDocument inheritedByOldDoc = inheritedby_db_client.find(AttributeInheritedByOldDocument.class, attrDoc._id);
							res = inheritedby_db_client.remove(inheritedByOldDoc);
							if (res.getError() != null) throw new IOException("Failed updating model revision to the inherited by pool. Error: " + res.getError() + " Reason: " + res.getReason());
							
							//create new doc
							AttributeInheritedByDocument inheritedByDoc = new AttributeInheritedByDocument(attrDoc._id);
							// Only the attribute's own model is carried over, at the revision
							// produced by the re-save.
							inheritedByDoc.addModel(modelId, attrDoc._rev);
							res = inheritedby_db_client.save(inheritedByDoc);
							if (res.getError() != null) throw new IOException("Failed updating model revision to the inherited by pool. Error: " + res.getError() + " Reason: " + res.getReason());
						}
						catch(Exception e1){
							// If no old-format document exists either, the attribute stays
							// re-saved, but this failure stops the migration.
							throw new IOException("Attribute "+attrDoc.getName()+" exists in pool but not in inherited models pool.", e1);
						}
					}
					
				} catch (Exception e) {
					// One failing attribute stops the whole loop; attributes handled before it
					// keep their changes.
					throw new IOException("Failed updating attribute "+attrDoc.getName()+" in the pool by id. ", e);
				}
				}	
			}
			
		}
		catch(Exception e){
			throw new IOException("Failed migrating attributes to inheritedBy models. ", e);
		}
	}
	
	/**
	 * Moves the first attribute matching the name and filters to a new model tag, both in the
	 * attribute document and in its inherited-by document; if nothing matches, it returns without
	 * changes.
	 */
	public void migrationModelTagUpdate(String attrName, String tenantId, String appName, String portfolio, String username, String modelTag) throws IOException{
		try{
			List<CPAttributeDocument> allAttrsDocs = attribute_db_client.view("_all_docs")
					.includeDocs(true)
					.query(CPAttributeDocument.class);

			//only the first matching attribute is updated
			for(CPAttributeDocument attrDoc : allAttrsDocs){
				// The name filter is mandatory here, so a null attrName matches nothing.
				if(isSatisfyingAllFilters(attrDoc, attrName, tenantId, appName, portfolio, username, true)){
					try{
					//Check attribute exist (by id)
					CPAttributeDocument poolVer = attribute_db_client.find(CPAttributeDocument.class, attrDoc._id);
					if(poolVer == null) throw new Exception("Attribute "+attrDoc.getName()+" was not found");
					
					attrDoc.getParentDetails().setModelTag(modelTag);
					
					Response res = attribute_db_client.update(attrDoc);
					if (res.getError() != null) throw new IOException("Failed updating attribute "+attrDoc.getName()+" in the pool by id. Error: " + res.getError() + " Reason: " + res.getReason());
					
					// The identifier combines the stored model name and application with the new
					// tag, and migrateTag receives it for the inherited-by entry.
					ModelUniqueIdentifier modelId = new ModelUniqueIdentifier(poolVer.parentDetails.getModelName(), modelTag, poolVer.parentDetails.getApplicationName());
					AttributeInheritedByDocument inheritedByDoc = inheritedby_db_client.find(AttributeInheritedByDocument.class, attrDoc._id);

					inheritedByDoc.migrateTag(modelId);
					res = inheritedby_db_client.update(inheritedByDoc);
					if (res.getError() != null) throw new IOException("Failed updating model revision to the inherited by pool. Error: " + res.getError() + " Reason: " + res.getReason());
					return;
					} catch (Exception e) {
						throw new IOException("Failed updating attribute "+attrDoc.getName()+" in the pool by id. ", e);
					}
				}	
			}
		}
		catch(Exception e){
			throw new IOException("Failed migrating attributes to inheritedBy models. ", e);
		}
	}
	
}
