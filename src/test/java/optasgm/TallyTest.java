package optasgm;

import optsol.Mark;
import optsol.Tally;
import vn.edu.dramenix.tools.testing.DClassOptOnlyTester;
import vn.edu.dramenix.tools.testing.model.TdsPos;
import vn.edu.dramenix.tools.testing.model.TestDef;
import vn.edu.dramenix.tools.utils.meta.ObjConfig;
import vn.edu.dramenix.tools.utils.meta.ObjConfigs;

/**
 * Tally's methods of interest (design marked on these only), tested on a default-constructed
 * object unless a self is given; an ObjConfig id as input and a Mark object as output.
 */
@TestDef(subject = Tally.class, opts = {"plus", "merge"}, testerType = DClassOptOnlyTester.class)
public abstract class TallyTest {
	// self count=5 sets the object under test, so plus gives 5 + 1 = 6 and 5 + -5 = 0, in the
	// order of the inputs.
	@TdsPos(typical = {"1"}, atypical = {"-5"}, expOutputs = {"6", "0"}, self = {"count=5"})
	public abstract int plus(int n);

	// The input t::1 names the ObjConfig below, a Tally of count 7. Merged into a default Tally of
	// count 0, it gives Mark 7.
	@TdsPos(typical = {"t::1"}, atypical = {}, expOutputs = {"optsol.Mark:<value=7>"})
	@ObjConfigs({@ObjConfig(id = "t::1", value = "Tally:<count=7>")})
	public abstract Mark merge(Tally other);
}
