/*
 * Holds what Gson fills from the import JSON: a list of attributes, each with a name and its value
 * strings.
 */
package com.ibm.focus.importers;

import java.util.List;

/**
 * The Gson target of JSONImporter: {"attributes":[{"name":..,"values":[..]}]}.
 */
public class JSONModelObject
{
    /**
     * Gson leaves this null when the JSON has no attributes key.
     */
    private List<JSONModelAttribute> attributes;

    public List<JSONModelAttribute> getAttributes()
    {
        return attributes;
    }

    public static class JSONModelAttribute
    {
        public String name;
        public List<String> values;
    }
}
