/*
 * Holds one CucumberTemplate as a trigger template container. The template is made empty, from
 * text or from an XML element, and the container exposes the template's Cucumber outline and
 * per-test variable values.
 */
package com.ibm.focus.model.cp.decoration;

import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.Template;

import org.w3c.dom.Element;

public class CucumberSingleTemplateContainer extends SingleTemplateContainer implements ICucumberTriggerTemplateContainer
{
    public CucumberSingleTemplateContainer()
    {
        template = new CucumberTemplate();
    }
    
    public CucumberSingleTemplateContainer(String templateText)
    {
        template = new CucumberTemplate(templateText);
    }
    
    public CucumberSingleTemplateContainer(Template t)
    {
        super(t);
    }
    
    public CucumberSingleTemplateContainer(Element trigElem) throws InvalidFileException
    {
        super(trigElem);
    }

    @Override
    protected void initTemplateFromXML(Element triggerTemplateElem) throws InvalidFileException
    {
        // When built from XML, the template element is always parsed as a CucumberTemplate.
        template = new CucumberTemplate(triggerTemplateElem);
    }

    @Override
    public ITriggerTemplateContainer copy()
    {
        // Rebuilds the template from its text, so the copy and this container never share a
        // template object.
        return new CucumberSingleTemplateContainer(new CucumberTemplate(new String(template.toString())));
    }

    @Override
    public String getDescriptionOutline()
    {
        return ((CucumberTemplate)template).getTemplateCucumberOutline();
    }
    
    @Override
    public CucumberTemplate.CucumberOutlineVariablesAndValues getTestVariablesAndValues(CartesianProductAttributes attrList, Integer point, 
            String goodBad, String[] allrequirements)
    {
        // Forwards to the template with null in the argument between point and goodBad.
        return ((CucumberTemplate)template).getTestVariablesAndValues(attrList, point, null, goodBad, allrequirements);
    }

}
