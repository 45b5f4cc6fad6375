/*
 * Puts InvalidFirstStudentTest alone into a test suite through its annotation.
 */
package optasgm;

import vn.edu.dramenix.tools.testing.model.TestSuite;

@TestSuite({InvalidFirstStudentTest.class})
public class InvalidFirstSuite {
}
