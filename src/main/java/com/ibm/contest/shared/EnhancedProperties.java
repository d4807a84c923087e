package com.ibm.contest.shared;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Provides form of {@link Properties} that interacts with {@link File} directly, and provides
 * convenient methods for reading-with-defaults. An object of this class operates on a single
 * properties file.
 * 
 * 
 */
public class EnhancedProperties implements PropertiesReader, PropertiesWriter {

   private static final long serialVersionUID = 1L;

   private final File propsFile;

   /**
    * If non-null, used as the prefix of system properties intended to override values read from
    * file. Always has a dot ('.') as last character.
    */
   private final String jvmArgPrefixWithDot;

   private final Properties props = new Properties();

   /**
    * Same as the three-argument constructor, without a JVM argument prefix.
    */
   public EnhancedProperties(File file, boolean read) throws IOException {
      this(file, read, null);
   }

   /**
    * Create and optionally read from file. If a property name is mapped to JVM argument, and that
    * argument is set, that value takes priority over file.
    * 
    * @param file
    *           the file backing this object. Cannot be written unless {@link #save()} is called.
    * @param read
    *           if true, read from file
    * @param jvmArgPrefix
    *           perhaps a string used to distinguish the application that uses this, e.g.,
    *           "wfgenerator". If null, no JVM argument override is done.
    */
   public EnhancedProperties(File file, boolean read, String jvmArgPrefix) throws IOException {
      propsFile = file;
      // E.g. prefix "wfgenerator" becomes "wfgenerator.", so key "x" is looked up as system
      // property "wfgenerator.x".
      jvmArgPrefixWithDot = jvmArgPrefix == null ? null : jvmArgPrefix + '.';
      // With read false or a null file, props start empty. A missing file throws
      // FileNotFoundException.
      if (read && (file != null)) {
         FileInputStream fis = new FileInputStream(file);
         try {
            props.load(fis);
         } finally {
            fis.close();
         }
      }
   }

   /**
    * Use this when no need to save the properties to a file.
    */
   public EnhancedProperties() {
      jvmArgPrefixWithDot = null;
      propsFile = null;
   }

   public String getProperty(String key) {
      // An empty key is rejected; a null key throws NullPointerException.
      if (key.length() == 0) {
         throw new IllegalArgumentException();
      }
      String val = null;
      if (jvmArgPrefixWithDot != null) {
         // A system property, when set, wins over the file value.
         val = System.getProperty(jvmArgPrefixWithDot + key);
      }
      if (val == null) {
         val = props.getProperty(key);
      }
      if (val == null) {
         return null;
      }
      // A blank value counts as missing and gives null. A blank system property yields null even
      // if the file has a value.
      val = val.trim();
      if (val.equals("")) {
         return null;
      }
      return val;
   }

   public int getIntProperty(String key, int defaultValue) {
      String value = getProperty(key);
      // Only a missing value yields the default; a non-numeric value throws NumberFormatException.
      return value == null ? defaultValue : Integer.parseInt(value);
   }

   public int getIntProperty(String key) throws MissingPropertyException {
      return Integer.parseInt(getStringProperty(key));
   }

   public float getFloatProperty(String key) throws MissingPropertyException {
      return Float.parseFloat(getStringProperty(key));
   }

   public long getLongProperty(String key) throws MissingPropertyException {
      return Long.parseLong(getStringProperty(key));
   }

   /**
    * Only a missing key falls back to the default; a malformed number still throws
    * NumberFormatException.
    */
   public long getLongProperty(String key, long defaultValue) {
      try {
         return getLongProperty(key);
      } catch (MissingPropertyException e) {
         return defaultValue;
      }
   }

   public String getStringProperty(String key, String defaultValue) {
      String val = getProperty(key);
      return (val == null) ? defaultValue : val;
   }

   public String getStringProperty(String key) throws MissingPropertyException {
      String val = getProperty(key);
      if (val == null) {
         throw new MissingPropertyException(key);
      }
      return val;
   }

   public boolean getBooleanProperty(String key, boolean defaultValue) throws BooleanFormatException {
      String value = getProperty(key);
      if (value == null) {
         return defaultValue;
      }
      // Only exact lowercase "true" or "false" is accepted; "TRUE" or "yes" throws
      // BooleanFormatException.
      if (value.equals(Boolean.TRUE.toString())) {
         return true;
      }
      if (value.equals(Boolean.FALSE.toString())) {
         return false;
      }
      throw new BooleanFormatException(value);
   }

   public boolean getBooleanProperty(String key) throws BooleanFormatException, MissingPropertyException {
      String value = getProperty(key);
      if (value == null) {
         throw new MissingPropertyException(key);
      }
      if (value.equals(Boolean.TRUE.toString())) {
         return true;
      }
      if (value.equals(Boolean.FALSE.toString())) {
         return false;
      }
      throw new BooleanFormatException(value);
   }

   public <T extends Enum<T>> T getEnumProperty(String key, Class<T> enumType) throws MissingPropertyException, IllegalEnumValueException {
      String value = getProperty(key);
      if (value == null) {
         throw new MissingPropertyException(key);
      }
      try {
         // The value must match a constant name exactly, case included.
         return Enum.valueOf(enumType, value);
      } catch (IllegalArgumentException e) {
         throw new IllegalEnumValueException(e);
      }
   }

   /**
    * Save the contents of this object back into the associated file (closing the file afterwards).
    * The structure of the file might change even if it already exists.
    */
   public void save() throws IOException {
      // Overwrites the whole file. Requires a constructor that was given a file.
      BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(propsFile));
      try {
         props.store(stream, null);
      } finally {
         stream.close();
      }
   }

   public void setProperty(String key, boolean value) {
      // Setters change memory only; nothing reaches disk until save().
      props.setProperty(key, String.valueOf(value));
   }

   public void setProperty(String key, int value) {
      props.setProperty(key, String.valueOf(value));
   }

   public void setProperty(String key, long value) {
      props.setProperty(key, String.valueOf(value));
   }

   public boolean delete() throws IOException {
      // Deletes the backing file; the in-memory properties are kept.
      return propsFile.delete();
   }

   public void removeProperty(String key) {
      props.remove(key);
   }

   public void setStringProperty(String key, String value) {
      props.setProperty(key, value);
   }

   public void clear() {
      props.clear();
   }

   /**
    * Return a copy of contained properties.
    */
   public Properties getPropsCopy() {
      // Changes to the returned copy do not affect this object.
      return (Properties) props.clone();
   }
}
