/*
 * Command-line tool that loads a test-definition class by name, finds its test subject and that
 * subject's required constructor, gets the constructor's test cases from TestToolkit, and prints
 * them. Cases whose expected value is a Throwable class are set aside and printed as negatives
 * after the positives. Each group is printed as quoted, comma-separated data rows, followed by one
 * line of expected results in the same order.
 */
package vn.edu.dramenix.tools.testing.tcgen;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vn.edu.dramenix.tools.testing.TestToolkit;
import vn.edu.dramenix.tools.utils.DClassUtils;

public class TCConsGeneratorTool {


	public static void main(String[] args) {
		if (args == null || args.length < 1) {
			System.out.printf("Usage: %s <FQN-of-test-case-def-of-the-domain-class> %n", TCConsGeneratorTool.class);
			System.exit(0);
		}
		
		//main
		String clsName = args[0];
		// Starts as null because the compiler cannot tell that System.exit in the catch never
		// returns; past the try block, the class has been loaded.
		Class testDefCls = null;
		try {
			testDefCls = Class.forName(clsName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.exit(1);

		}
		System.out.println("Test definition class: " + testDefCls);
		
		//Test subject
		Class domainCls = TestToolkit.getTestSubject(testDefCls);
		if (domainCls == null ) {
			System.err.println("testDefCls is not annotated with a test subject");
			return;
		}
		System.out.println("Domain class (test subject): " + domainCls);
		
		//Required constructor
		Constructor cons = DClassUtils.getRequiredConstructor(domainCls);
		if (cons == null) {
			System.err.println("A suitable required constructor is not found in: " + domainCls);
			return;
		}
		System.out.println("Required constructor: " + cons);
		
		//Generate TCs
		Map<List, Object> tcs = TestToolkit.getReqConsTCs(testDefCls, domainCls, cons);
		//Print TCs
		if (tcs != null) {
			System.out.printf("%nTCs (%d entries):%n%n", tcs.size());
			printTcsSorted(domainCls.getSimpleName(), tcs);
		} else System.err.printf("No TCs");
	}

	/**
	 * Goes through the map once in its iteration order. Entries whose value is a Throwable
	 * subclass go into negMap, a LinkedHashMap that keeps that order. All other entries have their
	 * data row printed at once and their expected value collected, so the positive rows and the
	 * results line match up by position.
	 */
	private static void printTcsSorted(String clsName, Map<List, Object> tcs) {
		Map<List, Object> negMap = new LinkedHashMap<List, Object>();
		List posExpList = new ArrayList();
		
		System.out.printf("\nPositives%n");
		for (Map.Entry<List, Object> e: tcs.entrySet()) {
			List td = e.getKey();
			Object expected = e.getValue();
			if (expected instanceof Class && Throwable.class.isAssignableFrom((Class) expected)) {
				negMap.put(td, expected);
				continue;
			}
			
			//add to normal map if not negative output
			printTd(clsName, td);
			posExpList.add(expected);
		}

		//expected are returned intact
		System.out.println("Positive results:");
		int indx = 0;
		int sz = posExpList.size();
		for (Object exp: posExpList) {
			System.out.printf("\"%s\"", exp);
			// Puts a comma between items and a newline after the last one; an empty list prints
			// nothing, not even the newline.
			if (indx < sz -1) System.out.print(","); else System.out.println();
			indx++;
		}
		
		printNegTcMap(clsName, negMap);
	}

	private static void printNegTcMap(String clsName, Map<List, Object> negTcs) {
		List negExpList = new ArrayList();

		System.out.printf("\nNegatives (%d)%n", negTcs.size());
		for (Map.Entry<List, Object> e: negTcs.entrySet()) {
			List td = e.getKey();
			Object expected = e.getValue();
			printTd(clsName, td);
			negExpList.add(expected);
		}

		//expected are returned intact
		System.out.println("Negative results:");
		int indx = 0;
		int sz = negExpList.size();
		for (Object exp: negExpList) {
			// Every value here passed the Throwable-class check in printTcsSorted, so the cast
			// holds; for example, IllegalArgumentException.class is printed as
			// IllegalArgumentException.class.
			System.out.printf("%s.class", ((Class) exp).getSimpleName());
			if (indx < sz -1) System.out.print(","); else System.out.println();
			indx++;
		}
	}

	/**
	 * To be used if exceptions are to wrapped separate from "normal" expected 
	 * @param tcs
	 */
	private static void printExpected(Map<List, Object> tcs) {
		for (Map.Entry<List, Object> e: tcs.entrySet()) {
			Object expected = e.getValue();
			System.out.println(expected);
		}
	}

	/**
	 * Prints one case as a quoted, comma-joined row with a trailing comma; for example, the list
	 * [a, 3] prints as "a,3",
	 */
	private static void printTd(String clsName, List td) {
		int i = 0, sz = td.size();
		StringBuffer sb = new StringBuffer();
		sb.append("\"");
		for (Object o: td) {
			sb.append(o).append(i < sz -1 ? "," : "");
			i++;
		}
		sb.append("\",");
		System.out.println(sb);
	}


}
