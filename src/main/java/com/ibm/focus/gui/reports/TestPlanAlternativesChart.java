/*
 * Draws a two-axis bar chart that compares alternative test plans for the good or the bad path.
 * Each plan gets a column holding a stacked bar of existing, modified and new test counts against
 * the left scale, and a coverage bar against the 0-100 right scale. The constructor turns a
 * TestPlanAlternatives into plans, starting with the existing set and adding one per computed
 * alternative, and records the largest total, which sizes the left axis. On screen and in JPEG
 * export, a throwaway Painter draws everything and measures its layout widths as it goes, so its
 * steps must run in a fixed order.
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.reports.TestPlanAlternatives;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class TestPlanAlternativesChart extends JPanel {

	
	/**
	 * One column of the chart: the three counts are stacked in the order existing, modified, new,
	 * and coverage is a percentage on the 0-100 scale.
	 */
	static class TestPlan {
		private String name;
		private int numExistingTests;
		private int numNewTests;
		private int numModifiedTests;
		private double coverage;
		
		TestPlan(String name, int numExistingTests, int numNewTests, int numModifiedTests, double coverage ) {
			this.name = name;
			this.numExistingTests = numExistingTests;
			this.numNewTests = numNewTests;
			this.numModifiedTests = numModifiedTests;
			this.coverage = coverage;
		}
	}
	
	private List<TestPlan> testPlans;
	/**
	 * Widened by the loop at the end of the constructor; of these four, only maxNumTests is read
	 * when painting, where it sets the left axis scale.
	 */
	private int minNumTests = Integer.MAX_VALUE;
	private int maxNumTests = 0;
	private double minCoverage = 1.0;
	private double maxCoverage = 0.0;
	private boolean existingTestsFromDB;
	
	private static final String EXISTING_TESTS_LABEL = "Existing Tests";
	private static final String EXISTING_DATA_LABEL = "Existing Data Records";
	private static final String TESTS_SELECTION_LABEL = "Test Selection";
	private static final String DATA_SELECTION_LABEL = "Data Records Selection";
	
	
	/**
	 * goodPath picks which of the two solutions of every computed result is charted.
	 */
	public TestPlanAlternativesChart( TestPlanAlternatives data, boolean goodPath ) {
		testPlans = new ArrayList<TestPlan>();
		existingTestsFromDB = data.isExistingTestsFromDB();
		
		// The first plan is always the current set, with its real coverage; its label switches to
		// data-record wording when the existing tests come from a database.
		testPlans.add(
				new TestPlan(
						existingTestsFromDB ? EXISTING_DATA_LABEL : EXISTING_TESTS_LABEL,
						data.getExistingTestsCount(goodPath), 
						0,
						0,
						data.getCoverage(goodPath)));
		
		/*
		 * Add CTD 
		 */
		if(data.getComputeCtd()) {
			// Built from scratch, so all of its tests count as new and its coverage is shown as
			// full.
			List<Task> solution = goodPath ? data.getCtdResult().solution.goodPathSolution : data.getCtdResult().solution.badPathSolution;
			testPlans.add(
					new TestPlan(
							"CTD From Scratch",
							0,
							solution.size(),
							0,
							100));
		}
		

		
		/*
		 * Add Scenarios Selection
		 */
		if(data.getComputeTestSelection()) {
			// A selection keeps only existing tests, so the whole solution size goes into the
			// existing count.
			List<Task> solution = goodPath ? data.getSelectionResult().solution.goodPathSolution : data.getSelectionResult().solution.badPathSolution;
			testPlans.add(
					new TestPlan(
							existingTestsFromDB ? DATA_SELECTION_LABEL : TESTS_SELECTION_LABEL, 
							solution.size(), 
							0, 
							0, 
							data.getCoverage(goodPath)));
		}

		
		/*
		 * Add Enhancement.
		 */
		if(data.getComputeEnhancement()) {
			int solutionSize = data.getEnhancementResultSize(goodPath);
			testPlans.add(
					new TestPlan(
							"Enhancement", 
							data.getExistingTestsCount(goodPath), 
							solutionSize, 
							0,
							100));
		}
		
		/*
		 * Add Enhance-Select.
		 */
		if(data.getComputeEnhanceSelect()) {
			List<Task> solution = goodPath ? data.getEnhanceSelectResult().solution.goodPathSolution : data.getEnhanceSelectResult().solution.badPathSolution;
			int finalTests = solution.size();
			// Tests in the result that were not already existing count as new; for example, 30
			// final tests with 18 existing give 12 new.
			testPlans.add(
					new TestPlan(
							"Enhance-Select", 
							data.getNumExistingInEnhanceSelectResult(goodPath), 
							finalTests-data.getNumExistingInEnhanceSelectResult(goodPath), 
							0,
							100));
		}
		
		
		/*
		 * Add Modify-Enhance-Selection
		 */
		if(data.getNumModifiedInModifyEnhanceSelectResult(goodPath) > 0 ) { 
			// Unlike the other alternatives, this plan is added when it modified at least one test
			// rather than by a compute flag. New tests are what remains after existing and
			// modified: 40 final, 25 existing and 5 modified give 10 new.
			List<Task> solution = goodPath ? data.getModifyEnhanceSelectResult().solution.goodPathSolution : data.getModifyEnhanceSelectResult().solution.badPathSolution;
			int finalTests = solution.size();
			int numExisting = data.getNumExistingInModifyEnhanceSelectResult(goodPath);
			int numModified = data.getNumModifiedInModifyEnhanceSelectResult(goodPath);
			testPlans.add(
					new TestPlan(
							"Modify-Enhance-Select", 
							numExisting, 
							finalTests-numExisting-numModified,
							numModified,
							100));
		}
		
		// A plan's total is the sum of its three stacked counts; for example, plans totalling 20,
		// 36 and 50 leave maxNumTests at 50.
		for( TestPlan plan: testPlans ) {
			minNumTests = Math.min(minNumTests, plan.numExistingTests+plan.numNewTests+plan.numModifiedTests);
			maxNumTests = Math.max(maxNumTests, plan.numExistingTests+plan.numNewTests+plan.numModifiedTests);
			minCoverage = Math.min(minCoverage, plan.coverage);
			maxCoverage = Math.max(maxCoverage, plan.coverage);
		}
	}
	
	
	public void export(File jpgFile) throws IOException {
		// Drawn at the preferred size rather than the on-screen size, so the image width depends
		// only on the number of plans.
		Dimension size = getPreferredSize();
		// TYPE_INT_RGB has no alpha channel, which is why exports fill the background with opaque
		// white instead of the fill used on screen.
		BufferedImage bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.getGraphics();
		new Painter(g, size.width, size.height, true);
		ImageIO.write(bi, "jpg", jpgFile);
		g.dispose();
	}
	
	
	/**
	 * This paints the whole panel itself, filling it with the background colour, or transparently
	 * once it is made non-opaque (as under the watermark); super.paint is not called.
	 */
	public void paint(Graphics g) {
		new Painter(g, getWidth(), getHeight(), false);
	}
	

	/**
	 * Equal to the preferred size, so layouts that honour minimum sizes cannot squeeze a column
	 * below 150 pixels.
	 */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	
	
	public Dimension getPreferredSize() {
		// 150 pixels per plan and a fixed height of 300; for example, four plans give 600 by 300.
		return new Dimension(150*testPlans.size(), 300);
	}
	

	/**
	 * All painting happens in the constructor. A new instance is made for each paint because
	 * legendWidth, leftLabelsWidth and rightLabelsWidth are filled in while drawing and then read
	 * by the position getters.
	 */
	private class Painter {
		private Graphics g;
		private int width;
		private int height;
		private int leftLabelsWidth;
		private int rightLabelsWidth;
		private int legendWidth;
		
		private static final String EXISTING_TESTS_LEGEND = "# Existing Tests";
		private static final String EXISTING_DATA_LEGEND = "# Existing Records";
		private static final String NEW_TESTS_LEGEND = "# New Tests";
		private static final String NEW_DATA_LEGEND = "# New Records";
		private static final String MODIFIED_TESTS_LEGEND = "# Modified Tests";
		private static final String MODIFIED_DATA_LEGEND = "# Modified Records";
		
		
		private Painter(Graphics g, int width, int height, boolean forExport) {
			this.g = g;
			this.width = width;
			this.height = height;
			
			paint(forExport);
		}
		
		
		private void paint(boolean forExport) {
			
			// Export fills with opaque white; on screen a non-opaque chart is filled with a colour
			// whose alpha is 0, leaving what lies behind it visible.
			if(forExport)
				g.setColor(Color.WHITE);
			else
				g.setColor(isOpaque() ? getBackground() : new Color(255,255,255,0));
			g.fillRect(0, 0, width, height);
			
			g.setColor(Color.BLACK);
			// Order matters: drawLegend sets legendWidth and drawRightAxis sets rightLabelsWidth,
			// both needed by getRightAxisX, and drawLeftAxis sets leftLabelsWidth for
			// getLeftAxisX, all before the baseline and the bars are placed.
			drawLegend();
			drawLeftAxis();
			drawRightAxis();
			g.drawLine( getLeftAxisX(), getAxisBottom(), getRightAxisX(), getAxisBottom());
			
			FontMetrics fm = g.getFontMetrics();
			for( int i=0; i < testPlans.size(); i++ ) {
				TestPlan testPlan = testPlans.get(i);
				
				// Paint the existing tests bar
				if(testPlan.numExistingTests > 0) {
					g.setColor( getExistingTestsColor() );
					g.fillRect( getTestsX(i), getExistingTestsY(i), getBarWidth(), getExistingTestsHeight(i));
					g.setColor( Color.black );
					g.drawRect( getTestsX(i), getExistingTestsY(i), getBarWidth(), getExistingTestsHeight(i));
					String label = String.valueOf(testPlan.numExistingTests);
					int labelX = getTestsX(i) + (getBarWidth()-fm.stringWidth(label))/2;
					int labelY = getExistingTestsY(i) + 5 + fm.getAscent();
					if(labelY > getExistingTestsY(i)+getExistingTestsHeight(i)) {
						labelY = getExistingTestsY(i)+getExistingTestsHeight(i) - 2;
					}
					g.setColor(Color.black);
					g.drawString(label, labelX, labelY);
				}
				
				
				// Paint the modified tests bar
				if(testPlan.numModifiedTests > 0) {
					// The modified segment sits directly above the existing one, with its bottom
					// at the existing segment's top.
					g.setColor( getModifiedTestsColor() );
					g.fillRect( getTestsX(i), getModifiedTestsY(i), getBarWidth(), getModifiedTestsHeight(i));
					g.setColor( Color.black );
					g.drawRect( getTestsX(i), getModifiedTestsY(i), getBarWidth(), getModifiedTestsHeight(i));
					String label = String.valueOf(testPlan.numModifiedTests);
					int labelX = getTestsX(i) + (getBarWidth()-fm.stringWidth(label))/2;
					int labelY = getModifiedTestsY(i) + 5 + fm.getAscent();
					if(labelY > getModifiedTestsY(i)+getModifiedTestsHeight(i)) {
						labelY = getModifiedTestsY(i)+getModifiedTestsHeight(i) - 2;
					}
					g.setColor(Color.black);
					g.drawString(label, labelX, labelY);
				}
				
				// Paint the new tests bar
				if(testPlan.numNewTests > 0) {
					g.setColor( getNewTestsColor() );
					g.fillRect( getTestsX(i), getNewTestsY(i), getBarWidth(), getNewTestsHeight(i));
					g.setColor( Color.black );
					g.drawRect( getTestsX(i), getNewTestsY(i), getBarWidth(), getNewTestsHeight(i));
					String label = String.valueOf(testPlan.numNewTests);
					int labelX = getTestsX(i) + (getBarWidth()-fm.stringWidth(label))/2;
					int labelY = getNewTestsY(i) + 5 + fm.getAscent();
					if(labelY > getNewTestsY(i)+getNewTestsHeight(i)) {
						labelY = getNewTestsY(i)+getNewTestsHeight(i) - 2;
					}
					g.setColor(Color.black);
					g.drawString(label, labelX, labelY);
				}
				
				
				// Paint the coverage bar
				if(testPlan.coverage > 0) {
					g.setColor( getCoverageColor());
					g.fillRect( getCoverageX(i), getCoverageY(i), getBarWidth(), getCoverageHeight(i));
					g.setColor( Color.black );
					g.drawRect( getCoverageX(i), getCoverageY(i), getBarWidth(), getCoverageHeight(i));
					// Values under 100 show one decimal, so 87.5 gives "87.5%"; 100 and above
					// print as "100%".
					String label = testPlan.coverage < 100 ? 
									String.format("%.1f%%", testPlan.coverage) :
									"100%";
					int labelX = getCoverageX(i) + (getBarWidth()-fm.stringWidth(label))/2;
					int labelY;
					// Above 5% the label sits inside the top of the bar; smaller coverage puts the
					// label's baseline just above the bar.
					if(testPlan.coverage > 5) {
						labelY = getCoverageY(i) + 1 + fm.getAscent();
					} else {
						labelY = getCoverageY(i) - 1;
					}
					g.setColor(Color.black);
					g.drawString(label, labelX, labelY);
				}
				
				
				g.setColor(Color.gray);
				// Gray separators go only between columns, so the first column is bounded on the
				// left by the axis itself.
				if(i>0) {
					g.drawLine( getLeftAxisX()+getTestPlanWidth()*i, getAxisTop(), getLeftAxisX()+getTestPlanWidth()*i, getAxisBottom());
				}
				g.setColor(Color.black);
				String label = testPlan.name;
				int labelWidth = fm.stringWidth(label);
				// The plan name is centred in its column below the baseline; a name wider than the
				// column spills over both sides.
				int x = getLeftAxisX()+ getTestPlanWidth()*i +(getTestPlanWidth()-labelWidth)/2;
				int y = getAxisBottom() + 5 + fm.getAscent(); 
				g.drawString(label, x, y);
			}
		}
		
		
		private void drawLegend() {
			FontMetrics fm = g.getFontMetrics();
			int textWidth = fm.stringWidth(existingTestsFromDB ? EXISTING_DATA_LEGEND : EXISTING_TESTS_LEGEND);
			// The box's right edge lands 5 pixels from the panel edge, since startX is
			// width-30-textWidth and the box is textWidth+25 wide. Its width is measured from the
			// existing-tests line alone.
			int startX = width - 10 - textWidth - 20;
			// The 65-pixel box holds four 10-pixel swatches spaced 15 pixels apart, and its top is
			// 25 pixels above mid-height.
			int startY = height/2 - 25;
			legendWidth = textWidth + 25;
			g.drawRect(startX, startY, legendWidth, 65);
			
			g.setColor(getExistingTestsColor());
			g.fillRect(startX+5, startY+5, 10, 10);
			
			g.setColor(getModifiedTestsColor());
			g.fillRect(startX+5, startY+20, 10, 10);
			
			g.setColor(getNewTestsColor());
			g.fillRect(startX+5, startY+35, 10, 10);
			
			g.setColor(getCoverageColor());
			g.fillRect(startX+5, startY+50, 10, 10);
			
			g.setColor(Color.black);
			g.drawRect(startX+5, startY+5, 10, 10);
			g.drawRect(startX+5, startY+20, 10, 10);
			g.drawRect(startX+5, startY+35, 10, 10);
			g.drawRect(startX+5, startY+50, 10, 10);

			g.drawString(existingTestsFromDB ? EXISTING_DATA_LEGEND : EXISTING_TESTS_LEGEND, startX+20, startY + 10 + fm.getAscent()/2);
			g.drawString(existingTestsFromDB ? MODIFIED_DATA_LEGEND : MODIFIED_TESTS_LEGEND, startX+20, startY + 25 + fm.getAscent()/2);
			g.drawString(existingTestsFromDB ? NEW_DATA_LEGEND : NEW_TESTS_LEGEND, startX+20, startY + 40 + fm.getAscent()/2);
			g.drawString("% Coverage",startX+20, startY + 55 + fm.getAscent()/2);
		}
	
		
		private void drawRightAxis() {
			FontMetrics fm = g.getFontMetrics();
			rightLabelsWidth = fm.stringWidth("100%");
			g.drawLine( getRightAxisX(), getAxisTop(), getRightAxisX(), getAxisBottom());
			for( int i=1; i<=4; i++ ) {
				// Ticks fall at 25, 50, 75 and 100 percent; with the axis running from 10 to 270,
				// the 50% tick lands at y = 270 - 0.5*260 = 140.
				int y = (int) (getAxisBottom() - (25*i)/getRightAxisMax() * (getAxisBottom()-getAxisTop()));
				g.drawLine( getRightAxisX(), y, getRightAxisX()+5, y);
				g.drawString(25*i+"%", getRightAxisX()+7, y+fm.getAscent()/2);
			}
			
		}
	
		
		private void drawLeftAxis() {
			FontMetrics fm = g.getFontMetrics();
			String maxLeft = String.valueOf(getLeftAxisMax());
			// The left axis moves right by the text width of the largest axis value.
			leftLabelsWidth = fm.stringWidth(maxLeft);
			g.drawLine( getLeftAxisX(), getAxisTop(), getLeftAxisX(), getAxisBottom());
			g.drawLine( getLeftAxisX(), getAxisTop(), getLeftAxisX()-5, getAxisTop());
			// Integer division rounds the tick step down, so a left maximum of 55 gives a step of
			// 13 and ticks at 13, 26, 39 and 52. Below 4 the step would be 0, so only the maximum
			// is written, at the top.
			int tickSize = getLeftAxisMax()/4;
			if(getLeftAxisMax() >= 4) {
				for( int i=1; i<=4; i++ ) {
					int y = (int) (getAxisBottom() - ((double)(tickSize*i)/getLeftAxisMax() * (getAxisBottom()-getAxisTop())));
					g.drawLine( getLeftAxisX(), y, getLeftAxisX()-5, y);
					String label = String.valueOf(i*tickSize);
					int labelWidth = fm.stringWidth(label);
					g.drawString(label, getLeftAxisX()-labelWidth-7, y+fm.getAscent()/2);
				}
			} else {
				String label = String.valueOf(getLeftAxisMax());
				int labelWidth = fm.stringWidth(label);
				g.drawString(label, getLeftAxisX()-labelWidth-7, getAxisTop()+fm.getAscent()/2);
			}
		}
	
		
		private int getBarWidth() {
			// The column is shared by two bars, two 16-pixel margins and the 10-pixel gap between
			// the bars; a 150-pixel column gives (150-32-10)/2 = 54.
			int ret = (getTestPlanWidth() - 2*getTestPlanMargin() - getTestPlanBarsSpace())/2;
			return ret;
		}

		
		private int getTestPlanBarsSpace() {
			return 10;
		}

		
		private int getCoverageHeight(int testPlanIdx) {
			// Scaled against 100, so 50% coverage over a 260-pixel axis gives 130 pixels.
			double ratio = testPlans.get(testPlanIdx).coverage/getRightAxisMax();
			return (int) (ratio * (getAxisBottom()-getAxisTop()));
		}

		
		private int getCoverageY(int testPlanIdx) {
			return getAxisBottom() - getCoverageHeight(testPlanIdx);
		}

		
		private int getCoverageX(int testPlanIdx) {
			// The coverage bar sits to the right of the counts bar, separated by the 10-pixel gap.
			return getTestsX(testPlanIdx) + getBarWidth() + getTestPlanBarsSpace();
		}
		
		
		private int getTestsBarHeight(int numTests) {
			// The cast to double keeps the fraction that integer division would drop; 50 tests
			// against a maximum of 55 over 260 pixels give 236.
			double ratio = (double)(numTests)/getLeftAxisMax();
			return (int) (ratio * (getAxisBottom()-getAxisTop()));
		}

		
		private int getNewTestsHeight(int testPlanIdx) {
			return getTestsBarHeight(testPlans.get(testPlanIdx).numNewTests);
		}
		
		
		// New tests are stacked on top of the modified tests
		private int getNewTestsY(int testPlanIdx) {
			return getModifiedTestsY(testPlanIdx) - getNewTestsHeight(testPlanIdx);
		}

		
		private int getExistingTestsHeight(int testPlanIdx) {
			return getTestsBarHeight(testPlans.get(testPlanIdx).numExistingTests);
		}

		
		private int getExistingTestsY(int testPlanIdx) {
			// Existing tests form the base of the stack and rest on the baseline.
			return getAxisBottom() - getExistingTestsHeight(testPlanIdx);
		}
		
		
		private int getModifiedTestsHeight(int testPlanIdx) {
			return getTestsBarHeight(testPlans.get(testPlanIdx).numModifiedTests);
		}
		
		
		// Modified tests are stacked on top of the existing tests
		private int getModifiedTestsY(int testPlanIdx) {
			return getExistingTestsY(testPlanIdx) - getModifiedTestsHeight(testPlanIdx);
		}
	

		private int getTestsX(int testPlanIdx) {
			// The column start plus a 16-pixel margin; the counts bar is the left one of the pair.
			return getLeftAxisX() + (getTestPlanWidth()*testPlanIdx + getTestPlanMargin());
		}

		
		private int getTestPlanWidth() {
			// The plot width between the two axes is split evenly among the plans; the remainder
			// from integer division stays unused at the right.
			int ret = (getRightAxisX() - getLeftAxisX())/testPlans.size();
			return ret;
		}


		private int getTestPlanMargin() {
			return 16;
		}


		private double getRightAxisMax() {
			return 100;
		}
		
		
		// Leaves 10% headroom above the largest plan
		private int getLeftAxisMax() {
			return (int) (1.1*maxNumTests);
		}

		
		private int getAxisBottom() {
			// The 30 pixels under the baseline are kept for the plan names.
			return height -30;
		}

		
		private int getAxisTop() {
			return 10;
		}

		
		private int getRightAxisX() {
			// Leaves room for the right labels, the legend and two 10-pixel gaps; a width of 600,
			// labels 30 wide and a legend 120 wide put the axis at 430.
			return width - rightLabelsWidth - 10 - legendWidth - 10;
		}

		
		private int getLeftAxisX() {
			// The result depends on leftLabelsWidth, which is 0 until drawLeftAxis has measured
			// the labels.
			return 10 + leftLabelsWidth;
		}

		
		private Color getCoverageColor() {
			return new Color(0xFEB69C);
		}

		
		private Color getNewTestsColor() {
			return new Color(0x9BFEB5);
		}

		
		private Color getExistingTestsColor() {
			return new Color(0xB59BFE);
		}


		private Color getModifiedTestsColor() {
			return new Color(0x1E90FF);
		}
	
	} //Painter
	
	
}
