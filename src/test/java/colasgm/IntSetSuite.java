package colasgm;

import vn.edu.dramenix.tools.testing.model.TestSuite;

@TestSuite({IntSetTest.class})
public class IntSetSuite {
}
