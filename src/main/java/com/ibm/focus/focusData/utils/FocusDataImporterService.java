package com.ibm.focus.focusData.utils;

import com.ibm.focus.exceptions.ModelMergeException;
import com.ibm.focus.focusData.utils.Service.ColumnInfo;
import com.ibm.focus.focusData.utils.Service.ColumnValues;
import com.ibm.focus.focusData.utils.Service.ServiceException;
import com.ibm.focus.focusData.utils.Service.ValueInfo;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.ExpressionContainer;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions.LimitedVersionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import model.ATCMappingWrapper.MappingItem;

/**
 * importerData stays null until getColumnsValues runs, and the fetch, mapping and validation
 * methods all dereference it.
 */
public abstract class FocusDataImporterService {
	
	public enum DataSource{NONE, DATABASE, CSV, PICKLE}
	public static class MappingExpressionsValidationsResults{
		public List<String> abstractValuesWithNoMatchingConcretes;
		public List<String> concValuesWithNoMatchingExpressions;
		public Map<String, List<String>> absValToOverlappingAbsVals;
		
		public MappingExpressionsValidationsResults(List<String> abstractValuesWithNoMatchingConcretes,
				List<String> concValuesWithNoMatchingExpressions, Map<String, List<String>> absValToOverlappingAbsVals) {
			this.abstractValuesWithNoMatchingConcretes = abstractValuesWithNoMatchingConcretes;
			this.concValuesWithNoMatchingExpressions = concValuesWithNoMatchingExpressions;
			this.absValToOverlappingAbsVals = absValToOverlappingAbsVals; 
		}
	}
	
	protected static final int SAMPLE_SIZE = 10;
	protected FocusDataImporterData importerData = null;
	protected Service service;
	protected DataSource dataSource = DataSource.NONE;
	
	protected CartesianProductModelProject modelProj;
	
	
	public FocusDataImporterService(CartesianProductModelProject modelProj) {
		this.modelProj = modelProj;
	}
	
	
	/**
	 * gets available data sources and theirs columns from data source connection
	 * @return Map (key - table name, value - list of columns data)
	 * @throws ServiceException 
	 */
	public Map<String, List<ColumnInfo>> getTablesColumns() throws ServiceException{
		return this.service.getAllDataSourceColumns();
	}
	
	
	/**
	 * gets distinct values and their occurrences of the given tables/columns from data source
	 * @param selectedColumnInfos
	 * @param size
	 * @return the new importer data
	 * @throws ServiceException
	 */
	public FocusDataImporterData getColumnsValues(Map<String, List<ColumnInfo>> selectedColumnInfos, int size) 
			throws ServiceException{
		// fetching data from data source and setting fetched data to importer
		Map<String, ColumnValues> columnsValues = this.service.getColumnsValues(selectedColumnInfos, size);
		// Replaces any earlier importer data, dropping mappings applied to it.
		this.importerData = new FocusDataImporterData(columnsValues);
		
		return this.importerData;
	}
	
	/**
	 * Gets more distinct values and their occurrences of the given attribute from data source
	 * @param attrName
	 * @param from
	 * @param size
	 * @return the updated importer data
	 * @throws ServiceException 
	 */
	public FocusDataImporterData fetchMore(String attrName, int from, int size) throws ServiceException{
		// fetches more distinct values of the given attribute and their occurrences from data source
		List<ValueInfo> newVals = this.service.getColumnValues(attrName, from, size);
		// Values this attribute already holds are skipped.
		this.importerData.addFetchedValues(attrName, newVals);
		
		return this.importerData;
	}
	
	/**
	 * fetches distinct values that are common to each attribute of the given attribute names list
	 * and adds them to each one of the given attribute's values
	 * @param attrNames
	 * @param size
	 * @return the updated importer data
	 * @throws ServiceException
	 */
	public FocusDataImporterData fetchCommonValues(List<String> attrNames, int size) 
			throws ServiceException{
		// gets common distinct values of the given attributes from data source
		List<String> commonVals = this.service.getCommonValues(attrNames, size);
		
		// adding the new common distinct values to each attribute and their occurrences
		for (String attrName : attrNames) {
			List<ValueInfo> attrNewVals = new ArrayList<ValueInfo>();
			for (String val : commonVals) {
				// One count query per attribute and common value: 3 attributes with 10 common
				// values make 30 calls.
				int count = this.service.getValueCount(attrName, val);
				attrNewVals.add(new ValueInfo(val, count));
			}
			this.importerData.addFetchedValues(attrName, attrNewVals);
		}
		
		return this.importerData;
	}
	
	/**
	 * add MappingItem to model, update the importer data with the new mappings of the item's attribute
	 */
	public FocusDataImporterData addMappingItem(MappingItem mappingItem){
		this.modelProj.addMappingItem(mappingItem);
		// Passes the attribute's full mapping set from the model, so abstract names are rebuilt
		// against all mappings, not just the new item.
		this.importerData.updateAttrMappings(
				mappingItem.attribute, this.modelProj.getAttributeMappingsAsMap(mappingItem.attribute));
		return this.importerData;
	}
	
	
	/**
	 * add MappingItems list to model, update the importer data with the new mappings of the items' attributes
	 */
	public FocusDataImporterData addMappings(List<MappingItem> mappingItems){
		this.modelProj.addMappings(mappingItems);
		
		// getting list of attributes affected by the added MappingItems
		Set<String> affectedAttrs = new HashSet<String>();
		// A set, so each attribute is updated once even when several items share it.
		for (MappingItem item : mappingItems)
			affectedAttrs.add(item.attribute);
		
		for (String attr : affectedAttrs)
			this.importerData.updateAttrMappings(attr, this.modelProj.getAttributeMappingsAsMap(attr));
		
		return this.importerData;
	}
	
	
	
	/**
	 * Validates all mapping expressions of the given attribute: 
	 * 1. if each expression mapping can match at least one concrete value
	 * 2. if each concrete value can match at least one expression mappings
	 * 3. if there can't be concrete value(s) that match the intersection of 2 expression mappings
	 * @param attrName
	 * @return the validation results, or null for an unknown attribute
	 * @throws ServiceException 
	 * @throws IOException 
	 */
	public MappingExpressionsValidationsResults validateAttrExpressionMappings(String attrName) throws ServiceException, IOException {
		
		// getting the attribute expression mappings from importer data
		List<MappingItem> attrExpMappings = this.importerData.getAttrExpressionMappings(attrName);
		if (attrExpMappings == null)
			return null;
		
		try {
			// Expression Mapping vs Concrete Values validation
			List<String> expsWithNoMatchingValues = new ArrayList<String>();
			// Parallel lists: index k of allNegatedExps and negatedExpsIsOrs belong to the same
			// mapping.
			List<List<String>> allNegatedExps = new ArrayList<List<String>>();
			List<Boolean> negatedExpsIsOrs = new ArrayList<Boolean>();
			for (MappingItem expMapping : attrExpMappings) {
				// building current expression mapping item
				ExpressionContainer exp = new ExpressionContainer();
				exp.fromExpressionItem(expMapping);
				
				// 1st validation - check each expression mapping against all concrete values
				List<String> expClauses = exp.toSQLClauses();
				
				List<List<String>> expressions = new ArrayList<List<String>>();
				expressions.add(expClauses);
				
				List<Boolean> isOrs = new ArrayList<Boolean>();
				isOrs.add(exp.isOrExpr());
				
				// fetching concrete values that match current expression mapping
				List<String> valuesMatchingExp = this.service.getDataMatchingAllExpressions(
						attrName, expressions, isOrs, 1);
				
				// adding the current expression mapping to validation results list, 
				// in case it has no matching concrete values
				if (valuesMatchingExp.isEmpty())
					expsWithNoMatchingValues.add(expMapping.abstractValue);
				
				// storing current mapping's negation for the second validation
				ExpressionContainer negExp = new ExpressionContainer(exp);
				negExp.negateExpression();
				allNegatedExps.add(negExp.toSQLClauses());
				negatedExpsIsOrs.add(negExp.isOrExpr());
			}
			
			// 2nd validation - checking if there are data that match all expression mappings' negations
			List<String> valsWithNoMatchingExps = this.service.getDataMatchingAllExpressions(attrName, allNegatedExps, negatedExpsIsOrs, 10);
			
			// Expression Mapping vs Expression Mapping validation
			
			// mapping each abstract value its overlapping abstract values
			Map<String, List<String>> absValToOverlappingAbs = new HashMap<String, List<String>>();
			
			// iterating over expression mappings to compare each Mapping to all others
			for (int i = 0; i < attrExpMappings.size(); i++) {
				MappingItem expMapping = attrExpMappings.get(i);
				
				ExpressionContainer exp = new ExpressionContainer();
				exp.fromExpressionItem(expMapping);
				List<String> expClauses = exp.toSQLClauses();
				
				List<List<String>> expressions = new ArrayList<List<String>>();
				expressions.add(expClauses);
				
				List<Boolean> isOrs = new ArrayList<Boolean>();
				isOrs.add(exp.isOrExpr());
				
				// Placeholder for slot 1, overwritten for each other mapping below.
				expressions.add(null);
				isOrs.add(null);
				
				// Starting at i + 1 checks each pair once, recording overlaps only under the
				// earlier mapping: 3 mappings give pairs (0,1), (0,2), (1,2), so 3 queries.
				for (int j = i + 1; j < attrExpMappings.size(); j++) {
					
					MappingItem otherExpMapping = attrExpMappings.get(j);
					// create expression container of the current other Mapping
					ExpressionContainer otherExp = new ExpressionContainer();
					otherExp.fromExpressionItem(otherExpMapping);
					
					// set current otherExpression clauses and isOr to replace the null previous value
					expressions.set(1, otherExp.toSQLClauses());
					isOrs.set(1, otherExp.isOrExpr());
					
					// fetching at most 1 value that can match both expressions
					List<String> valuesMatchingExp = this.service.getDataMatchingAllExpressions(
							attrName, expressions, isOrs, 1);
					
					// if there are data that match both expressions then the two Mappings are overlapping
					if (!valuesMatchingExp.isEmpty()){
						List<String> overlapping = absValToOverlappingAbs.get(expMapping.abstractValue);
						if (overlapping == null){
							overlapping = new ArrayList<String>();
							absValToOverlappingAbs.put(expMapping.abstractValue, overlapping);
						}
						overlapping.add(otherExpMapping.abstractValue);
					}
				}
			}
			
			
			return new MappingExpressionsValidationsResults(
					expsWithNoMatchingValues, valsWithNoMatchingExps, absValToOverlappingAbs);
			
		} catch (IOException | InvalidFileException e) {
			// An IOException from the try block is wrapped again, so callers find the original as
			// the cause.
			throw new IOException(e);
		}
	}
	
	
	/**
	 * Adds dataSourceImport stuff (attrs, absVals, importedSourceRules)
	 * @throws IOException 
	 */
	public void fillDataSourceImportedAttributesAndValues() throws IOException{
		try {
			this.modelProj.fillDataSourceImportedAttributesAndValues(this.importerData, this.dataSource);
		} catch (LimitedVersionException | ModelMergeException | IOException e) {
			// All three kinds reach callers as an IOException whose cause is the original.
			throw new IOException(e);
		}
	}
	
}
