package vn.edu.dramenix.tools.testing.tcgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import utils.DomainConstraint;
import utils.NotPossibleException;
import vn.edu.dramenix.tools.utils.PairList;

/**
 * The rules of TCGenerator that the test-data generator tools rest on.
 */
class TCGeneratorTest {
	/**
	 * Only the annotations matter: dc reads them by reflection, and the field values are never
	 * used.
	 */
	@DomainConstraint(type = "Integer", min = 0)
	private int minOnly;
	@DomainConstraint(type = "Integer", max = 100)
	private int maxOnly;
	@DomainConstraint(type = "Integer", max = 0)
	private int maxZero;
	@DomainConstraint(type = "Integer")
	private int unbounded;

	/**
	 * A misspelt field name throws NoSuchFieldException, which fails the test.
	 */
	private static DomainConstraint dc(String field) throws Exception {
		return TCGeneratorTest.class.getDeclaredField(field).getAnnotation(DomainConstraint.class);
	}

	@Test
	void boundsWithoutMinOrMax() throws Exception {
		// With min 0 and no max, the max becomes 0 + 100000, giving min, min+1, max-1, max; the
		// only negative datum is min-1, because the max was made up.
		assertEquals(List.of(0, 1, 99999, 100000), new ArrayList<>(TCGenerator.genTDS(dc("minOnly"))));
		assertEquals(List.of(-1), new ArrayList<>(TCGenerator.genNegativeTDS(dc("minOnly"))));
		// a positive max: the min is 10^5 times smaller (0.001, an Integer 0)
		assertEquals(List.of(0, 1, 99, 100), new ArrayList<>(TCGenerator.genTDS(dc("maxOnly"))));
		assertEquals(List.of(101), new ArrayList<>(TCGenerator.genNegativeTDS(dc("maxOnly"))));
		// With max 0 and no min, the min becomes 0 - 100000, giving -100000, -99999, -1, 0.
		assertEquals(List.of(-100000, -99999, -1, 0), new ArrayList<>(TCGenerator.genTDS(dc("maxZero"))));
		// With neither bound, both are made up as ±100000, and there are no negative data.
		assertEquals(List.of(-100000, -99999, 99999, 100000), new ArrayList<>(TCGenerator.genTDS(dc("unbounded"))));
		assertEquals(List.of(), new ArrayList<>(TCGenerator.genNegativeTDS(dc("unbounded"))));
	}

	/**
	 * Arguments alternate between datum and expected output; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static PairList tds(Object... xy) {
		PairList p = new PairList();
		for (int i = 0; i < xy.length; i += 2)
			p.put(xy[i], xy[i + 1]);
		return p;
	}

	@Test
	void constructorTestCases() {
		// An empty parameter list gives null, not an empty map.
		assertNull(TCGenerator.genConstructorTestCases(List.of()));

		// one parameter: one test case per datum, its output as it is
		Map<List, Object> tcs = TCGenerator.genConstructorTestCases(List.of(tds(5, true, 0, NotPossibleException.class)));
		Map<List, Object> exp = new LinkedHashMap<>();
		exp.put(List.of(5), true);
		exp.put(List.of(0), NotPossibleException.class);
		assertEquals(exp, tcs);
		// Map equality ignores order, so the order of the keys is compared separately.
		assertEquals(new ArrayList<>(exp.keySet()), new ArrayList<>(tcs.keySet()));

		// several parameters: each datum with the first test case of the rest, then the first datum with the
		// other test cases; outputs ANDed, an exception class (from this datum or the rest) carried through
		tcs = TCGenerator.genConstructorTestCases(List.of(
				tds(1, true, 2, true, 0, IllegalArgumentException.class),
				tds("x", true, "", NotPossibleException.class),
				tds(10, true, 20, false)));
		exp = new LinkedHashMap<>();
		exp.put(List.of(1, "x", 10), true);
		exp.put(List.of(2, "x", 10), true);
		exp.put(List.of(0, "x", 10), IllegalArgumentException.class);
		exp.put(List.of(1, "", 10), NotPossibleException.class);
		exp.put(List.of(1, "x", 20), false);
		assertEquals(exp, tcs);
		assertEquals(new ArrayList<>(exp.keySet()), new ArrayList<>(tcs.keySet()));

		// a parameter without test data: no test cases
		assertNull(TCGenerator.genConstructorTestCases(Arrays.asList(tds(1, true), null)));

		// naive: every datum with every test case, outputs ANDed too
		tcs = TCGenerator.genNaiveConstructorTestCases(List.of(Map.of(1, true), Map.of("x", false)));
		assertEquals(Map.of(List.of(1, "x"), false), tcs);
	}
}
