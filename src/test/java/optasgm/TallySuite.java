/*
 * Groups TallyTest into the suite that runs the Tally tests.
 */
package optasgm;

import vn.edu.dramenix.tools.testing.model.TestSuite;

@TestSuite({TallyTest.class})
public class TallySuite {
}
