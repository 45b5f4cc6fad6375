package vn.edu.dramenix.tools.pgmarker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.github.javaparser.JavaParser;

import asgm.Weights;
import utils.DomainConstraint;
import vn.edu.dramenix.tools.pgmarker.oop.OOClassMarker;
import vn.edu.dramenix.tools.pgmarker.report.MarkReport;

/**
 * The design marking of OOClassMarker and the code mark of DefaultMarkFunc on the edge cases
 * that a marking run reaches.
 */
class MarkRulesTest {

	/**
	 * Spec and Attempt both implement Comparable, so their interfaces match.
	 */
	static class Spec implements Comparable<Spec> {
		public int compareTo(Spec o) {
			return 0;
		}
	}

	static class Attempt implements Comparable<Attempt> {
		/**
		 * Attempt has a domain field but Spec, passed as the solution, has none.
		 */
		@DomainConstraint(type = "Integer")
		private int a;

		public int compareTo(Attempt o) {
			return 0;
		}
	}

	@Test
	void missingHeaderCommentAndSolutionWithoutRepresentationScoreZero() {
		// The report is the only output, and it is read back below.
		MarkReport report = new MarkReport();
		// the attempt's source has no class header comment
		OOClassMarker.getInstance(null, null, new Weights(), report).markDesignEssential(
				JavaParser.parse("class Attempt implements Comparable<Attempt> { int a; }"), Attempt.class, Spec.class, null);

		String name = Attempt.class.getName();
		// the interfaces match (1), each of the four parts of the comment scores 0
		assertEquals(0.2, report.sectionDesign().subSection(name).header().getTotal(), 1e-9);
		assertEquals(0.0, report.sectionDesign().subSection(name).rep().getTotal());
	}

	@Test
	void classWithoutTestedOperationsHasCodeMarkZero() {
		// An empty results map means no operation was tested.
		assertEquals(0.0, new Weights().doCodeMarkForClass(Attempt.class, Map.of()));
	}
}
