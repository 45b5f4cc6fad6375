package calc_s1;

import utils.NotPossibleException;

/**
 * @overview Procedures over numbers and characters.
 */
public class Calc {
	/**
	 * @effects if n >= 0: return n!; else throw NotPossibleException
	 */
	public static long fact(int n) throws NotPossibleException {
		if (n < 0)
			throw new NotPossibleException("Calc.fact: negative: " + n);
		long f = 1;
		// Starting at 2 leaves 0! and 1! as 1; results past 20! overflow long.
		for (int i = 2; i <= n; i++)
			f *= i;
		return f;
	}

	/**
	 * @effects if a > 0 and b > 0: return the greatest common divisor of a and b;
	 *          else throw NotPossibleException
	 */
	public static int gcd(int a, int b) throws NotPossibleException {
		if (a <= 0 || b <= 0)
			throw new NotPossibleException("Calc.gcd: not positive: " + a + ", " + b);
		// Euclid's steps, for example gcd(12, 18): (18, 12), (12, 6), (6, 0), giving 6.
		while (b != 0) {
			int r = a % b;
			a = b;
			b = r;
		}
		return a;
	}

	/**
	 * @modifies a
	 * @effects reverse the order of the elements of a
	 */
	public static void reverse(char[] a) {
		// The indices meet in the middle, so the middle element of an odd-length array stays put,
		// and lengths 0 and 1 are unchanged.
		for (int i = 0, j = a.length - 1; i < j; i++, j--) {
			char c = a[i];
			a[i] = a[j];
			a[j] = c;
		}
	}

	/**
	 * @effects return true if n is a prime number, else false
	 */
	public boolean isPrime(int n) {
		if (n < 2)
			return false;
		for (int i = 2; i * i <= n; i++)
			if (n % i == 0)
				return false;
		return true;
	}
}
