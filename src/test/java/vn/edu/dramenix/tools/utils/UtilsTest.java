/*
 * Exercises the utils helpers one test at a time: QuickSort's overloads, CollectionToolkit's
 * comparisons, the two dependency comparators over loaded classes and over parsed units,
 * AsigmToolkit's cached constant lookup, Toolkit.isInArray and SystemErrorCapturer. The only
 * shared state touched is AsigmToolkit's static constCls, which its test clears before and after.
 */
package vn.edu.dramenix.tools.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;

import utils.NotPossibleException;

class UtilsTest {

	/**
	 * getConstFieldValue reads these public static fields by name; COUNT, an int, shows that a
	 * non-String constant is refused.
	 */
	public static class Consts {
		public static final String LAB = "lab";
		public static final int COUNT = 3;
	}

	/**
	 * Sub depends on Base by extending it and Holder by its field type, while Alone depends on
	 * nothing and so is ordered by name alone.
	 */
	static class Base {}
	static class Sub extends Base {}
	static class Holder { Base b; }
	static class Alone {}

	@Test
	void quickSortSortsArraysAndListsAscendingAndTheListOnlyOverloadDescending() {
		Integer[] a = { 5, 1, 4, 1, 3, 9, 2, 6, 5 };
		QuickSort.quickSort(a, Comparator.naturalOrder());
		assertArrayEquals(new Integer[] { 1, 1, 2, 3, 4, 5, 5, 6, 9 }, a);

		List<String> l = new ArrayList<>(Arrays.asList("d", "b", "e", "a", "c", "b"));
		QuickSort.quickSort(l, Comparator.<String>naturalOrder());
		assertEquals(Arrays.asList("a", "b", "b", "c", "d", "e"), l);

		// The one-argument overload takes raw Comparables and, as the expected list shows, sorts
		// them from largest to smallest, unlike the comparator overloads above.
		List<Comparable> d = new ArrayList<>(Arrays.asList(5, 1, 4, 1, 3, 9, 2, 6, 5));
		QuickSort.quickSort(d);
		assertEquals(Arrays.asList(9, 6, 5, 5, 4, 3, 2, 1, 1), d);
	}

	@Test
	void collectionToolkitComparesSetsAndSizes() {
		Set<String> abc = Set.of("a", "b", "c");
		assertTrue(CollectionToolkit.setEquals(abc, List.of("c", "a", "b").iterator()));
		assertFalse(CollectionToolkit.setEquals(abc, List.of("a", "b").iterator()));
		assertFalse(CollectionToolkit.setEquals(abc, List.of("a", "b", "x").iterator()));
		// Two nulls count as equal, but a set against null does not; sameSize below is likewise
		// false when the first iterator is null.
		assertTrue(CollectionToolkit.setEquals(null, null));
		assertFalse(CollectionToolkit.setEquals(abc, null));

		assertTrue(CollectionToolkit.sameSize(abc.iterator(), List.of(1, 2, 3).iterator()));
		assertFalse(CollectionToolkit.sameSize(abc.iterator(), List.of(1, 2, 3, 4).iterator()));
		assertFalse(CollectionToolkit.sameSize(abc.iterator(), List.of(1, 2).iterator()));
		assertFalse(CollectionToolkit.sameSize(null, abc.iterator()));
	}

	@Test
	void classComparatorPutsDependentsFirstAndCompUnitComparatorPutsThemLast() {
		List<Class> cs = new ArrayList<>(Arrays.asList(Base.class, Alone.class, Sub.class, Holder.class));
		ClassComparatorByDependency cc = new ClassComparatorByDependency();
		assertTrue(cc.compare(Sub.class, Base.class) < 0 && cc.compare(Base.class, Sub.class) > 0);
		assertTrue(cc.compare(Holder.class, Base.class) < 0 && cc.compare(Base.class, Holder.class) > 0);
		assertTrue(cc.compare(Alone.class, Holder.class) < 0); // by name
		QuickSort.quickSort(cs, cc);
		assertTrue(cs.indexOf(Sub.class) < cs.indexOf(Base.class) && cs.indexOf(Holder.class) < cs.indexOf(Base.class), cs.toString());

		CompilationUnit base = JavaParser.parse("class Base {}");
		CompilationUnit sub = JavaParser.parse("class Sub extends Base {}");
		CompilationUnit holder = JavaParser.parse("class Holder { private Base b; }");
		CompilationUnit alone = JavaParser.parse("class Alone {}");
		CompUnitComparatorByDependency uc = new CompUnitComparatorByDependency();
		// Parsed units order the other way round: a unit that extends, or has a field of, another
		// comes after it.
		assertTrue(uc.compare(sub, base) > 0 && uc.compare(base, sub) < 0);
		assertTrue(uc.compare(holder, base) > 0 && uc.compare(base, holder) < 0);
		assertTrue(uc.compare(alone, holder) < 0); // by name
	}

	@Test
	void getConstFieldValueReadsStaticStringFieldsOfTheClassNamedFirst() throws Exception {
		// the constant class is kept in a static field after the first call: start from none
		Field constCls = AsigmToolkit.class.getDeclaredField("constCls");
		constCls.setAccessible(true);
		constCls.set(null, null);

		// The empty array and the unloadable name both throw; the Consts call then keeps its
		// class, which is why the later call with null names still finds LAB, so that call must
		// stay after it.
		assertThrows(NotPossibleException.class, () -> AsigmToolkit.getConstFieldValue(new String[0], "LAB"));
		assertThrows(NotPossibleException.class, () -> AsigmToolkit.getConstFieldValue(new String[] { "no.Such" }, "LAB"));
		assertEquals("lab", AsigmToolkit.getConstFieldValue(new String[] { Consts.class.getName() }, "LAB"));
		assertEquals("lab", AsigmToolkit.getConstFieldValue(null, "LAB"));
		assertThrows(NotPossibleException.class, () -> AsigmToolkit.getConstFieldValue(null, "COUNT"));
		assertThrows(NotPossibleException.class, () -> AsigmToolkit.getConstFieldValue(null, "NONE"));
		constCls.set(null, null);
	}

	@Test
	void isInArrayFindsEqualElements() {
		String[] a = { "x", "y" };
		// A fresh String instance is still found, so matching goes by equals, not identity.
		assertTrue(Toolkit.isInArray(new String("y"), a));
		assertFalse(Toolkit.isInArray("z", a));
		assertFalse(Toolkit.isInArray("x", new String[0]));
		assertFalse(Toolkit.isInArray("x", null));
	}

	@Test
	void systemErrorCapturerReturnsWhatWasPrintedAndRestoresStderr() {
		java.io.PrintStream err = System.err;
		SystemErrorCapturer cap = SystemErrorCapturer.getInstance("UTF-16");
		try {
			cap.startCapture();
			System.err.print("lỗi é");
			assertEquals("lỗi é", cap.endCapture());

			cap = SystemErrorCapturer.getInstance();
			cap.startCapture();
			java.io.PrintStream capturing = System.err;
			assertNotSame(err, capturing);
			// With nothing printed endCapture gives null, and System.err no longer points at the
			// capturing stream.
			assertNull(cap.endCapture());
			assertNotSame(capturing, System.err);
		} finally {
			// Ending again and setting the saved stream back keeps a failed assertion from leaving
			// System.err redirected for later tests.
			cap.endCapture();
			System.setErr(err);
		}
	}
}
