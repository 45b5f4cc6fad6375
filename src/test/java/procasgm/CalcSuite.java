/*
 * Groups CalcTest into the suite used to mark the procedural Calc.
 */
package procasgm;

import vn.edu.dramenix.tools.testing.model.TestSuite;

@TestSuite({CalcTest.class})
public class CalcSuite {
}
