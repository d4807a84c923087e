package com.ibm.focus.sanitizer;

import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.AbstractTest;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.utils.Registry;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import torsarel.StandardFileHandler;

/**
 * File > Sanitize, with the rename table's buttons as FocusModelSanitizerDialog applies them, and
 * File > Sanitize Multiple Versions.
 */
public class SanitizeTest extends AbstractTest {

	private static final File DATA = new File(TESTS_DATA_DIR + "sanitize");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** a copy of the project in the data folder */
	private File copy(String project) throws Exception {
		File copy = new File(folder.getRoot(), project);
		FileUtil.copyDirectory(new File(DATA, project), copy);
		return copy;
	}

	private static CartesianProductModel open(File projectFolder) throws Exception {
		return new CartesianProductModelProject(projectFolder, false, Registry.getLicenseHandler(), TestingReportMode.TEST).getModel();
	}

	private static List<String> values(CartesianProductModel model, String attr) {
		return model.getAttributesAndAuxVars().getAttributeByName(attr).getSetOfValues();
	}

	@Test
	public void testSanitize() throws Exception {
		CartesianProductModelProject project = new CartesianProductModelProject(copy("shop"), false,
				Registry.getLicenseHandler(), TestingReportMode.TEST);
		CartesianProductModel model = project.getModel();
		// the dialog opens with every name renamed
		RenameData renameData = new RenameData();
		renameData.renameAll(model.getAttributesAndAuxVars());
		// Maintain names of selected: Size
		renameData.clearAttributes(model, new int[] { 1 });
		// names typed into the After column
		renameData.setNewAttrName("Color", "Paint");
		renameData.setNewAttrName("Pay", "Payment");
		renameData.setNewValName("Pay", "cash", "money");
		// Auto Rename selected: Color
		renameData.autoRename(model, new int[] { 0 });
		File sanitized = new File(folder.getRoot(), "sanitized");
		new FocusModelSanitizer(project, renameData, (attrs, file) -> { }).sanitize(sanitized);

		CartesianProductModel result = open(sanitized);
		Assert.assertEquals(Arrays.asList("A0", "Size", "Payment"), result.getAttributes().getNames());
		Assert.assertEquals(Arrays.asList("V0", "V1"), values(result, "A0"));
		Assert.assertEquals(Arrays.asList("L", "M", "S"), values(result, "Size"));
		Assert.assertEquals(Arrays.asList("V0", "money"), values(result, "Payment"));
		Assert.assertEquals("(A0.equals(\"V1\") && Payment.equals(\"money\"))", result.getRestrictions().get(0).getExpression());
		// the trace: values and the column the model does not have become the name for illegals
		new StandardFileHandler.Builder(new File(DATA, "standard/tests.csv")).get()
				.compare(new File(sanitized, "reportsInputs/tests.csv"));
		// the project itself stays as it was
		Assert.assertEquals(Arrays.asList("Color", "Size", "Pay"), open(project.getModelProjectFolder()).getAttributes().getNames());
	}

	@Test
	public void testSanitizeMultipleVersions() throws Exception {
		File out = folder.newFolder("out");
		new Obfuscator().obfuscateModelProjectVersions(Arrays.asList(copy("shop"), copy("shop2")), out);
		CartesianProductModel first = open(new File(out, "shop_obfuscated"));
		CartesianProductModel second = open(new File(out, "shop2_obfuscated"));
		Assert.assertEquals(Arrays.asList("A0", "A1", "A2"), first.getAttributes().getNames());
		Assert.assertEquals(Arrays.asList("V0", "V1"), values(first, "A0"));
		// the same names in both versions: the new color and the new attribute get the next ones
		Assert.assertEquals(Arrays.asList("A0", "A1", "A2", "A3"), second.getAttributes().getNames());
		Assert.assertEquals(Arrays.asList("V2", "V0", "V1"), values(second, "A0"));
		Assert.assertEquals(Arrays.asList("V0", "V1"), values(second, "A3"));
	}
}
