/*
 * Reads test-data annotations by reflection and turns their string data into typed pairs of input
 * and expected output. The annotations are TestSuite, TestDef, TdsPos, TdsNeg, ObjConfigs and
 * Modifies. Attribute data flows from getAttributeTDSes through getAttributeTDS to parseValByAttr.
 * Method data flows from getMethodTDSes through parseMethodInput and parseMethodOutput. Any value
 * containing "::" is an id that lookUpObjectConfig resolves into a config string such as
 * "Bus:<id=dd,area=Out>", which parseObjectVal builds into an object. There is no mutable shared
 * state, only static constants, so the public methods can be called in any order.
 */
package vn.edu.dramenix.tools.testing;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import utils.AttrRef;
import utils.DomainConstraint;
import utils.NotFoundException;
import utils.NotPossibleException;

import vn.edu.dramenix.tools.testing.model.MethodTDS;
import vn.edu.dramenix.tools.testing.model.Modifies;
import vn.edu.dramenix.tools.testing.model.TdsNeg;
import vn.edu.dramenix.tools.testing.model.TdsPos;
import vn.edu.dramenix.tools.testing.model.TestDef;
import vn.edu.dramenix.tools.testing.model.TestSuite;
import vn.edu.dramenix.tools.testing.tcgen.TCGenerator;
import vn.edu.dramenix.tools.utils.DClassUtils;
import vn.edu.dramenix.tools.utils.PairList;
import vn.edu.dramenix.tools.utils.meta.ObjConfig;
import vn.edu.dramenix.tools.utils.meta.ObjConfigs;

public class TestToolkit {
	private static final Class<TestSuite> tsuiteClass = TestSuite.class; 
	private static final Class<TestDef> tdefClass = TestDef.class; 
	/**
	 * Simple class name used as the prefix of every exception message thrown here.
	 */
	private static final String thisCls = TestToolkit.class.getSimpleName();
	/**
	 * Separates the elements of a single array parameter's data string, e.g. "a,b" gives two
	 * elements.
	 */
	private static final String DATA_POINT_SEPARATOR = ",";

	/**
	 * Builds constructor test cases by collecting, in parameter order, the attribute test data
	 * named by each parameter's AttrRef annotation, so every parameter must carry AttrRef. If the
	 * referenced attribute has no test data, tdsMap.get yields null and that null is added at the
	 * parameter's position before the list is handed to TCGenerator.
	 */
	public static Map<List, Object> getReqConsTCs(Class testDefCls, Class domainCls, Constructor cons) {
		String pPkg = domainCls.getPackage().getName(); 
		Map<String, PairList> tdsMap = getAttributeTDSes(pPkg, domainCls, testDefCls);
		Parameter[] params = cons.getParameters();
		List<PairList> tdsAndOutputs = new Vector<>();
		for(Parameter param : params) {
			String refAttrib = param.getAnnotation(AttrRef.class).value();
			PairList tdsAndOuput = tdsMap.get(refAttrib);
			tdsAndOutputs.add(tdsAndOuput);
		}

		return TCGenerator.genConstructorTestCases(tdsAndOutputs);
	}

	/**
	 * Scans the test-definition classes listed in the suite's TestSuite annotation and returns the
	 * first one whose subject has the given simple name, or null. Listed classes without TestDef
	 * are skipped. Because only simple names are compared, subjects with the same simple name in
	 * different packages resolve to the first one listed.
	 */
	public static Class getTestDefClass(Class testSuiteCls, String domainClsSimpleName) {
		TestSuite suite = (TestSuite) testSuiteCls.getAnnotation(tsuiteClass);
		Class[] testDefClasses = suite.value();
		for(Class tdefCls : testDefClasses) {
			TestDef tdef = (TestDef) tdefCls.getAnnotation(tdefClass);
			if(tdef != null &&  tdef.subject().getSimpleName().equals(domainClsSimpleName)) {
				return tdefCls;
			}
		}
		return null;
	}

	/**
	 * Returns null when the class carries no TestDef annotation.
	 */
	public static Class getTestSubject(Class testDefCls) {
		TestDef tdef = (TestDef) testDefCls.getAnnotation(tdefClass);
		if(tdef != null) {
			return tdef.subject();
		}
		return null;
	}
	
	public static Class<? extends ClassTester> getClassTesterCls(Class testDefCls) {
		TestDef tdef = (TestDef) testDefCls.getAnnotation(tdefClass);
		if(tdef != null) {
			Class testerType = tdef.testerType();
			// Object.class serves as the "no tester given" marker for testerType, so it maps to
			// null just like a missing TestDef.
			if(testerType != Object.class)
				return testerType;
			return null;
		}
		return null;
	}

	/**
	 * Keeps only fields annotated with TdsPos, and returns null rather than an empty collection
	 * when there are none, so callers must null-check.
	 */
	public static Collection<Field> getDomainTestAttributes(Class testDefClass) {
		Collection<Field> fields = DClassUtils.getFields(testDefClass, true);
		if(fields == null) {
			return null;
		}
		Collection<Field> testFields = new ArrayList<>();
		for(Field field : fields) {
			if(field.isAnnotationPresent(TdsPos.class))
				testFields.add(field);
		}
		
		if(testFields.isEmpty())
			return null;
		return testFields;
	}

	/**
	 * Requires a TestDef annotation. Returns null for an empty opts array or a single "*" entry,
	 * so the wildcard is not expanded here. Otherwise the named operations are looked up on the
	 * subject class.
	 */
	public static Collection<Executable> getDesignOperations(Class testDefClass) {
		TestDef testDef = (TestDef) testDefClass.getAnnotation(TestDef.class);
		Class sc = testDef.subject();
		String[] optNames = testDef.opts();
		if(optNames.length == 0 ||
				(optNames.length == 1 && optNames[0].equals("*")))
			return null;
		
		Collection<Executable> opts = DClassUtils.getDeclaredOperations(sc, optNames);
		return opts;
	}

	/**
	 * Collects all TdsPos fields first, then all TdsPos operations, and returns null instead of an
	 * empty collection when neither exists.
	 */
	public static Collection<Member> getTestCodeMembers(Class testDefCls) {
		Collection<Member> members = new ArrayList<>();
		
		Collection<Field> fields = DClassUtils.getFields(testDefCls, true);
		if(fields != null) {
			for(Field field : fields) {
				if(field.isAnnotationPresent(TdsPos.class))
					members.add(field);
			}
		}
		Collection<Executable> methods = getTestDefOperations(testDefCls);
		if(methods != null) {
			for(Executable m : methods) {
				if(m.isAnnotationPresent(TdsPos.class))
					members.add(m);
			}
		}
		if(members.isEmpty())
			return null;
		return members;
	}

	public static Collection<Executable> getTestDefOperations(Class testDefCls) {
		return DClassUtils.getAnnotatedOperations(testDefCls, TdsPos.class);
	}

	/**
	 * Builds a MethodTDS for a method carrying TdsPos, and returns null when the method is null or
	 * unannotated. Outputs are assigned by position: typical inputs use expected[0..t-1] and
	 * atypical inputs use expected[t..]. For example, 2 typicals and 1 atypical need 3 expected
	 * outputs, and the atypical one takes expected[2].
	 */
	public static MethodTDS getMethodTDSes(String pPkg, Class cls, Method testMethod) throws NotPossibleException {
		if(testMethod == null)
			return null;

		TdsPos tdsPos = testMethod.getAnnotation(TdsPos.class);
		TdsNeg tdsNeg = testMethod.getAnnotation(TdsNeg.class);
		ObjConfigs objConfigs = testMethod.getAnnotation(ObjConfigs.class);
		if(tdsPos == null)
			return null;
		
		MethodTDS tdses = new MethodTDS();
		String[] selfs = tdsPos.self();
		// Only the first self entry is used. It is parsed into an attribute map and instantiated
		// as the receiver object.
		if(selfs.length > 0) {
			String self = selfs[0];
			Map<String, Object> selfValMap = parseAttribValArrStr(pPkg, cls, self, objConfigs);
			Object selfObj = DClassUtils.createObject(cls, selfValMap);
			tdses.setSelf(selfObj);
		}
		
		String[] typicals = tdsPos.typical();
		String[] atypicals = tdsPos.atypical();
		String[] expected = tdsPos.expOutputs();
		
		// A method without parameters has no inputs, so the typical and atypical data are ignored
		// and each expected output is stored under a null key.
		if(testMethod.getParameterCount() == 0) {
			for(int i = 0; i < expected.length; i++) {
				String output =  expected[i];
				Object outputPoint = parseMethodOutput(pPkg, cls, testMethod, output, objConfigs);
				tdses.put(null, outputPoint);
			}
			return tdses;
		}

		for(int i = 0; i < typicals.length; i++) {
			String data = typicals[i];
			String output =  expected[i];
			
			Object dataPoint = parseMethodInput(pPkg, cls, testMethod, data, objConfigs);
			Object outputPoint = parseMethodOutput(pPkg, cls, testMethod, output, objConfigs);

			tdses.put(dataPoint, outputPoint);
		}
		// Atypical outputs follow the typical ones in the same expOutputs array, hence the offset.
		int offset =  typicals.length;
		for(int i = 0; i < atypicals.length; i++) {
			String data = atypicals[i];
			String output =  expected[offset+i];
			
			Object dataPoint = parseMethodInput(pPkg, cls, testMethod, data, objConfigs);
			Object outputPoint = parseMethodOutput(pPkg, cls, testMethod, output, objConfigs);

			tdses.put(dataPoint, outputPoint);
		}
		
		if(tdsNeg != null) {
			String[] negs = tdsNeg.value();
			expected = tdsNeg.expOutputs();
			// Negative cases take their outputs from expOutputs when it is non-empty. Otherwise
			// each case i takes the class at expOutputClasses[i] as its expected outcome.
			Class[] expectedClasses = null;
			if(expected.length == 0)
				expectedClasses = tdsNeg.expOutputClasses();

			Class outputCls = null;
			for(int i = 0; i < negs.length; i++) {
				String data = negs[i];
				// With a non-empty expOutputs, negs and expOutputs are paired by index, so they
				// need matching lengths.
				String output =  expected.length > 0? expected[i] : null;
				if(output == null) {
					outputCls = expectedClasses[i];
				}
				Object dataPoint = parseMethodInput(pPkg, cls, testMethod, data, objConfigs);
				Object outputPoint = 
						output != null?
								parseMethodOutput(pPkg, cls, testMethod, output, objConfigs) :
									outputCls;

				tdses.put(dataPoint, outputPoint);
			}
		}

		return tdses;
	}

	/**
	 * Maps each domain attribute name to its test data, keeping the order of the domain constraint
	 * map through the LinkedHashMap. An attribute is included only when the test-definition class
	 * has a TdsPos field of the same name. domainCls is passed both as the domain class and as the
	 * target class.
	 */
	public static Map<String, PairList> getAttributeTDSes(String pPkg, Class domainCls, Class testDefClass) {
		Map<String, DomainConstraint> dcMap = DClassUtils.getDomainConstraints(domainCls, true);
		Map<String, PairList> tdses = new LinkedHashMap<>();
		
		// This is null when no field carries TdsPos: then no attribute has test data.
		Collection<Field> testAttribs = getDomainTestAttributes(testDefClass);
		if (testAttribs == null)
			return tdses;
		
		for(Map.Entry<String, DomainConstraint> e : dcMap.entrySet()) {
			String attribName = e.getKey();
			DomainConstraint dc = e.getValue();
			
			for(Field testAttrib : testAttribs) {
				if(testAttrib.getName().equals(attribName)) {
					PairList tdsOutputMap = getAttributeTDS(pPkg, testAttrib, dc, domainCls, domainCls);
					tdses.put(attribName, tdsOutputMap);
					break;
				}
			}
		}
		
		return tdses;
	}

	/**
	 * 
	 * @param dc : of the attribute
	 * @param domainCls : the domain class that contains testAttrib
	 * @param targetProgCls : the class that contains the SUT
	 */
	public static PairList getAttributeTDS(String pPkg, Field testAttrib, DomainConstraint dc, Class domainCls, Class targetProgCls) throws NotPossibleException {
		if(testAttrib == null)
			return null;
		TdsPos tdsPos = testAttrib.getAnnotation(TdsPos.class);
		TdsNeg tdsNeg = testAttrib.getAnnotation(TdsNeg.class);
		ObjConfigs objConfigs = testAttrib.getAnnotation(ObjConfigs.class);
		if(tdsPos == null)
			return null;
		
		// An attribute counts as composite when its constraint type is a collection but the owning
		// domain class is not itself a collection class. Such a test field must be declared with a
		// generic type, otherwise NotPossibleException is thrown.
		boolean isCompositeAttr = DClassUtils.isCollectionType(dc.type()) && !DClassUtils.isCollectionDomainClass(domainCls);
		
		if(isCompositeAttr && !DClassUtils.isGenericType(testAttrib))
			throw new NotPossibleException(String.format("%s.getAttributeTDS: type of attribute %s is not generic: %s", thisCls, testAttrib, testAttrib.getType()));
		
		PairList tdses = new PairList();
		
		String[] typicals = tdsPos.typical();
		String[] atypicals = tdsPos.atypical();
		String[] expected = tdsPos.expOutputs();
		
		for(int i = 0; i < typicals.length; i++) {
			
			String data = typicals[i];
			String output =  expected[i];
			
			
			Object convertedData = parseValByAttr(data, pPkg, targetProgCls, testAttrib, dc, objConfigs);
			Object convertedOutput = convertExpectedOutput(output, dc);
			tdses.put(convertedData, convertedOutput);
		}
		int offset =  typicals.length;
		for(int i = 0; i < atypicals.length; i++) {
			String data = atypicals[i];
			String output =  expected[offset+i];
			
			Object convertedData = parseValByAttr(data, pPkg, targetProgCls, testAttrib, dc, objConfigs);
			Object convertedOutput = convertExpectedOutput(output, dc);
			tdses.put(convertedData, convertedOutput);
		}
		
		if(tdsNeg != null) {
			String[] negs = tdsNeg.value();
			expected = tdsNeg.expOutputs();
			Class[] expectedClasses = null;
			if(expected.length == 0)
				expectedClasses = tdsNeg.expOutputClasses();

			Class outputCls = null;
			for(int i = 0; i < negs.length; i++) {
				String data = negs[i];
				// As in the method variant, output classes replace output values only when the
				// negative expOutputs array is empty.
				String output =  expected.length > 0? expected[i] : null;
				if(output == null) {
					outputCls = expectedClasses[i];
				}
				
				Object convertedData = parseValByAttr(data, pPkg, targetProgCls, testAttrib, dc, objConfigs);
				Object convertedOutput = 
						output != null?
								convertExpectedOutput(output, dc) :
									outputCls;
				tdses.put(convertedData, convertedOutput);
			}
		}

		
		return tdses;
	}

	/**
	 * Turns one input string into the argument value(s) for the method. With one parameter, an
	 * array of a non-primitive element type is split on commas, and every other type is parsed
	 * whole. With several parameters, the string is split on ";" and each piece is converted by
	 * its parameter's simple type name.
	 */
	private static Object parseMethodInput(String pPkg, Class cls, Method testMethod, String data, 
			ObjConfigs objConfigs) throws NotPossibleException {
		Object dataPoint = null;
		Class[] paramTypes = testMethod.getParameterTypes();
		if(paramTypes.length == 1) {
			Class paramType = paramTypes[0];
			boolean arrayType = DClassUtils.isArrayType(paramType);
			// getComponentType is null for non-array types. The arrayType check comes first in the
			// condition, so that null is never dereferenced.
			Class srcElsType = paramType.getComponentType();
			if(arrayType && !srcElsType.isPrimitive()) {
				// The -1 limit keeps trailing empty elements, so "a,b," yields three elements, the
				// last one empty.
				String[] dataEls = data.split(DATA_POINT_SEPARATOR, -1); 
				// The element class is reloaded by simple name, either from java.lang or from
				// pPkg, through the class's own loader.
				String elsTypeName = getFQNClsName(pPkg, srcElsType.getSimpleName());
				Class elsType = DClassUtils.loadClass(cls.getClassLoader(), elsTypeName);
				if(elsType == null)
					throw new NotPossibleException(String.format("%s.parseMethodInput: object class not found: %s", thisCls, elsTypeName));

				Object[] dataPointArr = (Object[]) Array.newInstance(elsType, dataEls.length);
				int ind = 0;
				
				for(String els : dataEls) {
					dataPointArr[ind++] = parseValByType(els, elsType, pPkg, cls, objConfigs);
				}
				dataPoint = dataPointArr;
			}
			else
				dataPoint = parseValByType(data, paramType, pPkg, cls, objConfigs);
		}
		else {
			// expect data is in the form of an array of min-cardinality 2
			String[] dataArr = splitDataArr(data);
			if(dataArr.length <= 1) {
				throw new NotPossibleException(String.format("%s.parseMethodInput: data array is expected to have 2 or more elements: %s", thisCls, data));
			}
			
			Object[] dataPointArr = new Object[paramTypes.length];
			int idx = 0;
			for(Class paramType : paramTypes) {
					// Multi-parameter pieces go through convert, not parseValByType, so "::"
					// object ids are not resolved here.
					Object dpoint = convert(dataArr[idx], paramType);
					dataPointArr[idx++] = dpoint;
			}
			dataPoint = dataPointArr;
		}
		
		return dataPoint;
	}

	/**
	 * Basic Java types resolve to java.lang and everything else to pPkg. For example, "Integer"
	 * gives "java.lang.Integer", and "Bus" with pPkg "a.b" gives "a.b.Bus".
	 */
	private static String getFQNClsName(String pPkg, String simpleName) {
		if(DClassUtils.isBasicJavaType(simpleName))
			return "java.lang."+simpleName;
		return pPkg + "." +simpleName;
	}
	
	/**
	 * Checks the output string in order: a case-insensitive boolean literal, then the "null"
	 * literal, then object syntax "Type:<a=v,...>", and finally plain conversion. Plain conversion
	 * uses the return type, or, for void methods, the type of the parameter named by Modifies.
	 */
	private static Object parseMethodOutput(String pPkg, Class cls, Method testMethod, String output, 
			ObjConfigs objConfigs) throws NotPossibleException {
		Object outputPoint = null;
		if(output.equalsIgnoreCase("true") || output.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(output);
		}
		if(output.equalsIgnoreCase("null"))
			return null;
		
			int objPrefInd = output.indexOf(":<");
			if (objPrefInd > -1) {
				// it is an object value
				if (objPrefInd == 0) {
					throw new NotPossibleException(String.format("%s.parseMethodOutput: invalid object prefix: %s", thisCls, output));
				}

				String objTypeName = output.substring(0, objPrefInd);

				// the package name is included in the object type name
				Class outputCls = DClassUtils.loadClass(cls.getClassLoader(), objTypeName);
				if (outputCls == null)
					throw new NotPossibleException(String.format("%s.parseMethodOutput: object class not found: %s", thisCls, objTypeName));

				// e.g. Bus:<id=dd,area=Out> -> id=dd,area=Out
				String argArr = output.substring(objPrefInd + 2, output.length() - 1);
				Map<String, Object> dataArrMap = parseAttribValArrStr(pPkg, outputCls, argArr, objConfigs);

				outputPoint = DClassUtils.createObject(outputCls, dataArrMap);
			} else {
				Class outputType = testMethod.getReturnType();
				if (outputType.equals(void.class)) {
					// get the output type from Modifies
					Parameter param = getModify(testMethod);
					if (param == null)
						throw new NotPossibleException(String.format("%s.parseMethodOutput: no output type specified for method: %s", thisCls, testMethod));

					outputType = param.getType();
				}
				outputPoint = convert(output, outputType);
			}
		return outputPoint;
	}

	/**
	 * Uses only the first index in Modifies.value(), and returns null when the annotation is
	 * missing or the index lies outside the parameter list.
	 */
	public static Parameter getModify(Method method) {
		Modifies mod = method.getAnnotation(Modifies.class);
		if(mod == null)
			return null;
		
		int paramIdx = mod.value()[0];
		Parameter[] params = method.getParameters();
		if(paramIdx >= 0 && paramIdx < params.length) {
			return params[paramIdx];
		}
		return null;
	}

	/**
	 * considers the cases where the value is a primitive type, string or enum
	 * e.g. "id=Ac,area=Out"
	 */
	private static Map<String, Object> parseAttribValArrStr(String pPkg, Class cls, String attribValArrStr, ObjConfigs objConfigs) throws NotPossibleException {
		if(attribValArrStr == null || attribValArrStr.isEmpty())
			return null;
		
		Map<String, Object> attribValMap = new LinkedHashMap<>();
		
		String[] pairs = attribValArrStr.split(",");
		
		String clsName = cls.getName();
		
		for(String pair : pairs) {
			String[] av = pair.split("=");
			if(av.length != 2)
				throw new NotPossibleException(thisCls+".parseAttribValArrStr: invalid attribute-val array string: '"+attribValArrStr+"'\n"
						+ "  expect \"a=v\" but got '"+pair+"'");
			
			String attribName = av[0];
			String attribVal = av[1];
			Field field = DClassUtils.getField(cls, attribName, true);
			if(field == null)
				throw new NotPossibleException(thisCls+".parseAttribValArrStr: invalid field: "+clsName+"."+attribName);
			DomainConstraint attrib = field.getAnnotation(DClassUtils.dcClass);
			if(attrib == null)
				throw new NotPossibleException(thisCls+".parseAttribValArrStr: not a domain field: "+clsName+"."+attribName);
			
			// Values are parsed through parseValByAttr, so a value containing "::" recursively
			// resolves another configured object with the same ObjConfigs.
			Object val = parseValByAttr(attribVal, pPkg, cls, field, attrib, objConfigs);
			
			attribValMap.put(attribName, val);
		}
		if(!attribValMap.isEmpty())
			return attribValMap;
		return null;
	}

	private static Object parseValByAttr(String valStr, String pPkg, Class cls, Field field, DomainConstraint attrib, 
				ObjConfigs objConfigs) {
		Object val;
		// A "::" anywhere marks an object id that is looked up in ObjConfigs. Other strings are
		// converted using the field and its domain constraint.
		if(isObjectId(valStr)) {
			val = parseObjectVal(valStr, pPkg, cls, objConfigs);
		}
		else
			val = DClassUtils.convertToAttribValue(valStr, field, attrib);
		return val;
	}

	private static Object parseValByType(String valStr, Class type, String pPkg, Class cls, ObjConfigs objConfigs) {
		Object val;
		// Same as parseValByAttr, but non-id strings are converted to the given type rather than
		// by attribute.
		if(isObjectId(valStr)) {
			val = parseObjectVal(valStr, pPkg, cls, objConfigs); 
		}
		else
			val = DClassUtils.convertToTypeValue(valStr, type);
		return val;
	}

	/**
	 * Config forms are "Cls:<a=v,...>", "Cls:method:<v1,v2>" and "Cls<Gen>:method:<v1,v2>". For
	 * example, "Route<java.lang.Integer>:add:<1,2>" gives class pPkg.Route, generic type
	 * java.lang.Integer and method "add". A Route is created, then add is called with 1 and then
	 * with 2.
	 */
	private static Object parseObjectVal(String idStr, String pPkg, Class cls, ObjConfigs objConfigs)
													throws NotFoundException, NotPossibleException {
		String objCfg = lookUpObjectConfig(idStr, objConfigs);
		
		int objPrefixInd = objCfg.indexOf(":<");
		if (objPrefixInd < 0) {
			throw new NotPossibleException(thisCls + ".parseObjectVal: invalid object prefix " + objCfg);
		}
		// extract the class type and the data array
		String objTypePrefix = objCfg.substring(0, objPrefixInd);
		// the type prefix may have the form VC:method
		boolean prefixHasMethod = objTypePrefix.indexOf(":") > -1;
		String[] prefixEls = objTypePrefix.split(":");
		String vClsName = prefixEls[0].trim();
		String genType = null;
		int indexOfGen = vClsName.indexOf("<");
		if(indexOfGen > -1) {
			// Strips the angle brackets: "Route<java.lang.Integer>" yields genType
			// "java.lang.Integer" and leaves "Route".
			genType = vClsName.substring(indexOfGen+1, vClsName.length()-1);
			vClsName = vClsName.substring(0, indexOfGen);
		}
		String methodTypeOrName =  prefixHasMethod? prefixEls[1].trim() : null;
		if(vClsName.isEmpty()) {
			throw new NotPossibleException(thisCls + ".parseObjectVal: class name is required but not specified: " + objCfg);
		}
		
		// the class name is resolved relative to the given package
		vClsName = pPkg + "." + vClsName;
		Class vCls = DClassUtils.loadClass(cls.getClassLoader(), vClsName);
		if (vCls == null)
			throw new NotPossibleException(String.format("%s.parseObjectVal: object class not found: %s", thisCls, vClsName));
		
		// parse the data array into a map of attribute value pairs
		// e.g. Bus:<id=dd,area=Out> -> id=dd,area=Out
		String dataArrStr = objCfg.substring(objPrefixInd + 2, objCfg.length() - 1);
		
		Object val;
		if(prefixHasMethod) {
			String[] dataArr = dataArrStr.split(",", -1);
			val = DClassUtils.createObject(vCls);
			Method method = DClassUtils.getMethodByTypeOrName(vCls, methodTypeOrName);
			if(method == null)
				throw new NotPossibleException(String.format("%s.parseObjectVal: could not find method (%s) in class : %s", 
						thisCls, methodTypeOrName, vCls));
			Class dataType;
			if(genType != null) {
				dataType = DClassUtils.loadClass(cls.getClassLoader(), genType);
				if(dataType == null)
					throw new NotPossibleException(String.format("%s.parseObjectVal: could not load data type (%s) for data array: %s", 
							thisCls, genType, objCfg));
			}
			else
				dataType = method.getParameters()[0].getType();
			for(String dat : dataArr) {
				Object convertedDat = convert(dat.trim(), dataType);
				DClassUtils.invokeMethod(val, method, convertedDat);
			}
			return val;
		}
		
		// Enum configs read the constant from "name=VALUE", and an unknown constant becomes
		// NotPossibleException. Other classes are built from an attribute map.
		if(vCls.isEnum()) {
			String enumVal = parseEnumValueStr(dataArrStr);
			try {
				val = Enum.valueOf(vCls, enumVal);
			}
			catch(IllegalArgumentException ex) {
				throw new NotPossibleException(String.format("%s.parseObjectVal: invalid enum value: %s.%s", 
						thisCls, vCls, enumVal));
			}
		}
		else {
			Map<String, Object> valMap = parseAttribValArrStr(pPkg, vCls, dataArrStr, objConfigs);

			val = DClassUtils.createObject(vCls, valMap);
		}
		
		return val;
	}

	private static String parseEnumValueStr(String dataArrStr) throws NotPossibleException {
		// Exactly one "=" is required. "c=RED" yields "RED", while "RED" alone is rejected.
		String[] items = dataArrStr.split("=");
		if(items.length != 2)
			throw new NotPossibleException(String.format("%s.parseEnumValueStr: invalid enum value configuration: %s", thisCls, dataArrStr));
		
		return items[1].trim();
	}

	private static boolean isObjectId(String valStr) {
		return valStr.indexOf("::") > -1;
	}
	
	/**
	 * Returns the value of the first ObjConfig whose id equals idVal exactly. Throws
	 * NotPossibleException when no configs are given and NotFoundException when no id matches.
	 */
	private static String lookUpObjectConfig(String idVal, ObjConfigs objConfigs) throws NotFoundException, NotPossibleException {
		if(objConfigs == null)
			throw new NotPossibleException(thisCls+".lookUpObjectConfig: ObjConfigs are required but are null (id = "+idVal+")");
		
		ObjConfig[] cfgs = objConfigs.value();
		for(ObjConfig cfg : cfgs) {
			if(cfg.id().equals(idVal)) {
				return cfg.value();
			}
		}
		throw new NotFoundException(thisCls+".lookUpObjectConfig: could not find ObjConfig(id="+idVal+")");
	}

	private static Object convert(String data, Class type) throws NotPossibleException {
		// Only the simple name is passed on, e.g. java.lang.Integer becomes "Integer".
		String typeName = type.getSimpleName();  // get the simple name, in case this is an enum
		return DClassUtils.convertToBasicTypeValue(data, typeName);
	}
	
	/* Convert the expected output y of an input x of a method under test or in a boundary constraint */
	private static Object convertExpectedOutput(String output, DomainConstraint dc) throws NotPossibleException {
		if(output.equalsIgnoreCase("true") || output.equalsIgnoreCase("false")) 	// expected output must be true or false
			return Boolean.parseBoolean(output);
		
		if(output.equalsIgnoreCase("null")) 	// expected output must be null
			return null;

		throw new NotPossibleException(String.format("%s.convertExpectedOutput: Failed to convert output: %s", thisCls, output));
	}

	/**
	 * @param dataArrStr : an array of strings separated by semicolons 
	 */
	private static String[] splitDataArr(String dataArrStr) throws NotPossibleException {
		return dataArrStr.split(";");
	}
	
	/**
	 * True only when the class has neither TdsPos fields nor TdsPos operations. The operation
	 * check is skipped once a field is found.
	 */
	public static boolean hasNoTestMembers(Class cls) {
		boolean hm = DClassUtils.hasAnnotatedFields(cls, TdsPos.class);
		if(hm)
			return false;
		return !DClassUtils.hasAnnotatedOpts(cls, TdsPos.class);
	}
}
