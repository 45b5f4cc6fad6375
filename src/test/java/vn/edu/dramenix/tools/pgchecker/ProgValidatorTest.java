/*
 * Runs ProgValidator over a fixture folder and checks the feedback it returns for each class,
 * keyed by fully qualified name. Each test validates afresh and reads one class's feedback text
 * through fb. It then compares that text exactly with the expected rule headings and messages, so
 * wording, indentation and rule order all matter. Other tests expect an empty map for a correct
 * program, and null for a wrong folder name or a folder without sources.
 */
package vn.edu.dramenix.tools.pgchecker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vn.edu.dramenix.tools.feedback.FeedbackResult;
import vn.edu.dramenix.tools.rules.RulesRepository;

/**
 * ProgValidator.run on src/test/resources/validator/val_1: one class for each fault (keyed by FQN),
 * plus a clean class and an interface that get no feedback.
 */
class ProgValidatorTest {
	/**
	 * The last segment, val_1, is also the package prefix that fb prepends to class names.
	 */
	private static final String VAL_1 = "src/test/resources/validator/val_1";

	/**
	 * Both DupRef and NoRef end their Rule#5 feedback with this shared line.
	 */
	private static final String NEED_CONSTR = "  Error: A required constructor is needed, whose parameters reference (via @AttrRef) all the required fields.\n";

	/**
	 * A new ProgValidator is created on each call, so the tests share no validator state.
	 */
	private static Map<String, FeedbackResult> validate() throws Exception {
		return new ProgValidator().run(VAL_1);
	}

	private static String fb(Map<String, FeedbackResult> res, String cls) {
		// fb(res, "NoOp") reads the key val_1.NoOp. A class without feedback yields null rather
		// than an exception.
		FeedbackResult r = res.get("val_1." + cls);
		return (r == null) ? null : r.toString();
	}

	/**
	 * The keys are compared as an ordered List, so run's map must iterate in alphabetical class
	 * order.
	 */
	@Test
	void runGivesFeedbackOfEachFaultyClassOnly() throws Exception {
		Map<String, FeedbackResult> res = validate();

		// Clean and the interface Shape are left out
		assertEquals(List.of("val_1.BadMut", "val_1.BadObs", "val_1.DupRef", "val_1.Loose", "val_1.NoCtor",
				"val_1.NoField", "val_1.NoMut", "val_1.NoOp", "val_1.NoRef"), List.copyOf(res.keySet()));
		// the ids that the feedback shows are DRule1..8 in that order
		assertEquals("[Rule#1, Rule#2, Rule#3, Rule#4, Rule#5, Rule#6, Rule#7, Rule#8]",
				RulesRepository.DesignEssentialRules.toString());
		// the teacher's correct student copy breaks no rule
		assertTrue(new ProgValidator().run("src/test/resources/progs/lab_s1").isEmpty());
	}

	@Test
	void badFolderNameOrNoSourcesGiveNull(@TempDir Path tmp) throws Exception {
		// Replacing val_1 with val1 names a folder other than the fixture, and run returns null
		// rather than throwing.
		assertNull(new ProgValidator().run(VAL_1.replace("val_1", "val1")));
		File empty = tmp.resolve("val_2").toFile();
		// mkdir must succeed, so the folder exists but holds no source files.
		assertTrue(empty.mkdir());
		assertNull(new ProgValidator().run(empty.getPath()));
	}

	@Test
	void classNeedsDomainFieldsAndOperations() throws Exception {
		Map<String, FeedbackResult> res = validate();

		// Exact equality means a class without domain fields triggers Rule#1 only.
		assertEquals("Rule#1:\n  Error: State space must not be empty\n", fb(res, "NoField"));
		// A class without operations breaks Rule#2 and, having no observer, Rule#6 too. Rules are
		// listed in ascending order, each under its own heading.
		assertEquals("Rule#2:\n  Error: Behaviour space must not be empty\n"
				+ "Rule#6:\n  Error: At least one domain observer method must be specified.\n", fb(res, "NoOp"));
	}

	@Test
	void numberAndStringFieldsWithoutBoundsAreWarned() throws Exception {
		// Both findings are warnings, one under each rule heading, and each names the offending
		// field.
		assertEquals("Rule#3:\n  Warning: Number-typed domain field (n) should have @DomainConstraint.min and/or max specified\n"
				+ "Rule#4:\n  Warning: String-typed domain field (s) should have @DomainConstraint.length specified\n",
				fb(validate(), "Loose"));
	}

	@Test
	void requiredConstructorMustReferenceEachRequiredFieldOnce() throws Exception {
		Map<String, FeedbackResult> res = validate();

		assertEquals("Rule#5:\n  Error: At least one domain constructor is required but none is found.\n",
				fb(res, "NoCtor"));
		// Duplicate references to field a produce a specific error, followed by the generic demand
		// for a required constructor.
		assertEquals("Rule#5:\n  Error: 2-parameter constructor: more than 1 parameters reference same field 'a'\n"
				+ NEED_CONSTR, fb(res, "DupRef"));
		// a parameter without @AttrRef matches no field (it threw a NullPointerException)
		assertEquals("Rule#5:\n" + NEED_CONSTR, fb(res, "NoRef"));
		// Clean's required constructor follows one that does not fit
		assertNull(fb(res, "Clean"));
	}

	@Test
	void observersAndMutatorsMustReferenceFields() throws Exception {
		Map<String, FeedbackResult> res = validate();

		// The observer's @AttrRef value is quoted in the message even though no field of that name
		// exists.
		assertEquals("Rule#6:\n  Error: Observer getA@AttrRef('x') matches no actual domain field.\n", fb(res, "BadObs"));
		assertEquals("Rule#7:\n  Error: No suitable mutator method is found for mutable field 's'\n", fb(res, "NoMut"));
		// One Rule#8 heading groups both mutator errors, each on its own indented line.
		assertEquals("Rule#8:\n  Error: Mutator reset has no AttrRef defined.\n"
				+ "  Error: Mutator setT@AttrRef('t') matches no actual domain field.\n", fb(res, "BadMut"));
	}
}
