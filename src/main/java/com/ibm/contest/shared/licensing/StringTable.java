/*
 * Shared string constants: status prefixes for log messages, error labels, log file names, the
 * text pieces that the response, request and license toString methods assemble, and the
 * command-line usage text of a license building tool. The class has no state or methods; every
 * member is a public static final String.
 */
package com.ibm.contest.shared.licensing;

public class StringTable {

	public static final String LICENSE_KEY = "license key";

	/**
	 * Status prefixes: each ends in a colon and a space so that message text can be appended
	 * directly, as the response toString methods do with ERROR.
	 */
	public static final String LOAD_CONFIG = "LOAD_CONFIG: ";

	public static final String READ_REQUEST = "READ_REQUEST: ";

	public static final String WRITE_RESPONSE = "WRITE_RESPONSE: ";

	public static final String THREAD_CREATED = "THREAD_CREATED: ";

	public static final String THREAD_RUNNING = "THREAD_RUNNING: ";

	public static final String THREAD_TERMINATED = "THREAD_TERMINATED: ";

	public static final String WAITING_FOR_REQUEST = "WAITING_FOR_REQUEST: ";

	public static final String LOAD_CLASS = "LOAD_CLASS: ";

	public static final String LOAD_LICENSE = "LOAD_LICENSE: ";

	public static final String ERROR = "ERROR: ";

	public static final String SERVER_SHUTTING_DOWN = "SERVER_SHUTTING_DOWN: ";

	public static final String SERVER_SHUTDOWN_FAILED = "SERVER_SHUTDOWN_FAILED: ";

	public static final String SERVER_DOWN = "SERVER_DOWN: ";

	public static final String SERVER_INITIALIZED = "SERVER_INITIALIZED: ";

	public static final String SERVER_LOG_FILES = "SERVER_LOG_FILES: ";

	public static final String TOKENS_INUSE = "TOKENS_INUSE: ";

	public static final String FETCH_LICENSE = "FETCH_LICENSE: ";

	public static final String DISCARD_LICENSE = "DISCARD_LICENSE: ";

	public static final String TOKEN_ALLOCATED = "TOKEN_ALLOCATED: ";

	public static final String TOKEN_DISCARDED = "TOKEN_DISCARDED: ";

	public static final String DUPLICATE_LICENSEE_OBJECT = "DUPLICATE_LICENSEE_OBJECT: ";

	public static final String LICENSE_NOT_FOUND = "LICENSE_NOT_FOUND: ";

	/**
	 * Fragments meant for the middle of a sentence, so they start with a space; PORT_EQUALS has no
	 * trailing space so that a number follows it directly.
	 */
	public static final String FAILED_ROUTING = " failed routing ";

	public static final String PORT_EQUALS = " port=";

	public static final String FAILED_LOADING = " failed loading ";

	public static final String FAILED_ACCOMODATING_REQUEST = " failed accomodating request ";

	public static final String FAILED_READING_LICENSE_FILE = " failed reading license file ";

	public static final String TOKEN_COUNTER_CANT_BE_SMALLER_THAN_0 = " counter can't be smaller than 0! ";

	/**
	 * Log file names, given without a directory.
	 */
	public static final String SERVER_LOG_FILENAME = "license_server.log";

	public static final String ADMIN_ROUTER_LOGGER_FILENAME = "admin_router.log";

	public static final String LICENSE_ROUTER_LOGGER_FILENAME = "license_router.log";

	/**
	 * Pieces the toString methods combine: OBJECT_SUFFIX follows a label, OBJECT_GROUP_START and
	 * OBJECT_GROUP_END enclose a group, and OBJECT_SEPARATOR follows each list item, so two
	 * features render as "(a,b,)".
	 */
	public static final String BLANK = " ";

	public static final String OBJECT_SUFFIX = ": ";

	public static final String OBJECT_GROUP_START = "(";

	public static final String OBJECT_GROUP_END = ")";

	public static final String OBJECT_SEPARATOR = ",";

	/**
	 * Suffixes with a leading underscore, so appending one to a label gives e.g.
	 * "TOKEN_COUNT_START".
	 */
	public static final String _START = "_START";

	public static final String _END = "_END";

	/**
	 * Bare labels with no trailing colon; TOKEN_FEATURES, TOKEN_AUX, DETAILS and FEATURES come
	 * right before a parenthesized group in the toString methods.
	 */
	public static final String ACTIVE_CONNECTIONS = "ACTIVE_CONNECTIONS";

	public static final String TOKEN_COUNT = "TOKEN_COUNT";

	public static final String LICENSE_OBJECT = "LICENSE_OBJECT";
	
	public static final String LICENSE_OBJECT_LIST = "LICENSE_OBJECT_LIST";

	public static final String LOG_LEVEL = "LOG_LEVEL";

	public static final String FLUSH_LOG = "FLUSH_LOG";
	
	public static final String TOKEN_FEATURES = "TOKEN_FEATURES";
	
	public static final String TOKEN_AUX = "TOKEN_AUX";
	
	public static final String DETAILS = "DETAILS";
	
	public static final String FEATURES = "FEATURES";

	/**
	 * Error labels with a colon suffix; some match IResponse.ServerError names, but
	 * ERROR_INVALID_REQUEST, ERROR_MISSING_INFORMATION and ERROR_TOKEN_ALREADY_ALLOCATED have no
	 * enum counterpart.
	 */
	public static final String ERROR_NONE = "ERROR_NONE: ";

	public static final String ERROR_EXCEED_THRESHOLD = "ERROR_EXCEED_THRESHOLD: ";

	public static final String ERROR_EXPIRED = "ERROR_EXPIRED: ";

	public static final String ERROR_INVALID_REQUEST = "ERROR_INVALID_REQUEST: ";

	public static final String ERROR_MISSING_INFORMATION = "ERROR_MISSING_INFORMATION: ";

	public static final String ERROR_INVALID_TOKEN = "ERROR_INVALID_TOKEN: ";

	public static final String ERROR_SEAT_NOT_REGISTERED = "ERROR_SEAT_NOT_REGISTERED: ";

	public static final String ERROR_TOKEN_ALREADY_ALLOCATED = "ERROR_TOKEN_ALREADY_ALLOCATED: ";

	public static final String LICENSE_BUILDER_VERSION = "1.0";

	public static final String LICENSE_BUILDER_V = "LicenseBuilder v";

	public static final String LICENSE_FILE_BUILT_SUCCESSFULY = "License file built successfully!";

	public static final String LICENSE_FILE_EXTRACTED_TO = "License file extracted to ";

	public static final String SUCCESSFULLY = "successfully!";

	public static final String LICENSE_FILE_IN = "License files in ";

	public static final String BUILT_SUCCESSFULY = " built successfully!";

	public static final String EXTRACTED_SUCCESSFULY = " extracted successfully!";

	/**
	 * Built once when the class loads; System.getProperty("line.separator") makes the line breaks
	 * match the platform, and the text lists the -version, -build, -build_all, -extract and
	 * -extract_all forms.
	 */
	public static final String LICENSE_BUILDER_USAGE = System
			.getProperty("line.separator")
			+ LICENSE_BUILDER_V
			+ LICENSE_BUILDER_VERSION
			+ System.getProperty("line.separator")
			+ System.getProperty("line.separator")
			+ "Usage:"
			+ System.getProperty("line.separator")
			+ System.getProperty("line.separator")
			+ "java -jar LicenseBuilder.jar [-version]"
			+ System.getProperty("line.separator")
			+ "java -jar LicenseBuilder.jar [-build] xml_license_filename binary_license_filename"
			+ System.getProperty("line.separator")
			+ "java -jar LicenseBuilder.jar [-build_all] directory"
			+ System.getProperty("line.separator")
			+ "java -jar LicenseBuilder.jar [-extract] binary_license_filename xml_license_filename "
			+ System.getProperty("line.separator")
			+ "java -jar LicenseBuilder.jar [-extract_all] directory"
			+ System.getProperty("line.separator");
}
