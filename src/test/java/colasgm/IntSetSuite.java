/*
 * Gathers IntSetTest and NatSetTest, in that order, into one test suite.
 */
package colasgm;

import vn.edu.dramenix.tools.testing.model.TestSuite;

@TestSuite({IntSetTest.class, NatSetTest.class})
public class IntSetSuite {
}
