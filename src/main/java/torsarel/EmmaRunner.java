package torsarel;

import com.ibm.contest.shared.Classpath;
import com.ibm.contest.shared.FileUtilities;
import com.ibm.contest.shared.JavaProgramsHandler;
import com.ibm.contest.shared.build.BuildUtils;
import com.ibm.contest.shared.controlledprocess.ControlledProcessBuilder;
import com.ibm.contest.shared.controlledprocess.ExecutionLoggerFactory;
import com.ibm.contest.shared.controlledprocess.OutputPolicy;
import com.ibm.contest.shared.exceptions.BuildException;
import com.ibm.contest.shared.files.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class will instrument class files using Emma and handle the entire coverage data.
 * 
 * <br>To get a coverage report use this API:
 * <br>	Instrument jars and call applications (with instrumented jars in the class path)
 * <br>	Use report() to write an HTML coverage report.
 * <br>	Use getCovSummary() to get coverage statistics (i.e., one line statistics).
 * <br>	Use cleanup() to remove all extraneous files created by Emma.
 * <br>Actually cleanup can be done anytime, but files cannot be used after it.
 * <br>Instrumentation of jars and report files are separated: report will use all data files
 * <br>generated in the current directory or one of its subdirectories.
 * <br>All files named in instrumentation should be accessible when report() is used.
 */
public class EmmaRunner
{
   /**
    * Only Instrumentor.instrument creates these; each wraps the metadata file emma wrote.
    */
   public static class DataSet {
      private final File metadataFile;
      private DataSet (File metadataFile) { this.metadataFile = metadataFile; }
   }
   
   
   /**
    * Each constant keeps its own mutable command, built once by the static setCmd. Calls on one
    * constant must not overlap.
    */
   private static enum ReportType {
      TXT {
         @Override void setCmd(LinkedList<String> prefix) {
            cmd = new LinkedList<String>(prefix);
            cmd.add("txt");
         }
      },
      HTML {
         int srcPathIdx;
         @Override void setCmd (LinkedList<String> prefix) {
            cmd = new LinkedList<String>(prefix);
            cmd.add("html");
            cmd.add("-sp");
            // A placeholder for the source path; its index is kept so setSrcPath can overwrite it
            // on each report.
            cmd.add(null);
            srcPathIdx = cmd.size() - 1;
         }
         
         @Override void setSrcPath(String srcPath) {
            cmd.set(srcPathIdx, srcPath);
         }
      };
      LinkedList<String> cmd = null;
      abstract void setCmd (LinkedList<String> prefix);
      
      /**
       * Only HTML takes a source path; reaching this on TXT trips the assertion.
       */
      void setSrcPath(String srcPath) {
         assert false;
      }
      
      static void setCmd (String javaCmd, File jar) throws IOException {
         LinkedList<String> prefix = new LinkedList<String>(
               Arrays.asList(new String[] {
                     javaCmd, "-cp", jar.getPath(), QUIET_JVM_PROP, "emma", "report"
               })
         );
         // On Java 9 and later EMMA 2.1 misses its -D JVM properties (QUIET_JVM_PROP too) and the
         // file.encoding default of the txt report; given as emma options they still work.
         prefix.addAll(Arrays.asList("-Dverbosity.level=quiet", "-Dreport.out.encoding=" + System.getProperty("file.encoding")));
         prefix.add("-r");
         for (ReportType rt : values()) {
            // A second initialisation is rejected so commands are never rebuilt over ones already
            // in use.
            if (rt.cmd != null) throw new IllegalStateException();
            rt.setCmd(prefix);
         }
      }
      
      private void runCmd (Collection<DataSet> dataSets) throws IOException {
         if (cmd == null) throw new IllegalStateException();
         Set<File> inFiles = getInFiles(dataSets);
         for (File f : inFiles) {
            cmd.add("-in");
            cmd.add(f.getPath());
         }
         try {
            new ControlledProcessBuilder(cmd, OutputPolicy.NONE, el).run().throwUncheckedIfFailed();
         }
         finally {
            // Removes exactly the two entries added per input file, restoring the prefix even when
            // the process fails.
            for (int i = inFiles.size() * 2; i > 0; i--)
               cmd.removeLast();
         }
      }

      private static Set<File> getInFiles(Collection<DataSet> dataSets)
            throws IOException {
         Set<File> inFiles = new HashSet<File>();
         for (DataSet dataSet : dataSets)
            inFiles.add(dataSet.metadataFile);
         
         /* We may have coverage info for previously executed programs.
          * Hence, we search for data files in the current working directory
          * and its subdirectories, and report all of the data files we find. */
         Set<String> NO_SUFFIXES = Collections.emptySet();
         // Every coverage.ec under the working directory is added as well; the set drops repeats.
         FileUtilities.getFilesInDir(FileUtilities.CURRENT_WORKING_DIR, true,
               Collections.singleton("coverage.ec"), NO_SUFFIXES, inFiles);
         return inFiles;
      }
   }
   
   
   private static int metadataFileNum = 0;
   private static Logger el = ExecutionLoggerFactory.get("buildOrRegression");
   private static final File jar;
   public static final String QUIET_JVM_PROP = "-Demma.verbosity.level=quiet";
   private static final String javaCmd;
   
   /** Throws BuildException if jar file isn't found.
    * Throws BuildException if it cannot create javaCmd. */
   public static class Instrumentor {
      /**
       * A fixed-size list: only set() is used on it. The nulls are filled per call at indices 9
       * (-out), 11 (-ip) and 13 (-ix) of 14. Relies on jar and javaCmd being assigned before the
       * instance is created.
       */
      private final List<String> cmd = Arrays.asList(new String[] {
            javaCmd, "-cp", jar.getPath(), QUIET_JVM_PROP,
            "emma", "instr", "-m", "overwrite", "-out", null, "-ip", null, "-ix", null
            });
      private final int outFileIdx = cmd.size() - 5;
      private final int pathIdx = cmd.size() - 3;
      private final int filterIdx = cmd.size() - 1;
      
      private Instrumentor() {
         assert cmd.get(pathIdx) == null && cmd.get(filterIdx) == null;
      }
      
      public DataSet instrument(File targetJar, String filter) {
         el.fine("instrumenting " + targetJar + " with emma");
         
         // Files go to the working directory as 1.em, 2.em and so on.
         File metadataFile = getNewMetadataFile();
         cmd.set(outFileIdx, metadataFile.getPath());
         cmd.set(pathIdx, targetJar.getPath());
         cmd.set(filterIdx, filter);
         
         new ControlledProcessBuilder(cmd, OutputPolicy.STDOUT_ONLY, el).run().throwUncheckedIfFailed();
         
         if (! metadataFile.isFile()) throw new BuildException("emma output file not created: " + metadataFile);
         return new DataSet(metadataFile);
      }
   }
   
   public static class CovSummary {
      public final int lines;
      public final int lineCovPercentage;
      
      private CovSummary() throws IOException {
         BufferedReader file = new BufferedReader(new FileReader(new File("coverage.txt")));
         try {
            String line = null;
            // The summary is expected on the sixth line of coverage.txt.
            for (int i = 0; i < 6; i++)
               line = file.readLine();
            Matcher m = SUMMARY_LINE.matcher(line);
            BuildUtils.verifyMatch(m, BuildUtils.MatchType.MATCHES);
            // Groups inside the repeated block hold their last repetition, i.e. the fourth column:
            // "75% (300/400)" gives 75 and 400.
            lineCovPercentage = Integer.parseInt(m.group(1));
            lines = Integer.parseInt(m.group(2));
         }
         finally {
            file.close();
         }
      }
   }
   
   
   static {
      jar = new File("emma.jar").getAbsoluteFile();
      
      // Without emma.jar in the working directory, class initialisation fails and nothing here is
      // usable.
      if (! jar.isFile()) throw new BuildException("not found: " + jar.toString()); 
      
      try {
         javaCmd = new JavaProgramsHandler(null, false).javaCmd;
         // Must follow the assignment of javaCmd, which the Instrumentor command reads.
         instrumentor = new Instrumentor();
         ReportType.setCmd(javaCmd, jar);
      }
      catch (IOException e) {
         throw new BuildException(e);
      }
   }
   private static final Pattern SUMMARY_LINE = Pattern.compile("(?:(\\d{1,3})%[ \\t]+\\([0-9.]++/(\\d++)\\)!?[ \\t]+){4}all classes\\s*"); 

   
   public static final Instrumentor instrumentor;
   
   /** Produces HTML report.
    * <br>Unchecked exceptions:
    * <br>    IllegalStateException: javaCmd or jar is misconfigured. */
   public static void report(Collection<DataSet> list, Collection<File> srcPaths)
         throws IOException {
      el.info("producing coverage info (by emma)");
      StringBuilder srcPathParam = new StringBuilder();
      for (File f : srcPaths)
         srcPathParam.append(f.getPath()).append(',');
      
      ReportType.HTML.setSrcPath(srcPathParam.toString());
      ReportType.HTML.runCmd(list);
      el.info("coverage report written to directory \"coverage\"");
   }
   
   private static File getNewMetadataFile() {
      // Pre-increment, so the first file is 1.em.
      return new File(String.format("%d.em", ++metadataFileNum));
   }

   /** Produces text report and build CovSummary.
    * <br>Unchecked exceptions:
    * <br> BuildException('FileNotFoundException'): produced report seems missing.
    * <br> IllegalStateException: javaCmd or jar is misconfigured. */
   public static CovSummary getCovSummary(Set<DataSet> datasets) throws IOException {
      el.fine("producing text coverage info file (by emma)");
      ReportType.TXT.runCmd(datasets);
      try {
         return new CovSummary();
      }
      catch (FileNotFoundException e) {
         throw new BuildException(e);
      }
   }
   
   public static void addToCp(Classpath cp) {
      cp.addFile(jar);
   }
   
   /**
    * DataSets created earlier point to files this deletes and cannot be reported afterwards.
    */
   public static void cleanup() throws IOException {
      FileUtil.deleteFilesBySuffix(
            FileUtilities.CURRENT_WORKING_DIR, true,
            new HashSet<String>(Arrays.asList("em", "ec", "et")));
      FileUtil.delete(new File("coverage.txt")); // Note that HTML report is not deleted.
   }
}
