/*
 * Validates a list of CSV files, reads each header into a column list keyed by the file's base
 * name, then scans every column to build frequency lists of its distinct values, ordered by
 * descending count and cached under "base$column" keys. The constructor must run these steps in
 * order: the value scan marks all-integer columns as INT inside the column map built just before
 * it. Later query methods read only these caches: paging through values, values shared by several
 * columns, single counts, and LIKE-style pattern filters. The main method is a manual test run
 * that prints Success or Failure for each scenario.
 */
package com.ibm.focus.focusData.utils;

import com.ibm.focus.traces.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Service backed by local CSV files; both caches are filled once in the constructor and the query
 * methods answer from them without rereading files.
 */
public class CsvService extends Service {

	// cached files
	private List<File> csvFilesList;
	// will hold the containing folder path
	private String folderPath;
	// cached data
	private Map<String, List<ColumnInfo>> allDataSourceColumn;
	/**
	 * Keyed by "base$column", for example "fish$FishType". Each entry holds the distinct values
	 * sorted by descending count, the number of distinct values and whether every data cell parsed
	 * as a long.
	 */
	private Map<String, ColumnValues> attributesToValues;
    /**
     * Matches any character outside 0x00 to 0x7F; header lines are stripped with it, so "Café"
     * becomes the column name "Caf". Data lines are not stripped.
     */
    private final static Pattern nonASCII = Pattern.compile("[^\\x00-\\x7f]");

	/**
	 * Throws ServiceException if any file is missing, lacks a lowercase "csv" extension or shares
	 * a base name with another file. An empty list passes those checks and then fails at get(0)
	 * with IndexOutOfBoundsException.
	 */
	public CsvService(List<File> csvFiles) throws ServiceException {
		// check if csv files are legal
		assertCsvFiles(csvFiles);
		
		// The caller's list is stored as given; getFilePath searches it later to reopen each file.
		csvFilesList = csvFiles;
		
		// save the path of the folder containing the csv files
		folderPath = csvFiles.get(0).getAbsolutePath();
		// Each listed file is later reopened from its own path. This folder plus a base name plus
		// ".csv" is used only for names that are not in the list. For example, "C:\data\fish.csv" gives
		// "C:\data".
		folderPath = folderPath.substring(0, folderPath.lastIndexOf(File.separator));
		
		// fill cached data
		allDataSourceColumn = setAllDataSourceColumns();
		// Integer.MAX_VALUE keeps every distinct value, so each cached list is complete and its
		// size equals totalValues. This call must follow the previous one, because it updates
		// column types inside allDataSourceColumn.
		attributesToValues = setColumnsValues(allDataSourceColumn, Integer.MAX_VALUE);
	}

	@Override
	public Map<String, List<ColumnInfo>> getAllDataSourceColumns() {

		// Returns the cached map itself, not a copy, so a caller's changes reach the cache.
		return allDataSourceColumn;
	}
	
	/* sets the columns of each file name in the map
	 * 
	 * @return the columns of each file name in the map
	 * */
	public Map<String, List<ColumnInfo>> setAllDataSourceColumns() throws ServiceException {
		
		// Keys are base names without the extension, matching the prefix of the "base$column"
		// keys.
		Map<String, List<ColumnInfo>> fileNameToColInfos = new HashMap<String, List<ColumnInfo>>();
		//for each csv file - read it line by line
		for (File curCsvFile : csvFilesList) {
			// For example "fish.csv" gives "fish".
			String fileName = getCanonicalFileName(curCsvFile);
			BufferedReader readBuff = null;
			
			try {
				readBuff = new BufferedReader(new FileReader(curCsvFile));
				// read header line - all attributes
				String header = readBuff.readLine();
				// An empty file gets an empty column list; continue still passes through finally,
				// so the reader is closed.
				if (header == null) {
					fileNameToColInfos.put(fileName, new ArrayList<ColumnInfo>());
					continue;
				}
                header = nonASCII.matcher(header).replaceAll("");
				// Header fields are split by CSVReader.splitLine; the values from each data line
				// are split by the same call, so a column's position in this list is its index in
				// every row.
				List<String> curCsvFileAttributes = new ArrayList<String>(CSVReader.splitLine(header, 0, 0));

				// fill attributes colInfos list
				List<ColumnInfo> curCsvFileColumnsInfo = new ArrayList<ColumnInfo>();

				// Every column starts as STRING; setColumnsValues later switches all-integer
				// columns to INT.
				for (String curCsvFileAttribute : curCsvFileAttributes) {
					// skip empty header names
					if (curCsvFileAttribute != null && !curCsvFileAttribute.isEmpty()) {
						curCsvFileColumnsInfo.add(new ColumnInfo(curCsvFileAttribute, ColumnType.STRING));
					}
				}
				
				// A repeated header name is added twice; only the first occurrence is used when
				// values are read, since lookup goes through indexOf.
				fileNameToColInfos.put(fileName, curCsvFileColumnsInfo);
				
			} catch (IOException e) {

				// Only the message of the IOException is kept; the original exception is not
				// attached.
				throw new ServiceException(e.getMessage());
				
			} finally {
				
				// The reader may be null when opening the file itself failed.
				if (readBuff != null){

					try {
						readBuff.close();
					} catch (IOException e) {
						throw new ServiceException(e.getMessage());
					}
				}
			}
		}
		
		return fileNameToColInfos;
	}

	@Override
	public List<ValueInfo> getColumnValues(String attributeName, int from, int size)  throws ServiceException{
		
		// attributeName must be the full "base$column" key, not a bare column name.
		if (!attributesToValues.containsKey(attributeName)) {
			throw new ServiceException("Input attribute doesn't appear in structure file$column");
		}
		
		ColumnValues currColumnValues = attributesToValues.get(attributeName);
		// from equal to the list size is allowed and returns an empty list; only a larger from
		// throws. With 50 values, from 50 gives an empty list and from 51 throws.
		if (from > currColumnValues.firstFetch.size()){
			throw new ServiceException("Cannot get column values. Input range is bigger than whole column size");
		}
		List<ValueInfo> attachedValues = new ArrayList<ValueInfo>();
		//add values to result list
		for (int i = from; i < Math.min(from + size,currColumnValues.totalValues); i++) {
			attachedValues.add(currColumnValues.firstFetch.get(i));
		}

		return attachedValues;
	}

	@Override
	public List<String> getCommonValues(List<String> attributeNames, int size) throws ServiceException {
		List<String> commonValues = new ArrayList<String>();
		//check if attributes are in the csv
		for (int i = 0; i < attributeNames.size(); i++) {
			// Every name is checked before any comparison, so one unknown name fails the whole
			// call.
			if (!attributesToValues.containsKey(attributeNames.get(i))) {
				throw new ServiceException("Input attribute doesn't appear in structure file$column");
			}
		}
		//get all values of the first attribute
		List<ValueInfo> firstAttrValues = attributesToValues.get(attributeNames.get(0)).firstFetch;
		for (int firstAttrInd = 0; firstAttrInd < firstAttrValues.size(); firstAttrInd++) {
			String currFirstAttrValue = firstAttrValues.get(firstAttrInd).value;
			// Starts at 1 because the value already counts as found in the first attribute.
			int numAppearances = 1;
			for (int allAttrInd = 1; allAttrInd < attributeNames.size() ; allAttrInd++) {
				//try to find {@code currFirstAttrValue} in all other values
				List<ValueInfo> currAttributeValues = attributesToValues.get(attributeNames.get(allAttrInd)).firstFetch;
				int currValueInd;
				for (currValueInd = 0; currValueInd < currAttributeValues.size(); currValueInd++) {
					// Comparison is exact and case-sensitive.
					if (currFirstAttrValue.equals(currAttributeValues.get(currValueInd).value)) {
						numAppearances ++;
						break;
					}
				}
				// The loop ran to the end without a break, so the value is missing here and the
				// other attributes need not be checked.
				if (currValueInd == currAttributeValues.size()) {
					//currFirstAttrValue wasn't found in a certain attribute
					break;
				}
			}
			// Example: first attribute [x, y], second [y, z]; x fails at the second attribute, y
			// reaches 2 of 2 and is kept.
			if(numAppearances == attributeNames.size()) {
				commonValues.add(currFirstAttrValue);
				// The limit is checked only after an add, so a size of 0 or below never matches
				// and every common value is returned.
				if (commonValues.size() == size) {
					return commonValues;
				}
			}
		}
		return commonValues;
	}
	
	@Override
	public Map<String, ColumnValues> getColumnsValues(Map<String, List<ColumnInfo>> selectedColumnInfos, int size) throws ServiceException {
		
		Map<String, ColumnValues> columnValues = new HashMap<String, ColumnValues>();
		
		Iterator it = selectedColumnInfos.entrySet().iterator();
		//for each file
	    while (it.hasNext()) {
	    	
	    	Map.Entry pair = (Map.Entry)it.next();
	    	List<ColumnInfo> fileColumns = (List<ColumnInfo>)pair.getValue();
	    	//for each column in file
	    	for (int columnInd = 0; columnInd < fileColumns.size(); columnInd++) {
	    		
				// Key format matches the cache: file key, "$", column name.
				String attributeName = pair.getKey().toString() + "$" + fileColumns.get(columnInd).name;
				//check if attribute is in csv services cached map
				if (!attributesToValues.containsKey(attributeName)) {
					// One unknown column aborts the whole call; no partial map is returned.
					throw new ServiceException("Input attribute doesn't appear in structure file$column");
				}
		
				ColumnValues currColumnValues = attributesToValues.get(attributeName);
				List<ValueInfo> attachedValues = new ArrayList<ValueInfo>();
				
				//add values to result list
				for (int i = 0; i < Math.min(size, currColumnValues.totalValues); i++) {
					attachedValues.add(currColumnValues.firstFetch.get(i));
				}
	
				columnValues.put(attributeName, new ColumnValues(attachedValues, currColumnValues.totalValues, currColumnValues.allIntegers));
	    	}
	    }
		return columnValues;
	}

	/**
	 * Reads each selected column from disk and builds its frequency list, keeping at most size
	 * values, and flips the column's cached type to INT when every value parsed as a long. The
	 * constructor passes allDataSourceColumn itself as the selection, so every column of every
	 * file is read.
	 */
	public Map<String, ColumnValues> setColumnsValues(Map<String, List<ColumnInfo>> selectedColumnInfos, int size) throws ServiceException {
		
		Map<String, ColumnValues> columnValues = new HashMap<String, ColumnValues>();
		
		Iterator it = selectedColumnInfos.entrySet().iterator();
		//for each file
	    while (it.hasNext()) {
	    	
	    	Map.Entry pair = (Map.Entry)it.next();
	    	// current file path
	    	String fileName = getFilePath(pair.getKey().toString());
	    	List<ColumnInfo> fileColumns = (List<ColumnInfo>)pair.getValue();
	    	
	    	//for each column in file
	    	for (int columnInd = 0; columnInd < fileColumns.size(); columnInd++) {
	    		// Try-with-resources closes the reader even when a ServiceException leaves the
	    		// block.
	    		try (BufferedReader readBuff = new BufferedReader(new FileReader(fileName))) {
					// The file is reopened and fully rescanned once for each selected column.
					// read header line - all attributes
					String header = readBuff.readLine();
                    // An empty file returns a null header, which would fail here; the constructor
                    // never reaches this line for such a file, because its column list is empty
                    // and the inner loop does not run.
                    header = nonASCII.matcher(header).replaceAll("");
					// The header is split the same way as in setAllDataSourceColumns, so names
					// compare equal to the cached column names.
					List<String> curCsvFileAttributes = new ArrayList<String>(CSVReader.splitLine(header, 0, 0));
					String columnName = fileColumns.get(columnInd).name;
					// check if column name appear in csv file
					if (!curCsvFileAttributes.contains(columnName)) {
						// Raised when a caller selects a column that the current header does not
						// contain.
						throw new ServiceException("Column " + columnName + " doesn't appear in csv file " + pair.getKey().toString());
					}
					// get column index (for splitting line)
					int attrIndex = curCsvFileAttributes.indexOf(columnName);
					
					// value -> count
					Map<String, Integer> allColumnValues = new HashMap<String, Integer>();
					// Starts true and is cleared by the first value that does not parse; a file
					// with a header and no data rows keeps it true, so its columns become INT.
					boolean isAllIntegers = true;

					// while there are lines in the file, read and count values
					for (String line = readBuff.readLine(); line != null; line = readBuff.readLine()) {
						
						// create a list of all the data in all the columns by splitting the current line
						List<String> splittedLine = new ArrayList<String>(CSVReader.splitLine(line, 0, 0));
						//skip empty lines
						if (!splittedLine.isEmpty()) {
                            // A row shorter than the header counts as an empty value for this
                            // column, which also fails the integer check below.
                            String currentValue = attrIndex < splittedLine.size() ? splittedLine.get(attrIndex) : "";
                            // Counts occurrences per distinct value; an equal string in another
                            // row raises the same counter.
                            if (allColumnValues.containsKey(currentValue)) {
								allColumnValues.put(
										currentValue,
										allColumnValues.get(
												currentValue)
												+ 1);
							} else {
								allColumnValues.put(currentValue, 1);
							}
                            // Once one value has failed, the remaining values are not parsed.
                            if (isAllIntegers){
                                try {
                                    // Long.parseLong accepts an optional sign, so "-5" and "007"
                                    // pass, while "3.0", " 5" and values beyond the long range
                                    // fail.
                                    Long.parseLong(currentValue);
                                } catch (NumberFormatException e) {
                                    isAllIntegers = false;
                                }
                            }
						}
					}
					// Try-with-resources closes the reader again afterwards, which has no effect
					// on an already closed BufferedReader.
					readBuff.close();

					//add values counts
					List<ValueInfo> currValueInfoList = new ArrayList<ValueInfo>();
					// Taken before the loop below removes entries, so it is the full number of
					// distinct values, not the number kept.
					int totalSize = allColumnValues.size();
					// Selection sort by repeated maximum: each pass scans the remaining map, takes
					// the largest count and removes it. Counts {a:3, b:5, c:1} with size 2 give
					// [b(5), a(3)] and totalSize 3.
					for ( int i = 0; i < size && allColumnValues.size() != 0; i++) {
						//find max column
						Map.Entry<String, Integer> maxEntry = null;
						for (Map.Entry<String, Integer> entry : allColumnValues.entrySet()) {
							// The strict comparison keeps the first entry seen among equal counts,
							// so the order of tied values follows HashMap iteration order.
							if (maxEntry == null || entry.getValue().compareTo(maxEntry.getValue()) > 0) {
								maxEntry = entry;
							}
						}

						String maxColumn = maxEntry.getKey();                        
						ValueInfo currValue = new ValueInfo(maxColumn, allColumnValues.get(maxColumn));
						currValueInfoList.add(currValue);
						//removes max column from list
						allColumnValues.remove(maxColumn);
					}

					// totalSize and isAllIntegers describe the whole column even when fewer values
					// are kept.
					ColumnValues currColumnValue = new ColumnValues(currValueInfoList, totalSize, isAllIntegers);

					// Example of a key: TRACE$TASK.NUMBER	
					columnValues.put(pair.getKey().toString()+"$"+columnName, currColumnValue);
					// Updates the ColumnInfo objects held in allDataSourceColumn, so
					// getAllDataSourceColumns then reports INT. A file key missing from that map
					// would make the get below return null and the loop throw.
					if (isAllIntegers){
						//update column type in allDataSourceColumns cached map
						for (ColumnInfo column : allDataSourceColumn.get(pair.getKey())){
							if (column.name.equals(columnName)){
								column.type = ColumnType.INT;
							}
						}
					}
				} catch (IOException e) {

					throw new ServiceException(e.getMessage());
				}
	    	}
	    }
		return columnValues;
	}
	
	@Override
	public int getValueCount(String attributeName, String value) throws ServiceException {
		//check if attribute is in cached map
		if (!attributesToValues.containsKey(attributeName)) {
			throw new ServiceException("Input attribute doesn't appear in structure file$column");
		}
		
		List<ValueInfo> attributeValues = attributesToValues.get(attributeName).firstFetch;
		
		for (int i = 0; i < attributeValues.size(); i++) {
			if (attributeValues.get(i).value.equals(value)) {
				return (attributeValues.get(i).count);
			}
		}
		return 0;
	}

	@Override
	public List<String> getDataMatchingAllExpressions(String attributeName, List<List<String>> expClauses,
													  List<Boolean> isOrExpression, int fetchSize) throws ServiceException {
        ColumnValues attributeValues = attributesToValues.get(attributeName);
        if (attributeValues == null) {
            throw new ServiceException("No column named " + attributeName + " was found.");
        }
        List<String> matches = new ArrayList<String>();
        // No clauses returns no values rather than every value.
        if (expClauses.isEmpty()){
            return matches;
        }
        int fetchedCounter = 0;
        for (ValueInfo currentValueInfo : attributeValues.firstFetch) {
            String currentValueString = currentValueInfo.value;
            if (isSatisfying(expClauses , isOrExpression, currentValueString)) {
                matches.add(currentValueString);
                fetchedCounter++;
            }
            // Checked only right after a match, so a fetchSize of 0 or below never stops the scan
            // and all matches are returned.
            if (fetchedCounter == fetchSize){
                return matches;
            }
        }
		return matches;
	}

    /**
     * Clauses are joined by AND; each clause joins its expressions by OR or AND according to the
     * flag at the same index. An expression is a quoted pattern, negated when the text before the
     * first quote contains "NOT".
     */
    private boolean isSatisfying(List<List<String>> expClauses,
                                 List<Boolean> isOrExpression,
                                 String valueString) {
        int clauseIndex = 0;
        // going over all expressions and checking match one at a time
        for (List<String> curClause : expClauses) {
            // isOrExpression needs at least one entry per clause, or get throws
            // IndexOutOfBoundsException.
            boolean isCurOrExpression = isOrExpression.get(clauseIndex);
            List<Boolean> curClauseResults = new ArrayList<Boolean>();
            for (String curMiniExpression : curClause) {
                // For "NOT LIKE '%a'" the text before the first quote is "NOT LIKE ", so the
                // result is inverted.
                boolean patternShouldNotMatch =  curMiniExpression.split("'", 2)[0].contains("NOT");
                int start = curMiniExpression.indexOf("'");
                int end = curMiniExpression.lastIndexOf("'");
                // The pattern lies between the first and last quote, so an expression needs at
                // least two quotes for this substring to be valid: "LIKE 'T%'" gives "T%".
                String subString = curMiniExpression.substring(start + 1, end);
                boolean patternMatched;
                // A % at both ends means contains: "%S%" tests valueString.contains("S"). Matching
                // is case-sensitive.
                if (subString.matches("%(.*)%")) {
                    patternMatched = valueString.contains(subString.substring(1, subString.length() - 1));
                } else if (subString.matches("%(.*)")) {
                    patternMatched = valueString.endsWith(subString.substring(1));
                } else if (subString.matches("(.*)%")) {
                    patternMatched = valueString.startsWith(subString.substring(0, subString.length() - 1));
                } else {
                    // With no leading or trailing %, the whole pattern must equal the value; a %
                    // inside the pattern is compared as a literal character.
                    patternMatched = valueString.equals(subString);
                }
                // The match result is inverted for NOT: the expression holds when it matched
                // without NOT or failed to match with NOT.
                if ((patternMatched && !patternShouldNotMatch) || (!patternMatched && patternShouldNotMatch)){
                    curClauseResults.add(true);
                } else if (!isCurOrExpression){
                    return false;
                } else {
                    curClauseResults.add(false);
                }
            }
            // An OR clause needs at least one true result; a clause with no expressions has none,
            // so it rejects every value.
            if (!curClauseResults.contains(true)){
                return false;
            }
            clauseIndex++;
        }
        return true;
    }

    /**
     * Checks files in list order and throws on the first missing file, wrong extension or repeated
     * base name.
     */
    private void assertCsvFiles(List<File> csvFilesList) throws ServiceException {
		
		Set<String> csvFilesSet = new HashSet<String>();
		
		// make sure files exists and are csv type
		for (File curCsvFile : csvFilesList) {
			
			if (!curCsvFile.exists()) {
				
				throw new ServiceException("File " + curCsvFile.getName()
						+ " doesn't exists!");
			}
			// check file's extension is legal
			if (!getFileExtension(curCsvFile).contentEquals("csv")) {

				throw new ServiceException("File " + curCsvFile.getName()
						+ " is not a csv file!");
			}
			// check there are no two file with the same name

			String fileName = getCanonicalFileName(curCsvFile);
			// Files in different folders still collide, since "a/fish.csv" and "b/fish.csv" both
			// give "fish" and would share cache keys.
			if (!csvFilesSet.add(fileName)) {
				throw new ServiceException(
						"There are two or more files named "
								+ curCsvFile.getName());
			}
		}
	}

    /**
     * Removes only the last extension: "report.v2.csv" gives "report.v2", and a name without a dot
     * is returned unchanged.
     */
    private String getCanonicalFileName(File file){

        return file.getName().replaceFirst("[.][^.]+$", "");
    }

    /**
     * Searches the listed files first; the folder fallback applies only to names that none of them
     * produce.
     */
    private String getFilePath(String canonicalName) {
        for (File csvFile : csvFilesList) {
            if (getCanonicalFileName(csvFile).equals(canonicalName)) {
                return csvFile.getPath();
            }
        }
        return folderPath + File.separator + canonicalName + ".csv";
    }
	
	/**
	 * A dot at index 0 or no dot at all yields no extension, so ".csv" alone fails the csv check.
	 */
	private String getFileExtension(File file) {
		String extension = "";

		int i = file.getName().lastIndexOf('.');
		if (i > 0) {
		    extension = file.getName().substring(i+1);
		}
		
		return extension;
	}

	/**
	 * Manual test run over fixed local files; each scenario prints Success or Failure, and most
	 * lists are cleared in finally so the next scenario starts empty.
	 */
	public static void main(String args[]) {

		List<File> testList = new ArrayList<File>();
		try {
		
			testList.add( new File(
					"C:\\Users\\tester1\\Desktop\\FOCUS\\db new local db2 v3_dbTasks.csv"));
			System.out.println("Test Number 1: using non CSV file");
			// For this scenario an exception anywhere in the block counts as the expected outcome
			// and prints Success.
			CsvService csvService = new CsvService(testList);
			
			csvService.getAllDataSourceColumns();
			int valueCount = csvService.getValueCount("db new local db2 v3_dbTasks$STATE", "state3");
			valueCount = csvService.getValueCount("db new local db2 v3_dbTasks$STATE", "state4");
			System.out.println("Failure!: Abled to create CsvService instance!");
			
			List<String> attributes = new ArrayList<>();
			attributes.add("db new local db2 v3_dbTasks$STATE");
			attributes.add("db new local db2 v3_dbTasks$PHONE");
			csvService.getCommonValues(attributes, 20);
			attributes.add("db new local db2 v3_dbTasks$ZIP");
		
			List<ValueInfo> res = csvService.getColumnValues("db new local db2 v3_dbTasks$STATE", 0, 20);
			res = csvService.getColumnValues("db new local db2 v3_dbTasks$PHONE", 5, 40);
			
			csvService.getAllDataSourceColumns();
			Map<String, List<ColumnInfo>> selectedColumns =
					new HashMap<String, List<ColumnInfo>>();
			List<ColumnInfo> selectedColumnInfo = new ArrayList<ColumnInfo>();
			ColumnInfo curColumnInfo = new ColumnInfo(
					"STATE", ColumnType.STRING);
			selectedColumnInfo.add(curColumnInfo);
			curColumnInfo = new ColumnInfo("STATUS", ColumnType.STRING);
			selectedColumnInfo.add(curColumnInfo);
			curColumnInfo = new ColumnInfo("PHONE", ColumnType.STRING);
			selectedColumnInfo.add(curColumnInfo);
			selectedColumns.put("db new local db2 v3_dbTasks", selectedColumnInfo);
			Map<String, ColumnValues> columnsValues2 = csvService.getColumnsValues(selectedColumns, 20);
			
			FocusDataImporterData importerData = new FocusDataImporterData(columnsValues2);
			
			List<ValueInfo> res2 = csvService.getColumnValues("db new local db2 v3_dbTasks$PHONE", 0, 20);
			importerData.addFetchedValues("db new local db2 v3_dbTasks$PHONE", res2);
			res2 = csvService.getColumnValues("db new local db2 v3_dbTasks$PHONE", 20, 20);
			importerData.addFetchedValues("db new local db2 v3_dbTasks$PHONE", res2);
			res2 = csvService.getColumnValues("db new local db2 v3_dbTasks$PHONE", 40, 20);
			importerData.addFetchedValues("db new local db2 v3_dbTasks$PHONE", res2);
			res2 = csvService.getColumnValues("db new local db2 v3_dbTasks$PHONE", 60, 20);
			importerData.addFetchedValues("db new local db2 v3_dbTasks$PHONE", res2);

		} catch (ServiceException e) {
			System.out.println("Success!: " + e.getMessage());
		} finally {
			testList.clear();
		}
		try {

			testList.add( new File(
					"C:\\Users\\tester2\\git\\FOCUS-git\\FOCUSProj\\samples\\csv_tests\\fish.csv"));
			testList.add( new File(
					"C:\\Users\\tester2\\git\\FOCUS-git\\FOCUSProj\\samples\\csv_tests\\test2\\fish.csv"));
			System.out.println("Test Number 2: using 2 CSV files with same name");
			// Both files reduce to base name "fish", so assertCsvFiles is expected to throw.
			new CsvService(testList);
			System.out.println("Failure!: Abled to create CsvService instance!");
		} catch (ServiceException e) {
			System.out.println("Success!: " + e.getMessage());
		} finally {
			testList.clear();
		}

		try {

			testList.add( new File(
					"C:\\Users\\tester2\\git\\FOCUS-git\\FOCUSProj\\samples\\csv_tests\\doesNotExist.csv"));
			System.out.println("Test Number 3: non existing file");
			// exists() is false for this path, so the constructor is expected to throw before
			// reading anything.
			new CsvService(testList);
			System.out.println("Failure!: Abled to create CsvService instance!");
		} catch (ServiceException e) {
			System.out.println("Success!: " + e.getMessage());
		} finally {
			testList.clear();
		}

		CsvService csvService;
		try {
		
			testList.add( new File(
					"C:\\Users\\tester2\\git\\FOCUS-git\\FOCUSProj\\samples\\csv_tests\\fish.csv"));
			testList.add( new File(
					"C:\\Users\\tester2\\git\\FOCUS-git\\FOCUSProj\\samples\\csv_tests\\computers.csv"));
			testList.add( new File(
					"C:\\Users\\tester2\\git\\FOCUS-git\\FOCUSProj\\samples\\csv_tests\\shipping_shopping.csv"));
			System.out.println("Test Number 4: Creation of legal instance using 3 existing CSV files.");
			// The instance built here is shared by tests 5 and 6; if creation fails, main returns
			// because they cannot run.
			csvService = new CsvService(testList);
			System.out.println("Success!: Abled to create CsvService instance!");
		} catch (ServiceException e) {
			System.out.println("Failure!: " + e.getMessage());
			testList.clear();
			return;
		}
	
		try {
			System.out.println("Test Number 5: getAllDataSourceColumns method");
			
			Map<String, List<ColumnInfo>> fileNameToColInfos = csvService.getAllDataSourceColumns();
			// One map entry per file, since each file's base name is its key.
			if (fileNameToColInfos.size() != 3) {
				throw new IOException(
						"Returned map size isn't correct");
			}
			
			Iterator iterator = fileNameToColInfos.keySet().iterator();
			
			while (iterator.hasNext()) {
				
				String fileName = (String)iterator.next();
			
				List<ColumnInfo> curFileNameColInfos =
						fileNameToColInfos.get(fileName);
				
				// Each expected file has a fixed column set; any other column name or a non-STRING
				// type fails the test.
				if (fileName.contentEquals("fish")) {
					
					if (curFileNameColInfos.size() != 5) {
						throw new IOException(
								"Wrong amount of attributes was counted in: "
										+ fileName + ".csv expected 4");
					}

				
					Iterator iterator2 = curFileNameColInfos.iterator();
					while (iterator2.hasNext()) {
						ColumnInfo curCulomn = ((ColumnInfo)(iterator2.next()));
						if (!curCulomn.name.contentEquals("FishWeight") &&
								!curCulomn.name.contentEquals("FishLength") &&
								!curCulomn.name.contentEquals("FishColor") &&
								!curCulomn.name.contentEquals("FishType") &&
								!curCulomn.name.contentEquals("FishWater")) {
							throw new IOException(
									"Wrong attribute was found: " + curCulomn.name);
						}
						else if (curCulomn.type !=
								ColumnType.STRING) {
							throw new IOException(
									"Column " + curCulomn.name + " is of wrong type, (not STRING)");
						}
					}
				} else if (fileName.contentEquals("computers")) {
					
					if (curFileNameColInfos.size() != 5) {
						throw new IOException(
								"Wrong amount of attributes was counted in: "
										+ fileName + ".csv expected 5");
					}

				
					Iterator iterator2 = curFileNameColInfos.iterator();
					while (iterator2.hasNext()) {
						ColumnInfo curCulomn = ((ColumnInfo)(iterator2.next()));
						if (!curCulomn.name.contentEquals("CPU") &&
								!curCulomn.name.contentEquals("GPU") &&
								!curCulomn.name.contentEquals("Memory") &&
								!curCulomn.name.contentEquals("TouchScreen") &&
								!curCulomn.name.contentEquals("Color")) {
							throw new IOException(
									"Wrong attribute was found: " + curCulomn.name);
						}
						else if (curCulomn.type !=
								ColumnType.STRING) {
							throw new IOException(
									"Column " + curCulomn.name + " is of wrong type, (not STRING)");
						}
					}
				} else if (fileName.contentEquals("shipping_shopping")) {
					
					if (curFileNameColInfos.size() != 6) {
						throw new IOException(
								"Wrong amount of attributes was counted in: "
										+ fileName + ".csv expected 4");
					}

				
					Iterator iterator2 = curFileNameColInfos.iterator();
					while (iterator2.hasNext()) {
						ColumnInfo curCulomn = ((ColumnInfo)(iterator2.next()));
						if(!curCulomn.name.contentEquals("ItemStockStatus") &&
								!curCulomn.name.contentEquals("ItemIsExportControlled") &&
								!curCulomn.name.contentEquals("OrderShippingDestination") &&
								!curCulomn.name.contentEquals("OrderDeliveryTimeframe") &&
								!curCulomn.name.contentEquals("OrderShipping") &&
								!curCulomn.name.contentEquals("CustomerCreditStatus")){
							throw new IOException(
									"Wrong attribute was found: " + curCulomn.name);
						}
						else if (curCulomn.type !=
								ColumnType.STRING) {
							throw new IOException(
									"Column " + curCulomn.name + " is of wrong type, (not STRING)");
						}
					}
				}
				else {
					throw new IOException(
							"Wrong identifier file name: " + fileName);
				}
			}

			System.out.println("Success!: call was successfull and returned value right!");
		} catch (IOException e) {
			System.out.println("Failure!: " + e.getMessage());
		}
		
		try {
			System.out.println("Test Number 6: getDataMatchingAllExpressions method");
            List<String> containsSorL = new ArrayList<>();
            containsSorL.add("LIKE '%S%'");
            containsSorL.add("LIKE '%L%'");
            List<List<String>> expClauses = new ArrayList<>();
            expClauses.add(containsSorL);
            List<Boolean> isOrExpression = new ArrayList<>();
            isOrExpression.add(true);

            System.out.println("Test 6.1: Non existing attribute");
            try {
                csvService.getDataMatchingAllExpressions("Something", expClauses, isOrExpression, 20);
                System.out.println("Failure!: getDataMatchingAllExpressions didn't throw an exception over non existing attribute.");
                // Returns early so the remaining matching tests are skipped when the lookup does
                // not throw.
                return;
            } catch (ServiceException e) {
                System.out.println("Success!: " + e.getMessage());
            }

            System.out.println("Test 6.2: Contains L or S");
            // OR clause: any FishType value containing "S" or "L" matches; the test expects only
            // "Salmon".
            List<String> matches = csvService.getDataMatchingAllExpressions("fish$FishType", expClauses, isOrExpression, 20);
            if (matches.size() != 1){
                throw new IOException("Found " + matches.size() +" matches instead of 1.");
            }
            if (!matches.contains("Salmon")){
                throw new IOException("Matched to " + matches.get(0) + " instead of Salmon.");
            }
            System.out.println("Success!: Found " + matches.get(0));
            expClauses.clear();
            isOrExpression.clear();

            System.out.println("Test 6.3: Starts with T and ends with A");
            List<String> startsWithTandEndsWithA = new ArrayList<>();
            startsWithTandEndsWithA.add("LIKE 'T%'");
            startsWithTandEndsWithA.add("LIKE '%A'");
            expClauses.add(startsWithTandEndsWithA);
            isOrExpression.add(false);

            // AND clause: the value must start with "T" and end with uppercase "A"; case-sensitive
            // matching is expected to find none.
            matches = csvService.getDataMatchingAllExpressions("fish$FishType", expClauses, isOrExpression, 20);
            if (matches.size() > 0){
                throw new IOException("Found " + matches.size() +" matches instead of 0.");
            }
            System.out.println("Success!: Found no matches.");
            expClauses.clear();
            isOrExpression.clear();

            System.out.println("Test 6.4: Starts with T and ends with a");
            List<String> startsWithTandEndsWitha = new ArrayList<>();
            startsWithTandEndsWitha.add("LIKE 'T%'");
            startsWithTandEndsWitha.add("LIKE '%a'");
            expClauses.add(startsWithTandEndsWitha);
            isOrExpression.add(false);

            // Same clause with lowercase "a"; "Tuna" starts with T and ends with a.
            matches = csvService.getDataMatchingAllExpressions("fish$FishType", expClauses, isOrExpression, 20);
            if (matches.size() != 1){
                throw new IOException("Found " + matches.size() +" matches instead of 1.");
            }
            if (!matches.contains("Tuna")){
                throw new IOException("Matched to " + matches.get(0) + " instead of Tuna.");
            }
            System.out.println("Success!: Found " + matches.get(0));
            expClauses.clear();
            isOrExpression.clear();

            System.out.println("Test 6.5: Doesn't contain S and Doesn't contain L, " +
                    "Doesn't start with T or Doesn't end with a");
            List<String> noSandNoL = new ArrayList<>();
            noSandNoL.add("NOT LIKE '%S%'");
            noSandNoL.add("NOT LIKE '%L%'");
            expClauses.add(noSandNoL);
            isOrExpression.add(false);
            List<String> doesNotStartWithTorDoesNotEndWitha = new ArrayList<>();
            doesNotStartWithTorDoesNotEndWitha.add("NOT LIKE 'T%'");
            doesNotStartWithTorDoesNotEndWitha.add("NOT LIKE '%a'");
            expClauses.add(doesNotStartWithTorDoesNotEndWitha);
            isOrExpression.add(true);

            // Two clauses joined by AND: the second accepts a value unless it both starts with T
            // and ends with a, and no FishType is expected to pass both clauses.
            matches = csvService.getDataMatchingAllExpressions("fish$FishType", expClauses, isOrExpression, 20);
            if (matches.size() > 0){
                throw new IOException("Found " + matches.size() +" matches instead of 0.");
            }
            System.out.println("Success!: Found no matches.");
            expClauses.clear();
            isOrExpression.clear();

            System.out.println("Test 6.6: contains S or contains L, start with T and end with a");
            // Reuses the list objects from tests 6.2 and 6.4, which were not changed after the
            // clear calls on expClauses.
            expClauses.add(containsSorL);
            isOrExpression.add(true);

            expClauses.add(startsWithTandEndsWitha);
            isOrExpression.add(false);

            matches = csvService.getDataMatchingAllExpressions("fish$FishType", expClauses, isOrExpression, 20);
            if (matches.size() > 0){
                throw new IOException("Found " + matches.size() +" matches instead of 0.");
            }
            System.out.println("Success!: Found no matches in fish$FishType.");

            // Matching is case-sensitive, so the GPU value "TeSla" passes the first clause through
            // its uppercase S, then starts with T and ends with a.
            matches = csvService.getDataMatchingAllExpressions("computers$GPU", expClauses, isOrExpression, 20);
            if (matches.size() != 1){
                throw new IOException("Found " + matches.size() +" matches instead of 1.");
            }
            if (!matches.contains("TeSla")){
                throw new IOException("Matched to " + matches.get(0) + " instead of Tesla.");
            }
            System.out.println("Success!: Found " + matches.get(0) + " in computers$GPU.");
            expClauses.clear();
            isOrExpression.clear();

            System.out.println("Test 6.7: Equals to unknown");
            List<String> equalsTounknow = new ArrayList<>();
            equalsTounknow.add("LIKE 'unknown'");
            expClauses.add(equalsTounknow);
            isOrExpression.add(true);

            matches = csvService.getDataMatchingAllExpressions("shipping_shopping$CustomerCreditStatus", expClauses, isOrExpression, 20);
            if (matches.size() != 1){
                throw new IOException("Found " + matches.size() +" matches instead of 1.");
            }
            if (!matches.contains("unknown")){
                throw new IOException("Matched to " + matches.get(0) + " instead of unknown.");
            }
            System.out.println("Success!: Found " + matches.get(0));
            // With one expression the clause flag makes no difference, so the same single match is
            // expected under AND.
            isOrExpression.clear();
            isOrExpression.add(false);

            matches = csvService.getDataMatchingAllExpressions("shipping_shopping$CustomerCreditStatus", expClauses, isOrExpression, 20);
            if (matches.size() != 1){
                throw new IOException("Found " + matches.size() +" matches instead of 1.");
            }
            if (!matches.contains("unknown")){
                throw new IOException("Matched to " + matches.get(0) + " instead of unknown.");
            }
            System.out.println("Success!: Found " + matches.get(0));
            isOrExpression.clear();
            expClauses.clear();

            System.out.println("Test 6.8: Not equals to unknown");
            List<String> notEqualsTounknow = new ArrayList<>();
            notEqualsTounknow.add("NOT LIKE 'unknown'");
            expClauses.add(notEqualsTounknow);
            isOrExpression.add(true);

            // Negated exact match: every distinct value except "unknown" is expected, here
            // "denied" and "approved".
            matches = csvService.getDataMatchingAllExpressions("shipping_shopping$CustomerCreditStatus", expClauses, isOrExpression, 20);
            if (matches.size() != 2){
                throw new IOException("Found " + matches.size() +" matches instead of 2.");
            }
            if (!matches.contains("denied") || !matches.contains("approved")){
                throw new IOException("Matched to " + matches +" instead of denied and approved.");
            }
            System.out.println("Success!: Found " + matches);
            isOrExpression.clear();
            isOrExpression.add(false);

            // The single-expression clause is run again with AND and must give the same two
            // values.
            matches = csvService.getDataMatchingAllExpressions("shipping_shopping$CustomerCreditStatus", expClauses, isOrExpression, 20);
            if (matches.size() != 2){
                throw new IOException("Found " + matches.size() +" matches instead of 2.");
            }
            if (!matches.contains("denied") || !matches.contains("approved")){
                throw new IOException("Matched to " + matches +" instead of denied and approved.");
            }
            System.out.println("Success!: Found " + matches);
            isOrExpression.clear();
            expClauses.clear();
        } catch (ServiceException | IOException e) {
            System.out.println("Failure!: " + e.getMessage());
        }

	}

}
