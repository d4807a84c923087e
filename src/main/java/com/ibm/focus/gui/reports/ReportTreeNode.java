/*
 * Tree node for a coverage drill-down report that holds covered and total task counts, either as
 * an attribute=value node or as a named root. Counts come from a TaskAndCount list, or start at
 * zero and are summed from children through updateCounts. After that, completeInit must derive the
 * coverage state. toString and the colour methods turn the covered/total ratio into a label and
 * into a colour built from the user's coverage preference colours.
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.focusutils.TaskAndCount;
import com.ibm.focus.gui.utils.CoverageUtils;
import com.ibm.focus.gui.utils.PreferencesHandler;
import com.ibm.focus.utils.DrillDownUtils;

import java.awt.Color;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class ReportTreeNode extends DefaultMutableTreeNode {
    public CoverageUtils.State state;
    private int covered;
    private int total;
    public final String attrName;
    public final String value;
    final String rootName;
    /**
     * Used only in getColor: the blend divider is total * 5 / 2, so a blend never goes more than a
     * fifth of the way from the partial colour.
     */
    final int CORRECTNESS_FACTOR = 5;
    final int BRIGHTNESS_FACTOR = 2;
    final int BLUE_BRIGHTNESS_FACTOR = 128;

    public ReportTreeNode(String attr, String val, List<TaskAndCount> data) {
        this.attrName = attr;
        this.value = val;
        rootName = null;
        if (data == null) {
            covered = 0;
            total = 0;
        } else {
            // Index 1 of the result is taken as the covered count, and total is index 0 plus index
            // 1, so index 0 counts the uncovered tasks.
            int[] covInfo = DrillDownUtils.countOutputs(data);
            this.covered = covInfo[1];
            this.total = covered + covInfo[0];
            // With null data this step is skipped and state stays null, so the caller must add
            // child counts and call completeInit itself.
            completeInit();
        }
    }

    public ReportTreeNode(String root, List<TaskAndCount> data) {
        this.rootName = root;
        attrName = null;
        value = null;
        if (data == null) {
            covered = 0;
            total = 0;
        } else {
            int[] covInfo = DrillDownUtils.countOutputs(data);
            this.covered = covInfo[1];
            this.total = covered + covInfo[0];
            completeInit();
        }
    }

    /**
     * Only the counts change here, so completeInit must be called again to refresh state.
     */
    public void updateCounts(ReportTreeNode son) {
        this.covered += son.covered;
        this.total += son.total;
    }

    public void completeInit() {
        // The second argument is the uncovered count, and with assertions enabled a NONE state
        // fails.
        state = CoverageUtils.getState(covered, total - covered);
        assert(state != CoverageUtils.State.NONE);
    }

    @Override
    public String toString() {
        if (rootName != null) {
            // With 3 of 4 covered, the label reads "root (75.0% 3/4)".
            return String.format("%s (%1.1f%% %d/%d)", rootName, covered * 100.0 / total, covered, total);
        }
        else if (getDepth() == 0 && total == 1) {
            if (covered == 1) {
                return String.format("%s=%s (+)", attrName, value);
            }
            else {
                return String.format("%s=%s (-)", attrName, value);
            }
        }
        else {
            return String.format("%s=%s (%1.1f%% %d/%d)", attrName, value, covered * 100.0 / total, covered, total);
        }
    }

    public int getLeafCount() {
        // This override returns the task total, not the number of leaf nodes below this node.
        return total;
    }

    public Color getReverseColor() {
    	return PreferencesHandler.getReverseColor(getColor());
    }
    
    public Color getColorForHtmlDrillDownExport() {
    	// This implementation is similar to getColor except that the color is computed differently.
    	// getColorForHtmlDrillDownExport is called for exporting to HTML format to enable easier readability
    	// It is only used if the user doesn't select alternate coverage colors
    	boolean usingDefaults = PreferencesHandler.getValue("covered").equals(PreferencesHandler.getDefaultValue("covered"))  && 
    			PreferencesHandler.getValue("partial").equals(PreferencesHandler.getDefaultValue("partial")) &&
    			PreferencesHandler.getValue("uncovered").equals(PreferencesHandler.getDefaultValue("uncovered"));
    	// With BRIGHTNESS_FACTOR 2 and total 4, covered 4 gives (127,255,128), covered 2 gives
    	// (255,255,128) and covered 0 gives (255,127,128), using integer division.
    	if(usingDefaults) {
    		// linear mapping of the coverage ratio to a light color - light green when fully covered,
    		// light yellow at half coverage, light red when uncovered.
    		return new Color(255*(BRIGHTNESS_FACTOR*total - (2*covered > total ? BRIGHTNESS_FACTOR*covered - total : 0))/(BRIGHTNESS_FACTOR*total),
    				255*(BRIGHTNESS_FACTOR*total - (2*covered < total ? total - BRIGHTNESS_FACTOR*covered : 0))/(BRIGHTNESS_FACTOR*total),
    				BLUE_BRIGHTNESS_FACTOR);
    	} else {
    		// Use usual color values
    		return getColor();
    	}
    }

    public Color getColor() {
        Color c1 = null;
        Color c2 = null;
        // With total 10 and covered 8, the divider is 25 and the dividend is 8 - 5 = 3, so each
        // channel moves 12% from partial toward covered.
        double divider = total * CORRECTNESS_FACTOR / 2.0;
        double devidend = 0;
        Color color;
        // fully uncovered, fully covered and half covered nodes get the matching preference color
        if (covered == 0) {
           	color = Color.decode(PreferencesHandler.getValue("uncovered"));
        }
        else if (covered == total) {
           	color = Color.decode(PreferencesHandler.getValue("covered"));
        }
        else if (covered == (total/2)) {
           	color = Color.decode(PreferencesHandler.getValue("partial"));
        }
        /*
         * Otherwise blend linearly from the partial color towards the covered color
         * (mostly covered nodes) or towards the uncovered color (mostly uncovered nodes).
         */
        else {
            if (2*covered > total) {
                c1 = Color.decode(PreferencesHandler.getValue("partial"));
                c2 = Color.decode(PreferencesHandler.getValue("covered"));
                devidend = covered - (total / 2.0);
            }
            else {
                c1 = Color.decode(PreferencesHandler.getValue("partial"));
                c2 = Color.decode(PreferencesHandler.getValue("uncovered"));
                devidend = (total / 2.0) - covered;
            }
            int r1 = c1.getRed();
            int r2 = c2.getRed();
            int dr = r1 - r2;
            int r = (int) (r1 - (dr * devidend / divider));

            int g1 = c1.getGreen();
            int g2 = c2.getGreen();
            int dg = g1 - g2;
            int g = (int) (g1 - (dg * devidend / divider));

            int b1 = c1.getBlue();
            int b2 = c2.getBlue();
            int db = b1 - b2;
            int b = (int) (b1 - (db * devidend / divider));

            color = new Color(r, g, b);
	      }
        return color;
    }
}
