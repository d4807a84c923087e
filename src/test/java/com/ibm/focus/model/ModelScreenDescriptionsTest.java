/*
 * Loads a model with prepared descriptions, edits its free-style and structured triggers, switches
 * the active description to cucumber and sets a model identification. It then saves, reopens and
 * compares a one-string summary of every trigger, the active description and the model tag.
 */
package com.ibm.focus.model;

import com.ibm.focus.AbstractTest;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.ModelIdentification;
import com.ibm.focus.model.cp.ModelIdentification.ModelIdentificationField;
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.model.cp.decoration.Decoration.DecorationType;
import com.ibm.focus.model.cp.decoration.Trigger;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Test Generation tab (free-style, structured and cucumber descriptions) and the Model
 * Identification tab, through the model calls their buttons make, ending with File > Save and
 * opening the project again.
 */
public class ModelScreenDescriptionsTest extends AbstractTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void testDescriptionsAndModelTagAreSavedAndReadBack() throws Exception {
		CartesianProductModelProject project = ModelScreenRestrictionsTest.openShop(tmp.getRoot(), "descriptions.model");
		CartesianProductModel model = project.getModel();
		Decoration free = model.getDefaultDecoration(DecorationType.FREESTYLE);
		// Before any edit, express is the only attribute the free-style description does not use.
		Assert.assertEquals("[express]", free.getUnusedAttributes().toString());
		// Appends a copy of trigger 1, then moves it up to index 1 and deletes trigger 0, which
		// leaves the copy small_1 ahead of the original small.
		free.addCopy(free.getTrigger(1));
		free.moveUp(2, 2);
		free.deleteTrigger(0);
		// Swaps the first two structured triggers, so steps ends up before expressFirst.
		model.getDefaultDecoration(DecorationType.STRUCTURED).moveDown(0, 0);
		model.switchToCucumberDecoration();
		// Only the fields marked true, application and release, make up the model tag @shop @r1,
		// and owner is left out.
		model.setModelIdentification(new ModelIdentification(Arrays.asList(new ModelIdentificationField("application",
				"shop", true), new ModelIdentificationField("release", "r1", true), new ModelIdentificationField("owner",
				"alice", false)), "tester"));
		project.save(false);

		CartesianProductModel reopened = ModelScreenRestrictionsTest.reopen(project.getModelProjectFolder()).getModel();
		Assert.assertEquals("freeStyle: small_1[shade, size] small[shade, size]\n"
				+ "structuredDecoration: steps[color] expressFirst[express]\n"
				+ "cucumberDecoration: feature[] scenario[color] steps[color, shade]\n"
				+ "active cucumberDecoration VALID @shop @r1", describe(reopened));
	}

	private static String describe(CartesianProductModel model) {
		StringBuilder sb = new StringBuilder();
		for (DecorationType type : new DecorationType[] { DecorationType.FREESTYLE, DecorationType.STRUCTURED,
				DecorationType.CUCUMBER }) {
			Decoration decoration = model.getDefaultDecoration(type);
			sb.append(type.getTypeNameForXML()).append(':');
			for (int i = 0; i < decoration.getNumberOfTriggers(); i++) {
				Trigger t = decoration.getTrigger(i);
				// The TreeSet merges the template's attribute names with the trigger attributes
				// and sorts them, so each name appears once, alphabetically.
				TreeSet<String> attrs = new TreeSet<>(t.getTemplate().getAttributeNames());
				attrs.addAll(t.getTriggerAttributes());
				sb.append(' ').append(t.getName()).append(attrs);
			}
			sb.append('\n');
		}
		return sb.append("active ").append(model.getDecoration().getDecorationType().getTypeNameForXML()).append(' ')
				.append(model.getDecoration().getStatus()).append(' ').append(model.getModelIdentification().getModelTag())
				.toString();
	}
}
