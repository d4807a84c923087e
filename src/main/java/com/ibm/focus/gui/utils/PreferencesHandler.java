package com.ibm.focus.gui.utils;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.contest.shared.applicationLimitation.impl.security.MessageDecrypter;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.MessageEncrypter;
import com.ibm.focus.model.tasks.EnhanceSelectTask;
import com.ibm.focus.utils.JarPathLocator;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * this class handles the persistent storage of user preferences. It is a singleton. It wraps a Properties object that stores preference parameters (usually into a file). Each property has a default
 * value, that is used if parameter was not set by the user yet.
 * 
 * TODO allow richer type to be stored
 * 
 */
public class PreferencesHandler extends Properties {
	private static Logger logger = Logger.getLogger("com.ibm.focus.gui.utils");
 
	/**
	 * File name only; findConfigurationFile decides the directory.
	 */
	private static final String PREFFERENCES_FILE_NAME = "focus_preferences";

	/**
	 * Resolved once and cached, so later changes to the output-directory property do not move it.
	 */
	private static volatile File preferencesFile;

	/**
	 * defaults for the different color properties
	 */
	public static final String UNCOVERED = "uncovered"; // red
	public static final String PARTIAL = "partial"; // yellow
	public static final String COVERED = "covered"; // green
	public static final String HELP_FONT_NAME = "fontName"; 
	public static final String HELP_FONT_SIZE = "FontSize"; 
	public static final String HELP_FONT_STYLE = "FontStyle"; 

	/** the single instance of this singleton class */
	private static volatile PreferencesHandler instance = null;

	/** database chunk size property key */
	public static final String CHUNK_SIZE_PREFERENCE = "ChunkSize";

	/** Password encrypter */
	private static MessageEncrypter pwdEncrypter = new MessageEncrypter(2);
	
	/** Password decrypter */
	private static MessageDecrypter pwdDecrypter = new MessageDecrypter(2);

	/**
	 * hidden constructor
	 * 
	 * @param properties
	 */
	private PreferencesHandler(Properties properties) {
		// The given Properties becomes the defaults table. getProperty falls back to it for unset
		// keys, and clear() leaves it intact.
		super(properties);
	}

	/**
	 * returns the singleton instance. initialize to default values if it doesn't exists
	 * 
	 * @return the singelton instance of the class
	 */
	public static PreferencesHandler getInstance() {
		// double-checked locking: synchronize only while the instance is not yet created
		if (instance == null) {
			synchronized (PreferencesHandler.class) {
				// instance is assigned before the defaults are filled and the file is loaded, so
				// the nested getInstance() from loadFromFile returns it instead of recursing. The
				// lock is reentrant, so that nested call does not block.
				if (instance == null) {
					// first time create
					instance = new PreferencesHandler(new Properties());

					// set defaults
					// initialization used by the selection dialog
					// TODO define all other default values here as well,
					//  and channel all related default-using code though this class
					instance.defaults.put(UNCOVERED, String.valueOf(Color.RED.getRGB()));
					// These color defaults, and the two SelectionStatus ones, are decimal strings
					// of Color.getRGB(), an ARGB int; red gives "-65536".
					instance.defaults.put(COVERED, String.valueOf(Color.GREEN.getRGB()));
					instance.defaults.put(PARTIAL, String.valueOf(Color.YELLOW.getRGB()));
					// default values for SelectionStatus properties
					instance.defaults.put(EnhanceSelectTask.SelectionStatus.SELECTED.toString(), String.valueOf(Color.GREEN.getRGB()));
					instance.defaults.put(EnhanceSelectTask.SelectionStatus.GENERATED.toString(), String.valueOf(Color.YELLOW.getRGB()));
					instance.defaults.put(HELP_FONT_NAME, "SansSerif");
					instance.defaults.put(HELP_FONT_SIZE, "14");
					// "0" equals Font.PLAIN; the "fontStyle" value "1" below equals Font.BOLD.
					instance.defaults.put(HELP_FONT_STYLE, "0");
					// From here the colors are six-digit hex RGB strings without a prefix, unlike
					// the decimal values above, so each key must be parsed in its own format.
					instance.defaults.put("basicAttributeTupleColor", "FF9900");
					instance.defaults.put("legalValueColor", "00FF00");
					instance.defaults.put("illegalValueColor", "FF0000");
					instance.defaults.put("basicFocusGeneratedColor", "FF9900");
					instance.defaults.put("basicNotFocusGeneratedColor", "6599FF");
					instance.defaults.put("fontStyle", "1");
					instance.defaults.put("fontSize", "15");
					instance.defaults.put("fontColor", "FFFFFF");
					instance.defaults.put("basicUpperColor", "00FFFF");
					instance.defaults.put("basicLowerColor", "FFC800");
					instance.defaults.put("defaultVertexColor", "FF0000");
					instance.defaults.put("pickedVertexColor", "FFFF00");
					instance.defaults.put("neighborsVertexColor", "00FF00");
					instance.defaults.put("notPickedVertexColor", "C0C0C0");
					instance.defaults.put("defaultBorderColor", "000000");
					instance.defaults.put("pickedBorderColor", "000000");
					instance.defaults.put("neighborsBorderColor", "000000");
					instance.defaults.put("notPickedBorderColor", "C0C0C0");
					instance.defaults.put("defaultEdgeColor", "000000");
					instance.defaults.put("incidentEdgeColor", "000000");
					instance.defaults.put("notIncidentEdgeColor", "C0C0C0");
					instance.defaults.put("pickedEdgeColor", "0000FF");
					instance.defaults.put("wrongPathColor", "A0A0A0");
					// Loaded last, so values from the file take precedence, while keys absent from
					// the file fall back to the defaults above.
					loadFromFile();
				}
			}
		}
		return instance;
	}

	/**
	 * loads the preferences saved in a file, if one exists
	 */
	public static void loadFromFile() {
		FileInputStream inStream = null;

		File prefFile = findConfigurationFile();

		// Without a file, every set value is removed; the defaults table is separate and survives
		// clear().
		if (!prefFile.exists()) {
			// Remove any old configuration
			getInstance().clear();
			return;
		}

		// load the properties object with it's contents
		try {
			inStream = new FileInputStream(prefFile);
			// load() adds entries and overwrites existing ones; keys set earlier but absent from
			// the file are kept.
			getInstance().load(inStream);
			inStream.close();
		} catch (IOException e) {
			// On failure the stream is closed if it was opened, and only a warning is logged;
			// entries read before the error stay loaded.
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e1) {
				// ignored, the failure is logged below
			}
			logger.log(Level.WARNING, "Unable to load from preferences file");
		}

	}

	/**
	 * Order: the output-directory system property, else the jar's directory, else the current
	 * working directory. The property's directory is not checked for existence here.
	 */
	private static File findConfigurationFile() {
		if (preferencesFile == null) {
			// First try to read configuration file from output dir if exists, otherwise next to focus.jar
			File parent = null;
			if (System.getProperty("focus.outdir") != null) {
				parent = new File(System.getProperty("focus.outdir"));
			} else {
				try {
					parent = JarPathLocator.getPath("focus.jar").getParentFile();
				} catch (IOException e) {
					parent = FileUtilities.CURRENT_WORKING_DIR;
				}
			}
			preferencesFile = new File(parent, PreferencesHandler.PREFFERENCES_FILE_NAME).getAbsoluteFile();
		}

		return preferencesFile;
	}

	/**
	 * get all the keys in the preferences
	 * 
	 * @return the preferences keys enumeration
	 */
	public static Enumeration<?> getKeys() {
		return getInstance().propertyNames();
	}

	/**
	 * get the preference value of the given key
	 * 
	 * @param key
	 * @return the value (String) or null if key doesn't exist
	 */
	public static String getValue(String key) {
		// Falls back to the defaults table; null only when neither has the key.
		return (String) getInstance().getProperty(key);
	}

	/**
	 * sets a key with its value
	 * 
	 * @param key
	 * @param value
	 */
	public static void setValue(String key, String value) {
		// Changes memory only; savePreferences() writes them. A null key or value throws
		// NullPointerException.
		getInstance().put(key, value);
	}

	/**
	 * sets a key with its value This method is used for setting fields that contains password. the method don't store the password in real but encrypted it before
	 * 
	 * @param key
	 * @param value
	 */
	public static void setPasswordValue(String key, String value) {
		String encryptedValue = encryptValue(value);
		setValue(key,encryptedValue);
	}

	/**
	 * this method encrypts given value and returns HEX string of the encrypted bytes
	 * 
	 * @param value
	 *            String to encrypt
	 * @return HEX string of the encypted value
	 */
	public static String encryptValue(String value) {
		// Bytes use the platform default charset, as does the decoding in decryptValue, so a value
		// round-trips only under the same charset.
		return calcHexStringFromBytes(pwdEncrypter.encryptMessage(value.getBytes()));		 
	}

	/**
	 * get the preference value of the given key. This method assumes that the stored preference is an encrypted password, so it descript it before returning the value
	 * 
	 * @param key
	 *            key to query value for
	 * @return the value of given key
	 */
	public static String getPasswordValue(String key) {

		String encryptedValue = getValue(key);
		// Null or blank values are returned as they are, without decryption.
		if (encryptedValue == null || encryptedValue.trim().equals("")) {
			return encryptedValue;
		}
		String decryptedValue = decryptValue(encryptedValue);
		return decryptedValue;
	}

	/**
	 * this method decrypts a HEX string representation of the encrypted bytes of a string
	 * 
	 * @param encrypted
	 *            HEX string representation of the encrypted bytes
	 * @return the decrypted string
	 */
	public static String decryptValue(String encrypted) {		
		return new String(pwdDecrypter.decryptMessage(calcBytesFromHexString(encrypted)));
	}

	private static String calcHexStringFromBytes(byte[] bytes){
		return HexFormat.of().formatHex(bytes);
	}

	private static byte[] calcBytesFromHexString(String hexString) {
		// Values stored in the earlier signed BigInteger form (odd length or a leading '-') are read as before.
		if (hexString.length() % 2 == 1 || hexString.startsWith("-"))
			return new BigInteger(hexString, 16).toByteArray();
		return HexFormat.of().parseHex(hexString);
	}

	/**
	 * return the default value for requested key. may return null if no default value was defined
	 * 
	 * @param key
	 *            key whose default value we want to query
	 * @return the default value for key
	 */
	public static String getDefaultValue(String key) {
		// Reads the defaults table only, ignoring any value set or loaded.
		return (String) getInstance().defaults.get(key);
	}

	/**
	 * saves the preferences into the preferences file. if one doesn't exist, creates a new one
	 */
	public static void savePreferences() {

		File prefFile;
		FileOutputStream writer = null;

		// Open a file output stream and saves all the information
		try {
			prefFile = findConfigurationFile();
			writer = new FileOutputStream(prefFile);
			// store() writes set values but not the defaults, so untouched defaults never reach
			// the file. The whole file is overwritten, and failures are only logged.
			getInstance().store(writer, null);
			writer.close();
		} catch (IOException e) {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e1) {
				// ignored, the failure is logged below
			}
			logger.log(Level.WARNING, "Unable to save preferences file");
		}

	}
	
	/**
	 * Keeps hue and saturation and sets brightness to 0 above 0.5, else to 1; the alpha is not
	 * kept. Example: yellow (brightness 1.0) gives black, and gray 64,64,64 (brightness about
	 * 0.25) gives white.
	 */
	public static  Color getReverseColor(Color color) {
		float[] comps = Color.RGBtoHSB(color.getRed(), color.getGreen(),
				color.getBlue(), null);

		float brightness = comps[2];
		brightness = (brightness > 0.5) ? 0 : 1;
		Color result = Color.getHSBColor(comps[0], comps[1], brightness);
		return result;
	}

}
