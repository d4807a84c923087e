/*
 * Holds the settings for one HPQC export: three fixed column values, templates for the subject and
 * test name, and parallel lists of custom column names and their templates. The constructor parses
 * each template string into a Template once. The exporter then reads these through the
 * package-private getters for every row it writes.
 */
package com.ibm.focus.hpqc;

import com.ibm.focus.utils.Template;

import java.util.ArrayList;
import java.util.List;

public class HPQCDetails {
	private Template subjectTemplate;
	private Template testNameTemplate;
	private String application;
	private String projectPhase;	
	private String codeType;
	private List<String> customFieldNames; 
	private List<Template> customFieldTemplates;

	public HPQCDetails(String subjectTemplateStr,
			String testNameTemplateStr,
			String application,
			String projectPhase,
			String codeType, List<String> customFieldNames, List<String> customFieldsTemplatesStrings) {
		subjectTemplate = new Template(subjectTemplateStr);
		testNameTemplate = new Template(testNameTemplateStr);
		this.application = application;
		this.projectPhase = projectPhase;
		this.codeType = codeType;
		// The names are copied into a new list, and a null list throws NullPointerException here.
		// The template list is built in the same order as the given strings, so custom name n
		// lines up with template n only when both lists have equal length.
		this.customFieldNames = new ArrayList<String>(customFieldNames);
		this.customFieldTemplates = new ArrayList<Template>();
		for (String templateStr : customFieldsTemplatesStrings) {
			this.customFieldTemplates.add(new Template(templateStr));
		}
	}

	Template getSubjectTemplate() {
		return subjectTemplate;
	}

	Template getTestNameTemplate() {
		return testNameTemplate;
	}

	String getApplication() {
		return application;
	}

	String getProjectPhase() {
		return projectPhase;
	}

	String getCodeType() {
		return codeType;
	}
	
	List<String> getCustomFieldNames(){
		return customFieldNames;
	}

	List<Template> getCustomFieldTemplates(){
		return customFieldTemplates;
	}
}
