package com.ibm.focus.model.cp.decoration;

import com.ibm.focus.importer.TriggerData;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.IOException;

import org.w3c.dom.Element;

/** A decoration class where triggers are of multiple types. 
 * 
 *
 */

public abstract class DecorationWithTypedTriggers extends Decoration{
	
	public DecorationWithTypedTriggers(CartesianProductModel model,
			String decoration_name) {
		super(model, decoration_name);
	}

	/**
	 * Interface marker. Defines the types of triggers the decoration handles.
	 *
	 */
	public interface ITriggerType {
	}
	
	/** Trigger subclass with type information.
	 *
	 */
	public static abstract class TypedTrigger extends Trigger {
		/** Trigger type XML tag.
	 * 	*/
		protected static final String TRIGGER_TYPE = "triggerType";
		
		public TypedTrigger(Element elem, CartesianProductModel model)
				throws InvalidFileException, IOException {
			super(elem, model);
		}
			
		public TypedTrigger(String name, ITriggerTemplateContainer template, ITriggerCondition triggerCondition,
				TemplateAppliance apply, boolean suppress) {
			super(name, template, triggerCondition, apply, suppress);
		}

		public TypedTrigger(Trigger other, CartesianProductModel model) throws IOException {
			super(other, model);
		}

		public TypedTrigger(TriggerData trigger, String name,
				ITriggerTemplateContainer template, CartesianProductModel model) throws IOException {
			super(trigger, name, template, model);
		}
		
		public String getTypeName() {
			return getType().toString();
		}
		
		/** Returns the type of this trigger.
		 * 
		 * @return
		 */
		public abstract ITriggerType getType();
			
		@Override
		protected void setTriggerXMLAttributes(Element elem, RenameData rd) {
			super.setTriggerXMLAttributes(elem, rd);
			// The type is written in addition to the base attributes so that getTypeNameFromXML
			// can read it back.
			elem.setAttribute(TRIGGER_TYPE, getTypeName());
		}
		
		/** Returns the trigger type (the TRIGGER_TYPE attribute, or name for older files)
		 * 
		 * @param elem
		 * @return type name
		 */
		protected String getTypeNameFromXML(Element elem) {
			String typeName = elem.getAttribute(TRIGGER_TYPE);
			// DOM returns an empty string for an absent attribute. For older files the type is the
			// part of the name before its first space, so such a name must contain a space, or
			// substring throws.
			if (typeName == null || typeName.isEmpty()) { // for older files, should be read from name
				typeName = name.substring(0, name.indexOf(" "));
			}
			return typeName;
		}
		
		public abstract void setType(ITriggerType type);
		
	};
		
	/** Adds a new Trigger of the given type to the decoration.
	 */
	public Trigger addTrigger(String name, ITriggerType type, ITriggerTemplateContainer template, ITriggerCondition triggerCond, TemplateAppliance apply, boolean suppress) 
			throws LimitedVersionExceptions.LimitedDecorationException {
		// Same license check as the base addTrigger; the subclass decides the concrete trigger
		// class for the type.
		if (model.getLicenseHandler().disableTestDescriptions()) {
			throw new LimitedVersionExceptions.LimitedDecorationException(model.getLicenseHandler());
		}
		Trigger trigger = createNewTrigger(name, type, template, triggerCond, apply, suppress);
		triggers.add(trigger);
		return trigger;
	}

	protected abstract Trigger createNewTrigger(String name,
			ITriggerType type, ITriggerTemplateContainer template,
			ITriggerCondition triggerCond, TemplateAppliance apply, boolean suppress);
	
}
