/*
 * Puts BasicStudentTest alone into a test suite through its annotation.
 */
package optasgm;

import vn.edu.dramenix.tools.testing.model.TestSuite;

@TestSuite({BasicStudentTest.class})
public class BasicSuite {
}
