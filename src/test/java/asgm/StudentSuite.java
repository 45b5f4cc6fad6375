/*
 * Gathers the single test definition StudentTest into a test suite through its annotation.
 */
package asgm;

import vn.edu.dramenix.tools.testing.model.TestSuite;

@TestSuite({StudentTest.class})
public class StudentSuite {
}
