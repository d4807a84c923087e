package torsarel;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.contest.shared.NumSetUtils;
import com.ibm.contest.shared.build.BuildUtils;
import com.ibm.contest.shared.controlledprocess.ExecutionLoggerFactory;
import com.ibm.contest.shared.exceptions.BuildException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads hooks, marked by special comments, from source files.
 * <br>Hook definition: (open comment) # SP (identifier) SP (close comment).
 *    A hook definition starts a hooks map entry and creates a Location data structure.
 * <br>Hook reference: (open comment) #% SP (identifier) SP (close comment).
 *    A hook definition with the same name should come before it.
 *    Adds a line to the Location referred by the name.
 * <br>A definition or a reference may have "&lt; " before the close comment;
 *    it then opens a range: the following non-empty lines are added to its Location.
 * <br>Hook closure: (open comment) #% SP &gt; SP (close comment).
 *    A hook closure closes a range, but does not add a new entry to hooks map.
 * <br>Used hook names should be unique.
 * */
public class SrcHookHandler {
   
   public enum LOCATION_DATA_MODE {
      ALL_LINES {
         @Override public String getDataFrom(Location l) { return l.getLinesStr(); }
      },
      FILE_AND_CHIEF_LINE {
         @Override public String getDataFrom(Location l) {
            return l.getChiefLocation();
         }
      };
      abstract String getDataFrom(Location l);
   }
   
   private static Logger el = ExecutionLoggerFactory.get("buildOrRegression");
   
   public static class Location {
      public final File srcFile;
      public final int chiefLine;
      
      /* A list is enough for maintaining lines since they are sorted by
       * design. */
      public final LinkedList<Integer> children = new LinkedList<Integer>();

      
      private Location(File src, int line) {
         srcFile = src; chiefLine = line;
      }
      
      private void addLine(int line) {
         // Lines must strictly increase, the first after the chief line; a repeat is rejected.
         boolean illegal = children.isEmpty() ?
               line <= chiefLine :
                  line <= children.getLast();
         if (illegal)
            throw new IllegalArgumentException();
         children.addLast(line);
      }

      public String getChiefLocation() {
         return String.format("%s %d", srcFile.getName(), chiefLine);
      }

      public String getLinesStr() {
         // Merges the chief line with the children into one sorted set.
         SortedSet<Integer> allLines = new TreeSet<Integer>(children);
         allLines.add(chiefLine);
         return NumSetUtils.numSetToString(allLines);
      }
      
      public int getLastLine() { return children.isEmpty() ? chiefLine : children.getLast(); }
   }
   
   private final Map<String,Location> symbolicNameMap = new HashMap<String,Location>();
   private final Set<File> sources = new HashSet<File>();
   
   private static final Set<String> srcSuffixes = new HashSet<String>(Arrays.asList(
         new String[] {"c", "C", "h", "H", "java"}));
   
   private static final String HOOK_PREFIX = "/*#";
   private static final String RANGE_CLOSE = "/*#% > */";
   
   public static class NoHookException extends BuildException {
      NoHookException (File file) {
         super("file or directory does not contain any hook: " + file);
      }
   }
   
   
   Map<String,String> getHooksMap(LOCATION_DATA_MODE mode) {
      Map<String,String> hooksMap = new HashMap<String,String>(symbolicNameMap.size());
      for (Map.Entry<String,Location> entry : symbolicNameMap.entrySet())
         hooksMap.put(entry.getKey(), mode.getDataFrom(entry.getValue()));
      return hooksMap;
   }
   
   /** Reads all source files in directory and, if recursive mode is on, in its
    * subdirectories.
    * Throws BuildException if no hooks were found. */
   public void readSources(File srcDir, boolean recursive) throws IOException {
      Set<File> files = new HashSet<File>();
      Set<String> NO_NAME_SPEC = Collections.emptySet();
      FileUtilities.getFilesInDir(srcDir, recursive, NO_NAME_SPEC, srcSuffixes,
            files);
      boolean found = false;
      // Only NoHookException is skipped; other BuildExceptions stop the scan. One file with a
      // definition is enough.
      for (File f : files) try {
         readSrcFile(f);
         found = true;
      }
      catch (NoHookException e) {
         continue;
      }
      if (! found)
         throw new NoHookException(srcDir);
   }
   
   /**
    * The hook name is taken possessively as word characters and must be surrounded by single
    * spaces.
    */
   private static final Pattern HOOK_COMMNENT =
         Pattern.compile(
               "/\\*#" + // hook prefix, not grouped
               "(%)?" +  // reference mark
               " (\\w++) " + // hook name, with spaces
               "(< )?\\*/"); // optional range open
   
   /** Reads the hooks of a single source file.
    * Throws NoHookException if the file has no hook definition. */
   public void readSrcFile(File srcFile) throws IOException {
      // A repeated file is skipped, so its definitions are not seen twice and reported as
      // duplicates.
      if (! sources.add(srcFile)) {
         el.fine("source hook handler: file " + srcFile + " ignored because seen before");
         return;
      }
      Location curRange = null;
      int count = 0;
      LineNumberReader reader = new LineNumberReader(new FileReader(srcFile));
      try {
         for (String line; (line = reader.readLine()) != null; ) {
            // Trimming makes whitespace-only lines count as empty, so they are never added to a
            // range.
            line = line.trim();
            int lineNum = reader.getLineNumber();
            // Added before hooks are scanned, so the line holding the closure is in the range. The
            // opening line is not, because curRange is set afterwards.
            if (curRange != null && line.length() > 0) curRange.addLine(lineNum);
            // A line may hold several hooks; index moves past each one.
            for (int index = 0;
                  (index = line.indexOf(HOOK_PREFIX, index)) != -1;
                  ) {
               // Checked before the regex because " > " is not a word name.
               if (line.substring(index).startsWith(RANGE_CLOSE)) {
                  if (curRange == null)
                     throw new BuildException(
                           "Misplaced hook range closing in " + srcFile + " " + lineNum);
                  curRange = null;
                  index += RANGE_CLOSE.length();
                  continue;
               }
               
               Matcher m = HOOK_COMMNENT.matcher(line.substring(index));
               BuildUtils.verifyMatch(m, BuildUtils.MatchType.LOOKINGAT);
               String hookName = m.group(2);
               Location loc;
               if (m.group(1) == null) { // hook definition
                  loc = new Location(srcFile, lineNum);
                  // Definitions are global across files, so names must be unique over all sources
                  // read.
                  Location prev = symbolicNameMap.put(hookName, loc);
                  if (prev != null)
                     throw new BuildException("duplicate hook name in " +
                           prev.getChiefLocation() + " and " + loc.getChiefLocation());
                  count++;
               }
               else { // hook reference
                  loc = symbolicNameMap.get(hookName);
                  if (loc == null)
                     throw new BuildException("child hook with no parent in " +
                           srcFile + " " + lineNum);
                  try { loc.addLine(lineNum); }
                  catch (IllegalArgumentException e) {
                     throw new BuildException("duplicate reference to hook in " +
                           srcFile + " " + lineNum);
                  }
               }
               if (m.group(3) != null) { // range open
                  // Ranges cannot nest; a second opener before a closure is an error.
                  if (curRange != null) throw new BuildException("unclosed hook range starting at " + curRange.getChiefLocation());
                  curRange = loc;
               }
               // m.end() is relative to the substring, so it is added to index.
               index += m.end();
            }
         }
      }
      finally { reader.close(); }
      // A range must close in the file where it opened.
      if (curRange != null) throw new BuildException("unclosed hook range starting at " + curRange.getChiefLocation());
      // A file holding only references still counts as having no hooks, though its lines were
      // recorded.
      if (count == 0) throw new NoHookException(srcFile);
      el.fine("source hook handler: file " + srcFile + " read " + count + " hooks");
   }

   public Location getLocation(String hookName) throws BuildException {
      Location loc = symbolicNameMap.get(hookName);
      if (loc == null)
         throw new BuildException("hook not found: " + hookName);
      return loc;
   }

}
