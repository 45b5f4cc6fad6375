/*
 * Runs DClassTester directly on Product with ProductTest's data and checks the results map. The
 * map is keyed by the reflected method and holds each operation's type and score.
 */
package vn.edu.dramenix.tools.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Executable;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tcgsol.Product;
import tcgsol.ProductTest;
import utils.OptType;
import vn.edu.dramenix.tools.pgmarker.report.MarkReport;
import vn.edu.dramenix.tools.utils.Tuple2;

/**
 * DClassTester on tcgsol.Product, whose attribute note has an observer and a mutator but no test
 * attribute in tcgsol.ProductTest.
 */
class DClassTesterTest {

	@Test
	void mutatorWithoutTestDataIsLeftUntested() throws Exception {
		Map<Executable, Tuple2<OptType, Double>> results = new DClassTester("tcgsol", "tcgsol", Product.class,
				Product.class, ProductTest.class, new MarkReport()).run();

		// getNote still scores 1.0 even though note has no test data.
		assertEquals(1.0, results.get(Product.class.getMethod("getNote")).getSecond());
		// setNote gets no entry at all rather than a zero score.
		assertFalse(results.containsKey(Product.class.getMethod("setNote", String.class)), results.toString());
	}
}
