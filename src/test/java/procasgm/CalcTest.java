/*
 * Declares test data for procsol.Calc's operations listed in opts. Each abstract signature mirrors
 * one operation, and its annotations pair inputs with expected outputs in order.
 */
package procasgm;

import procsol.Calc;
import utils.NotPossibleException;
import vn.edu.dramenix.tools.testing.ProcClassTesterBasic;
import vn.edu.dramenix.tools.testing.model.Modifies;
import vn.edu.dramenix.tools.testing.model.TdsNeg;
import vn.edu.dramenix.tools.testing.model.TdsPos;
import vn.edu.dramenix.tools.testing.model.TestDef;

/**
 * The teacher's test definition of procsol.Calc.
 */
@TestDef(subject = Calc.class, opts = {"fact", "gcd", "reverse", "isPrime"}, testerType = ProcClassTesterBasic.class)
public abstract class CalcTest {
	// expOutputs pair with the typical inputs and then the atypical ones in order: 5! = 120, 3! =
	// 6 and 0! = 1. The negative input -1 must raise NotPossibleException.
	@TdsPos(typical = {"5", "3"}, atypical = {"0"}, expOutputs = {"120", "6", "1"})
	@TdsNeg(value = {"-1"}, expOutputs = {}, expOutputClasses = {NotPossibleException.class})
	abstract long fact(int n);

	// The two arguments of one call are separated by ';': gcd(12,18) = 6, gcd(7,5) = 1 and
	// gcd(9,9) = 9. A zero argument is rejected.
	@TdsPos(typical = {"12;18", "7;5"}, atypical = {"9;9"}, expOutputs = {"6", "1", "9"})
	@TdsNeg(value = {"0;4"}, expOutputs = {}, expOutputClasses = {NotPossibleException.class})
	abstract int gcd(int a, int b);

	// Array elements are comma separated. reverse returns nothing, so @Modifies(0) marks argument
	// 0 as changed, and c,b,a and x describe that array after the call.
	@TdsPos(typical = {"a,b,c"}, atypical = {"x"}, expOutputs = {"c,b,a", "x"})
	@Modifies(0)
	abstract void reverse(char[] a);

	// The atypical inputs cover 1, which lies below 2 and is not prime, and 2, the smallest prime.
	@TdsPos(typical = {"7", "9"}, atypical = {"1", "2"}, expOutputs = {"true", "false", "false", "true"})
	abstract boolean isPrime(int n);
}
