package vn.edu.dramenix.tools.testing.tcgen;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import utils.DomainConstraint;
import utils.NotPossibleException;

import vn.edu.dramenix.tools.utils.PairList;

public class TCGenerator {

	/** To generate test cases for a method of a class from a compact test data set of the method's params.
	 * The compact test data set is NOT the full cross product of the params' tdses but instead just something
	 * like a transpose matrix: each elmt iterated in its receptive tdes is paired with a typical elmt from the other tdses.
	 * 
	 *  Assume none of the contained elements is null. Note: this of restiction is inconvenice for cases a null
	 *  is a natural test data.
	 *  
	 * @param tds An array of test data sets (of the params).
	 * Note: we don't use Vector<Collection> because cannot assign a vector of TDS with e.g., elmt type Parent to
	 * 		an elemt type of Collection (where TDS elmt is of type child of Parent) - it causes compilation error 
	 * 
	 * @return Raw test cases (corresonding to constructors, NOT isntance methods); each test case
	 * <br>  		is a serious of elements of test-data set of the constructor's parameters.
	 */
	public static Vector genCompactTestCases(Vector... tds) {
		// Builds one test case per element of every TDS, so the result size is the sum of the TDS
		// sizes, not their product.
		int count = tds.length;
		Vector r = new Vector();
		for (int i = 0; i < count; i++) {
			Vector u = tds[i];
			Iterator it = u.iterator();
			while (it.hasNext()) {
				Vector a = new Vector();
				r.add(a);
				Object e = it.next();
				//core: each elmt e is surrounded by the typical elmt of each TDS
				for (int j = 0; j < i; j++) {
					Vector v = tds[j];
					// The "typical" element is the middle one, at index size/2: a size-4 set gives
					// index 2. An empty TDS here throws ArrayIndexOutOfBoundsException.
					int mid = v.size()/2;
					a.add(v.get(mid));
				}
				a.add(e);
				for (int j = i+1; j < count; j++) {
					Vector v = tds[j];
					int mid = v.size()/2;
					a.add(v.get(mid));
				}
			}
		}
		
		return r;
	}
	
	/** Insert a TDS to an array of typical values of other TDS */
	public static Vector genCompactTestCases(Vector tds, int pos, Object[] objects) {
		Vector r = new Vector();
		Iterator it = tds.iterator();
		Vector e;
		while (it.hasNext()) {
			e = new Vector();
			// A negative pos means the objects are ignored, giving one-element cases. Otherwise
			// objects[0..pos) come before the TDS element and the rest come after it.
			if (pos > -1) {
				for (int i = 0; i < pos; i++) {
					e.add(objects[i]);
				}
			}
			e.add(it.next());
			if (pos > -1) {
				for (int i = pos; i < objects.length; i++) {
					e.add(objects[i]);
				}
			}
			r.add(e);
		}
		
		return r;
	}
	
	/**
	 * Generate test cases for a normal constructor from the TDSes of the constructor's params.
	 * 
	 * Currently treat these cases as normal, not taking into account any constraint of valid constructor invocations.
	 * 
	 * TODO: should handle exception earlier (when genertaing TC) or later (when do testing (by sending the expecetd values to the expecetd-values holder)
	 * 
	 * Each element in the output maps (map of TCs and the corresponding expected outputs) param
	 * in the input list tdsAndOutputs (list is to treat expected outputs uniformly; they are kept in a PairList
	 * corresponding to the params).
	 * 
	 * Each of this element (of type PairList) has tds of a param as its X elmts list, the corresponding outputs of the TDs, when call the
	 * method on the element of one of the other TDS, as its Y elmts list. Note the order of the elmt is that of the tds list in the (ordered)
	 * list of tdses (tdsAndOutputs).
	 * 
	 * The output map is constructed iteratively backward over tdsAndOutputs.
	 * 
	 * @param tdsAndOutputs
	 * @return Map<List, Object>, or null if tdsAndOutputs is null or empty, or lacks the TDS of a param
	 */
	public static Map<List, Object> genConstructorTestCases(List<PairList> tdsAndOutputs) {
		// With more than one TDS, the map is built by prepending each TDS from last to first, so
		// the dimensions of each case keep the input order.
		if (tdsAndOutputs == null || tdsAndOutputs.isEmpty()) return null;
		for (PairList tdsAndOutput : tdsAndOutputs) if (tdsAndOutput == null) return null;
		
		int count = tdsAndOutputs.size();
		Map<List, Object> tcsAndOutputs = new LinkedHashMap<List, Object>();
		
		//degenerate case
		if (count < 2) {
			PairList tdsAndOutput = tdsAndOutputs.get(0);
			for (PairList.Entry e: (Collection<PairList.Entry>) tdsAndOutput.entries()) {
				Object td = e.getX();
				Object output = e.getY();
				List tc = new Vector();
				tc.add(td);
				tcsAndOutputs.put(tc, output);
			}
			return tcsAndOutputs;
		}
		
		//else 	;from down to up (decreasing order of indexes)
		for (int i = count -1; i >= 0; i--) {
			PairList u = tdsAndOutputs.get(i);
			// Each call prepends one dimension to every existing test case.
			tcsAndOutputs = genTestCases(u, tcsAndOutputs);
		}
		
		return tcsAndOutputs;
	}
	
	/**
	 * Naive variant of {@link #genConstructorTestCases(List)}: combines every TD with every TC built so far
	 */
	public static Map<List, Object> genNaiveConstructorTestCases(List<Map> tdsAndOutputs) {
		if (tdsAndOutputs == null || tdsAndOutputs.isEmpty()) return null;
		
		int count = tdsAndOutputs.size();
		Map<List, Object> tcsAndOutputs = new LinkedHashMap<List, Object>();
		
		//degenerate case
		if (count < 2) {
			Map tdsAndOutput = tdsAndOutputs.get(0);
			for (Object td: tdsAndOutput.keySet()) {
				Object output = tdsAndOutput.get(td);
				List tc = new Vector();
				tc.add(td);
				tcsAndOutputs.put(tc, output);
			}
			return tcsAndOutputs;
		}
		
		//else 	;from down to up (decreasing order of indexes)
		for (int i = count -1; i >= 0; i--) {
			Map u = tdsAndOutputs.get(i);
			tcsAndOutputs = genNaiveTestCases(u, tcsAndOutputs);
		}
		
		return tcsAndOutputs;
	}
	
	private static Map<List, Object> genTestCases(PairList tdsAndOutput, Map<List, Object> tcsAndOutputs) {
		Map<List, Object> newTcsAndOutputs = new LinkedHashMap<List, Object>();
		
		// The first (last-indexed) TDS starts the cases, one per element.
		if (tcsAndOutputs.isEmpty()) {
			//the "random" tc generated from the first TDS should be ok
			for (PairList.Entry e: (Collection<PairList.Entry>) tdsAndOutput.entries()) {
				Object td = e.getX();
				Object output = e.getY();
				List tc = new Vector();
				tc.add(td);
				newTcsAndOutputs.put(tc, output);
			}
			return newTcsAndOutputs;
		}
		
		//take a dimension-0 entries and build a thin list exluding thsi dimension-0 entry by all dimension-0 entries
		PairList.Entry tdE0 = tdsAndOutput.first();
		Object td0 = tdE0.getX();
		Object td0Output = tdE0.getY();
		Map.Entry<List, Object> tcE0 = tcsAndOutputs.entrySet().iterator().next();
		List tc0 = tcE0.getKey();
		Object tc0Output = tcE0.getValue();
		//combine each TD with the first TC
		for (PairList.Entry e: (Collection<PairList.Entry>) tdsAndOutput.entries()) {
			Object td = e.getX();
			Object output = e.getY();
			
			//tc0 dimension list
			List newTc = new Vector();
			newTc.add(td);
			newTc.addAll(tc0);
			Object newOutput;
			//determine the new output from the outputs (currently, all are boolean), or if one is a TC, use the other
			if (output instanceof Class) newOutput = output;
			else {
				if (tc0Output instanceof Class) newOutput = tc0Output;
				else newOutput = genNewNormalOutput(output, tc0Output);
			}
			newTcsAndOutputs.put(newTc, newOutput);
		}
		
		//this is "bounded" strategy; including the 0-element/ start-tc dims, the number of TCs generated by this method 
		//is only (count of elmts in tdsAndoutpus) + (count of element in tcsAndOutputs) - 1, despite the # of
		//elements in tdsAndoutputs can be large; so the number of TCs generated by the 
		//outermost call in genTestCases (at the time there are only 2 TDSets in the TDS list) is only relatively small.
		//--> this strategy is good (even though many other/few/none combinations are lost).
		
		//start-tc dims; Note: skip/exclude tc0 - treated above
		for (Map.Entry<List, Object> e: tcsAndOutputs.entrySet()) {
			// The pivot tc0 was already combined above, so it is skipped here to avoid a
			// duplicate.
			if (e.equals(tcE0)) continue;
			
			//else
			List oldTc = e.getKey();
			Object oldTcOutput = e.getValue();
			
			List newTc = new Vector();
			newTc.add(td0);
			newTc.addAll(oldTc);
			Object newOutput;
			//determine the new output from the outputs (currently, all are boolean), or if one is a TC, use the other
			if (td0Output instanceof Class) newOutput = td0Output;
			else {
				if (oldTcOutput instanceof Class) newOutput = oldTcOutput;
				else newOutput = genNewNormalOutput(oldTcOutput, td0Output);
			}
			newTcsAndOutputs.put(newTc, newOutput);
		}
		
		return newTcsAndOutputs;
	}
	
	private static Object genNewNormalOutput(Object out1, Object out2) {
		// Outputs combine as a logical AND of booleans. A null output throws NullPointerException.
		if (out1.equals(Boolean.FALSE) || out2.equals(Boolean.FALSE)) return Boolean.FALSE;
		//else
		return Boolean.TRUE;
	}
	
	/** Current approach is similar to brutal/naive/simpleT approach (no coverage criterion to reduce # of TCs
	 * @see #genTestCases(PairList, Map)
	 */
	private static Map<List, Object> genNaiveTestCases(Map tdsAndOutput, Map<List, Object> tcsAndOutputs) {
		Map<List, Object> newTcsAndOutputs = new LinkedHashMap<List, Object>();
		
		if (tcsAndOutputs.isEmpty()) {
			for (Object td: tdsAndOutput.keySet()) {
				Object output = tdsAndOutput.get(td);
				List tc = new Vector();
				tc.add(td);
				newTcsAndOutputs.put(tc, output);
			}
			return newTcsAndOutputs;
		}
		
		//full cross product of the TDs and the existing TCs
		for (Object td: tdsAndOutput.keySet()) {
			Object output = tdsAndOutput.get(td);
			
			for (Map.Entry<List, Object> e: tcsAndOutputs.entrySet()) {
				//tc0 dimension list
				List oldTc = e.getKey();
				Object oldTcOutput = e.getValue();
				List newTc = new Vector();
				newTc.add(td);
				newTc.addAll(oldTc);
				Object newOutput;
				//determine the new output from the outputs (currently, all are boolean), or if one is a TC, use the other
				if (output instanceof Class) newOutput = output;
				else {
					if (oldTcOutput instanceof Class) newOutput = oldTcOutput;
					else newOutput = genNewNormalOutput(output, oldTcOutput);
				}
				newTcsAndOutputs.put(newTc, newOutput);
			}
		}
		
		
		return newTcsAndOutputs;
	}
	
	
	/**
	 * Generate combination of elements of the test data sets of a method.
	 * 
	 * The number of param is the number of TDS utilized to generate the result; the order of the test cases
	 * must comply this TDS ordering as well. 
	 * 
	 * @param tds The tdses of the methods's params, in rigorous order: the order of the element param must be the same with the order of the param
	 * in the method. An element in a test case is actually an element of a TDS, but for simplicity in implementation, we cannot (or are unable to)
	 * use a common super type of all the tds type; therefore we use Object type directly.
	 * 
	 * @return A set of TCs; each is a set of elements. Each elemetn has type of the method param type is defined in the TDS.
	 */
	public static Vector<Vector> genTestCases(Vector... tds) {
		int count = tds.length;
		// With one TDS, that TDS is returned as it is, without being wrapped. With zero TDSs,
		// tds[-1] throws.
		if (count < 2) return tds[count -1]; 
		Vector<Vector> u, v;
		//from down to up
		//last 2 TDS
		u = tds[count -2];
		v = tds[count -1];
		// Combining from the last two TDSs backward keeps each case's elements in parameter order.
		v = genTestCases(u, v);
		//add previous (froms top to 1st elem)
		for (int i = count -3; i >= 0; i--) {
			u = tds[i];
			v = genTestCases(u, v);
		}
			
		return v;
	}

	/**
	 * The 1st tds u always has 1 dimension; so the result element dim is added 1 more dim
	 */
	public static Vector<Vector> genTestCases(Vector u, Vector v) {
		Vector<Vector> r = new Vector<Vector>();
		
		for (Iterator it = u.iterator(); it.hasNext(); ) {
			Object o = it.next();
			for (Iterator vit = v.iterator(); vit.hasNext(); ) {
				Object p = vit.next();
				Vector e = new Vector();
				e.add(o);
				// An element of v that is itself a Vector is flattened, so each result is one flat
				// row. This also flattens a test datum that happens to be a Vector.
				if (p instanceof Vector) e.addAll((Vector) p);//v is output of all previous (more than 2) tds param is added to the dim (1-dim) 
				else e.add(p);
				r.add(e);
			}
		}
		
		return r;
	}
	
	//TDSPosGen
	/** Generate test data set from boundes provided in declarative alloy-like model; for string and numeric test data.
	 * Also expected output should be provided manually...
	 */
	public static Collection genTDS(DomainConstraint dc) throws NotPossibleException {
		String type = dc.type();
		int length = dc.length();
		boolean opt = dc.optional();
		double min = dc.min();
		double max = dc.max();
		boolean mdef = !Double.isNaN(min);
		boolean xdef = !Double.isNaN(max);
		//if either min and max is not defined, then make a value that is 10^5 times smaller or larger 
		//(10^5 less or more, if the defined bound is not positive)
		if (!mdef) {
			if (xdef) min = convertToBound(type, max > 0 ? max * Math.pow(10, -5) : max - Math.pow(10, 5));
			else min = convertToBound(type, (-1.0) * Math.pow(10, 5));
		}
		if (!xdef) {
			if (mdef) max = convertToBound(type, min > 0 ? min * Math.pow(10, 5) : min + Math.pow(10, 5));
			else max = convertToBound(type, Math.pow(10, 5));
		}
		
		/* the value "100" is arbitrarily selected, for unbounded length */
		int maxLength = length > -1 ? length : 100;
		String lc = "s";
		String uc = "S";
		Vector v = new Vector();

		if (type.equals("String")) {
			//add special null value, if possible ("" is covered elsewhere...)
			if (opt) {v.add(null); v.add("");}
			//lower 
			if (maxLength >= 1) v.add(str(lc, 1));
			//near-upper (excluding max)
			if (maxLength >= 3) v.add(str(uc, maxLength-1));
			//upper
			if (maxLength >= 2) v.add(str(uc, maxLength));
		} else if (type.equals("Integer") || type.equals("Double") || type.equals("Float")) {
			//lower
			v.add(convert(min, type));
			//near-lower (excluding min)
			v.add(convert(min+1, type));
			//near-upper (excluding max)
			Object at1 = convert(max-1, type);
			Object at2 = convert(max, type);
			
			v.add(at1);
			// Avoids a duplicate when max-1 and max convert to the same value, e.g. for a float
			// near Float.MAX_VALUE.
			if (!at1.equals(at2)) v.add(at2);
		} else if (opt) {
			//add special null value, if possible ("" is covered elsewhere...)
			v.add(null); v.add("");
		}

		// For non-String, non-numeric, non-optional types the set is empty; this assertion only
		// catches that when assertions are enabled.
		assert v != null && !v.isEmpty(): "TDS is null or empty: " + dc;
		
		return v;
	}
	
	private static Double convertToBound(String type, Double val) {
		Double Min = null, Max = null;
		
		if (type.equals("Integer")) {
			Min = (double) Integer.MIN_VALUE;
			Max = (double) Integer.MAX_VALUE;
		} else if (type.equals("Long")) {
			Min = (double) Long.MIN_VALUE;
			Max = (double) Long.MAX_VALUE;
		} else if (type.equals("Float")) {
			//Float.MIN_VALUE is the smallest positive value, not the lowest
			Min = -((double) Float.MAX_VALUE);
			Max = (double) Float.MAX_VALUE;
		} else if (type.equals("Double")) {
			Min = -Double.MAX_VALUE;
			Max = Double.MAX_VALUE;
		}
		// Types other than the four above are returned without clamping.
		if (Min == null || Max == null) return val;//cannot convert to bound
		
		//else
		if (val < Min) return Min;
		if (val > Max) return Max;
		return val;
	}

	/**
	 * TODO: consider LENGTH
	 * 
	 * @param dc
	 * @return
	 * @throws NotPossibleException
	 */
	public static Collection genNegativeTDS(DomainConstraint dc) throws NotPossibleException {
		String type = dc.type();
		int length = dc.length();
		boolean opt = dc.optional();
		double min = dc.min();
		double max = dc.max();
		boolean mdef = !Double.isNaN(min);
		boolean xdef = !Double.isNaN(max);
		//if either min and max is not defined, then make a value that is 10^5 times smaller or larger 
		if (!mdef) {
			if (xdef) min = convertToBound(type, max * Math.pow(10, -5));
			else min = convertToBound(type, (-1.0) * Math.pow(10, 5));
		}
		if (!xdef) {
			if (mdef) max = convertToBound(type, min * Math.pow(10, 5));
			else max = convertToBound(type, Math.pow(10, 5));
		}
		
		/* the value "100" is arbitrarily selected, for unbounded length */
		int maxLength = length > -1 ? length : 100;
		String lc = "s";
		String uc = "S";
		Vector v = new Vector();
		
		if (type.equals("String")) {
			//add special null value, if possible ("" is covered elsewhere...)
			if (!opt) {v.add(null); v.add("");}
			// Too-long strings are produced only for a declared length, at length+1 and length+2.
			if (length > -1) {
				//upper 
				v.add(str(uc, maxLength+1));
				//too long
				v.add(str(uc, maxLength+2));
			}
		} else if (type.equals("Integer") || type.equals("Double") || type.equals("Float")) {
			//lower
			if (mdef) v.add(convert(min-1, type));
			//upper
			if (xdef) v.add(convert(max+1, type));
		} else if (!opt) {
			//add special null value, if possible ("" is covered elsewhere...)
			v.add(null);
			v.add("");
		}

		return v;
	}
	
	private static Object convert(double d, String type) {
		// The double is boxed to a Double so it can be narrowed; intValue truncates toward zero.
		Number n = (Number) d;
		if (type.equals("Integer")) return n.intValue();
		if (type.equals("Double")) return n.doubleValue();
		if (type.equals("Float")) return n.floatValue();
		assert false: "Type is not numeric: " + type;
		return null;
	}
	
	
	private static String str(String s, int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) sb.append(s);
		return sb.toString();		
	}
	

}
