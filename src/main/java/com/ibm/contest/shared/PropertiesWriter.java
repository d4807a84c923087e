package com.ibm.contest.shared;

import java.io.IOException;

/**
 * An interface for having a properties file open, being able to set a property
 * value, and saving the file.
 *
 */
public interface PropertiesWriter {

    /**
     * sets a property with a given key and value.
     */
    void setStringProperty(String key, String value);

    /**
     * properties with the obvious use. The actual writing is postponed to the
     * time of saving.
     */
    void setProperty(String key, boolean bval);

    /**
     * properties with the obvious use. The actual writing is postponed to the
     * time of saving.
     */
    void setProperty(String key, int val);

    /**
     * properties with the obvious use. The actual writing is postponed to the
     * time of saving.
     */
    void setProperty(String key, long val);

    /**
     * Clear all properties defined up to the present time. Implies nothing
     * about a subsequent call to <code>save</code>.
     */
    void clear();

    /**
     * set the property to remove from the file; the property will be removed
     * only when performing <code>save</code>.
     *
     * @param key
     *            the key.
     */
    void removeProperty(String key);

    /**
     * saves the properties file.
     *
     * @exception IOException
     *                if file cannot be written.
     */
    void save() throws IOException;

    /**
     * deletes the properties file
     *
     * @return true iff successful
     */
    boolean delete() throws IOException;
    
}
