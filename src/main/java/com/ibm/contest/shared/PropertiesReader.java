package com.ibm.contest.shared;

/**
 * An interface for reading properties.
 *
 */
public interface PropertiesReader {

    /**
     * Thrown by the getters that take no default value when the key is absent.
     */
    static public class MissingPropertyException extends Exception {

        /**
         * A fixed serialVersionUID keeps the serialized form stable across recompiles.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Package-private, so only code in this package can create it; the message names the
         * missing key.
         */
        MissingPropertyException(String key) {
            super("property not found: " + key);
        }
    }

    /**
     * Thrown by both boolean getters when the stored value is not a legal boolean, even if a
     * default was given.
     */
    static public class BooleanFormatException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * The message quotes the rejected value as written.
         */
        BooleanFormatException(String value) {
            super("illegal boolean: " + value);
        }
    }

    /**
     * Wraps the exception raised while mapping a value to a constant of the requested enum,
     * keeping it as the cause.
     */
    static public class IllegalEnumValueException extends Exception {

        /**
         * Public, unlike the other two constructors, so code outside this package can create it.
         */
        public IllegalEnumValueException(Exception e) {
            super(e);
        }
    }

    /**
     * returns the integer property with given key.
     *
     * @exception MissingPropertyException
     *                the property does not exist
     */
    int getIntProperty(String key) throws MissingPropertyException;

    /**
     * returns the float property with given key.
     *
     * @exception MissingPropertyException
     *                the property does not exist
     */
    float getFloatProperty(String key) throws MissingPropertyException;

    /**
     * returns the boolean property with given key.
     *
     * @exception BooleanFormatException
     *                the value is not a legal boolean
     * @exception MissingPropertyException
     *                the property does not exist
     */
    boolean getBooleanProperty(String key) throws BooleanFormatException,
            MissingPropertyException;

    /**
     * returns the String property with given key.
     *
     * @exception MissingPropertyException
     *                the property does not exist
     */
    String getStringProperty(String key) throws MissingPropertyException;

    /**
     * returns the value of an enum property with given key.
     *
     * <p>
     * example of usage:
     *
     * <pre>
     * String key;
     * Class c = Importance.class;
     * Importance i = this.getEnumProperty(key, c);
     * </pre>
     *
     * @exception MissingPropertyException
     *                the property does not exist
     * @exception IllegalEnumValueException
     *                the property is defined but the given value does not
     *                correspond to a value in the given enum class.
     */
    <T extends Enum<T>> T getEnumProperty(String key, Class<T> enumClass)
            throws MissingPropertyException, IllegalEnumValueException;

    /**
     * returns the long property with given key.
     *
     * @exception MissingPropertyException
     *                the property does not exist
     */
    long getLongProperty(String key) throws MissingPropertyException;

    /**
     * returns the long property with given key.
     *
     * @param def
     *            the default value to be used in case the property does not
     *            exist.
     */
    long getLongProperty(String key, long def);

    /**
     * returns the integer property with given key.
     *
     * @param def
     *            the default value to be used in case the property does not
     *            exist
     */
    int getIntProperty(String key, int def);

    /**
     * returns the String property with given key.
     *
     * @param def
     *            the default value to be used in case the property does not
     *            exist.
     */
    String getStringProperty(String key, String def);

    /**
     * returns the boolean property with given key.
     *
     * @exception BooleanFormatException
     *                the value is not a legal boolean
     */
    boolean getBooleanProperty(String key, boolean defaultVal)
            throws BooleanFormatException;

}
