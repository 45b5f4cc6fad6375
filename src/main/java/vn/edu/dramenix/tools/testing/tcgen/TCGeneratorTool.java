/*
 * Command-line tool that loads a domain class by name, reads its per-attribute domain constraints,
 * and prints for each attribute the positive and negative test data sets that TCGenerator builds
 * from that constraint. Positive data are paired with the expected output "true" and negative data
 * with NotPossibleException.class, and both are printed as quoted, comma-separated lists.
 */
package vn.edu.dramenix.tools.testing.tcgen;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import utils.DomainConstraint;
import utils.NotPossibleException;

import vn.edu.dramenix.tools.utils.DClassUtils;

public class TCGeneratorTool {

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		if (args == null || args.length < 1) {
			System.out.printf("Usage: %s <FQN-of-domain-class> %n", TCGeneratorTool.class);
			System.exit(0);
		}
		
		//main
		String clsName = args[0];
		Class cls = null;
		try {
			cls = Class.forName(clsName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		}
		Map<String, DomainConstraint> dcs = DClassUtils.getDomainConstraints(cls, true);
		if (dcs == null) {
			System.err.printf("Not a valid domain class: " + clsName);
			return;
		}
		//else
		System.out.println("Domain class: " + cls + "\n");			

		//process each constraint for each attribute
		for (Map.Entry<String, DomainConstraint> e: dcs.entrySet()) {
			String attribName = e.getKey();
			Field attrib = DClassUtils.getField(cls, attribName, false);
			DomainConstraint dc = e.getValue();
			// If either set cannot be built for one attribute, the failure is reported and the
			// loop moves on to the next attribute.
			try {
				System.out.printf("Attribute: private %s %s%n", attrib.getType().getSimpleName(), attribName);
				Collection tds = TCGenerator.genTDS(dc);
				Collection ntds = TCGenerator.genNegativeTDS(dc);
				System.out.printf("  TDSPos:%n  %s%n  TDSNeg:%n  %s%n", tdsPosToString(tds), tdsNegToString(ntds));
			} catch (NotPossibleException ex) {
				System.err.println("Failed to generate TDS for attribute: " + attribName);
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Builds the data list and the expected-output list in one pass, so each negative datum has
	 * one expected-exception entry at the same position; for example, the data null and "" give
	 * "null", "" followed by two NotPossibleException.class entries.
	 */
	private static String tdsNegToString(Collection ntds) {
		StringBuffer sb = new StringBuffer();
		StringBuffer sbo = new StringBuffer("\n  -> expected outputs:\n  ");
		int sz = ntds.size();
		int idx = 0;
		for (Object o: ntds) {
			sb.append("\"").append(o).append("\"");
			sbo.append(NotPossibleException.class.getSimpleName()).append(".class");
			if (idx < sz-1) {sb.append(", "); sbo.append(", ");}
			idx++;
		}
		
		return sb.append(sbo).toString();
	}

	/**
	 * Same layout as tdsNegToString, with "true" as every expected output.
	 */
	private static String tdsPosToString(Collection tds) {
		StringBuffer sb = new StringBuffer();
		StringBuffer sbo = new StringBuffer("\n  -> expected outputs:\n  ");
		int sz = tds.size();
		int idx = 0;
		for (Object o: tds) {
			sb.append("\"").append(o).append("\"");
			sbo.append("\"true\"");
			if (idx < sz-1) {sb.append(", "); sbo.append(", ");}
			idx++;
		}
		
		return sb.append(sbo).toString();
	}

}
