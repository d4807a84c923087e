package utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a CSV file row by row, the inverse of what model.TestPlan.printTestPlan writes: an optional
 * leading byte order mark, cells separated by commas, quoted cells with doubled inner quotes.
 * Blank lines are skipped. A line ending in an unquoted comma (as the main program's exporters
 * write) does not get an extra empty cell. The file is closed when its end is reached.
 */
public class CSVReader {

	private BufferedReader reader;
	private boolean firstLine = true;

	public CSVReader(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		// A file with a UTF-8 byte order mark is read as UTF-8, any other in the platform charset
		// that printTestPlan writes without one.
		in.mark(3);
		boolean utf8 = in.read() == 0xEF && in.read() == 0xBB && in.read() == 0xBF;
		in.reset();
		reader = new BufferedReader(utf8 ? new InputStreamReader(in, StandardCharsets.UTF_8) : new InputStreamReader(in));
	}

	/**
	 * @return the cells of the next non-blank row, or null at the end of the file
	 */
	public List<String> getNextLine() throws IOException {
		String line;
		do {
			line = readLine();
			if (line == null)
				return null;
		} while (line.trim().length() == 0);

		List<String> cells = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean inQuotes = false;
		for (int i = 0; ; i++) {
			if (i == line.length()) {
				if (!inQuotes)
					break;
				// a quoted cell goes on over a line break
				String next = readLine();
				if (next == null)
					break;
				cell.append('\n');
				line = line + '\n' + next;
				continue;
			}
			char c = line.charAt(i);
			if (inQuotes) {
				if (c != '"')
					cell.append(c);
				else if (i + 1 < line.length() && line.charAt(i + 1) == '"')
					cell.append(line.charAt(++i));
				else
					inQuotes = false;
			} else if (c == '"')
				inQuotes = true;
			else if (c == ',') {
				cells.add(cell.toString());
				cell.setLength(0);
			} else
				cell.append(c);
		}
		if (!line.endsWith(",") || inQuotes)
			cells.add(cell.toString());
		return cells;
	}

	private String readLine() throws IOException {
		if (reader == null)
			return null;
		String line = reader.readLine();
		if (line == null) {
			reader.close();
			reader = null;
			return null;
		}
		if (firstLine && line.startsWith("\uFEFF"))
			line = line.substring(1);
		firstLine = false;
		return line;
	}
}
