/*
 * Marks a student's domain class by reflection against a solution class and a test-definition
 * class, producing one score in [0,1] for each constructor, mutator, observer, toString and extra
 * operation tested. run drives the sequence: it builds per-attribute test data, tests the
 * constructor, and only if that yields a live object goes on to mutator/observer pairs and
 * toString, then runs the extra operations. The object under test is held in the testObj field,
 * and the constructor tests set it as a side effect, so constructor testing must come before the
 * tests that use it. Each score is stored in a shared result map keyed by the executable tested,
 * and failures are written to the MarkReport under the domain class's name.
 */
package vn.edu.dramenix.tools.testing;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import utils.AttrRef;
import utils.DomainConstraint;
import utils.NotPossibleException;
import utils.OptType;

import vn.edu.dramenix.tools.pgmarker.exceptions.PgMarkerException;
import vn.edu.dramenix.tools.pgmarker.report.MarkReport;
import vn.edu.dramenix.tools.testing.model.MethodTDS;
import vn.edu.dramenix.tools.testing.tcgen.TCGenerator;
import vn.edu.dramenix.tools.utils.DClassUtils;
import vn.edu.dramenix.tools.utils.PairList;
import vn.edu.dramenix.tools.utils.ToolkitIO;
import vn.edu.dramenix.tools.utils.Tuple2;

public class DClassTester extends ClassTester {
    
    /**
     * Set once per JVM: true only when the system property "debug" is present and contains the
     * text "DClassTester", which turns on printing of generated test cases.
     */
    protected static final boolean debug;
    static {
        String debugCls = System.getProperty("debug");
        debug = (debugCls != null && debugCls.contains(DClassTester.class.getSimpleName()));
    }
    
    /**
     * Prefix for the messages of the PgMarkerExceptions thrown by createTestObject.
     */
    private static final String thisCls = DClassTester.class.getSimpleName();
    
    /**
     * Shared instance of the domain class used by the mutator, observer and toString tests; stays
     * null until a constructor test creates an object successfully, and run skips those tests
     * while it is null.
     */
    private Object   testObj;
    /**
     * Domain-class constructor picked by runConstructorTests; also read later by createTestObject.
     */
    private Constructor                               cons;
    /**
     * Constructor test cases: each key is an argument list in parameter order and each value is
     * the expected outcome, either Boolean.TRUE for successful creation or an exception class;
     * null when no cases could be generated.
     */
    private Map<List,Object>                          consTCs;
    
    public DClassTester(String psPkg, String pPkg, Class solutionClass, Class domainCls, Class testDefClass, MarkReport report){
        super(psPkg, pPkg, solutionClass, domainCls, testDefClass, report);
    }

    /**
     * Whether to look for an alternative constructor (matching the tested attributes, or the default one)
     * when the domain class does not define the constructor required by the solution class.
     * Returns true by default. Override this method to change.
     */
    protected boolean isStrictCheckRequiredConstructor(){
        return true;
    }
    
    /**
     * Scores accumulate in testResultMap, which every run* helper fills in turn. A failure to
     * build attribute test data is reported, and then only the extra-operation tests still run,
     * with testObj possibly null. Returns null when nothing was scored, not an empty map.
     */
    @Override
    public Map<Executable,Tuple2<OptType,Double>> run() throws NotPossibleException{
        MarkReport report = getReport();
        Class domainCls = getDomainCls();
        Class solutionCls = getSolutionCls();
        Class testDefClass = getTestDefClass();
                
        // LinkedHashMap keeps insertion order, so report entries appear in the order the
        // operations were tested: constructor, then mutator/observer pairs, toString, and extra
        // operations.
        Map<Executable,Tuple2<OptType,Double>> testResultMap = new LinkedHashMap();
        
        /* Test the main operations (constructor, observers & mutators) */
        Map<String, DomainConstraint> allSDcMap = DClassUtils.getDomainConstraints(solutionCls, true);
        // The map built with true feeds test-data creation and constructor lookup; this one, built
        // with false, decides which attributes get mutator/observer tests.
        Map<String, DomainConstraint> mySDcMap  = DClassUtils.getDomainConstraints(solutionCls, false);
        Map<String, PairList> tdsMap = null;
        // A NotPossibleException here leaves tdsMap null, which later skips constructor and
        // attribute tests rather than aborting the whole run.
        try {
            tdsMap = getAttributeTDSes(allSDcMap, solutionCls, domainCls);
        } catch(NotPossibleException e){
            String error = ToolkitIO.getStackTrace(e);
            report.sectionTesting()
                        .subSection(domainCls.getName())
                        .subSection("Errors")
                        .add("create test data", "❌ failed to formulate test data for some attribute(s), due to: \n" + error);
        }

        if (tdsMap != null){
            runConstructorTests(allSDcMap, tdsMap, testResultMap);
            // testObj is set inside runConstructorTests by the first successful construction; if
            // no constructor test succeeded, no object exists to call mutators, observers or
            // toString on.
            if (testObj != null) {
                runMutatorAndObserverTests(testObj, mySDcMap, tdsMap, testResultMap);
                runDefaultTests(testObj, testResultMap);
            }
        }
        
        /* Test additional operations */
        runAdditionalOptTests(domainCls, testObj, testDefClass, testResultMap, report);
        
        // Each scored operation gets a "score" line in its own "Method: ..." subsection; the map
        // is also returned so the caller can weight the scores by OptType.
        if (!testResultMap.isEmpty()){
            String cname = getDomainCls().getName();
            for (Map.Entry<Executable,Tuple2<OptType,Double>> e : testResultMap.entrySet()) {
                Executable method = e.getKey();
                Double testScore = e.getValue().getSecond();
                report.sectionTesting()
                            .subSection(cname)
                            .subSection("Method: " + DClassUtils.getOperationSimpleName(method))
                            .add("score", testScore);
            }
            return testResultMap;
        } 
        // Returned when no operation was scored.
        return null;
    }
    
    /**
     * Builds the extra operations' test data through getMethodTDSes, reports a failure to build
     * it, and otherwise matches the test-def operations to the domain class's own operations
     * before delegating to the scoring overload; nothing runs when the test-def class declares no
     * extra operations.
     */
    protected void runAdditionalOptTests(Class domainCls, Object testObj, Class testDefClass, Map<Executable,Tuple2<OptType,Double>> testResultMap, MarkReport report){
        Collection<Executable> moreTestOpts = TestToolkit.getTestDefOperations(testDefClass);
        String cname = getDomainCls().getName();
            
        if (moreTestOpts != null){
            Map<Method, MethodTDS> optTDses = null;
            try {
                optTDses = getMethodTDSes();
            } catch(NotPossibleException e){
                String error = ToolkitIO.getStackTrace(e);
                report.sectionTesting()
                            .subSection(cname)
                            .subSection("Errors")
                            .add("create test data", "❌ failed to formulate test data for some extra operations, due to: due to: \n" + error);
            }
            if (optTDses != null){
                // Resolves the test-def operations to the domain class's operations so that the
                // scoring overload calls the student's methods.
                Collection<Executable> domainOpts = DClassUtils.getOperations(domainCls, moreTestOpts);
                runAdditionalOptTests(testObj, domainOpts, optTDses, testResultMap);
            }
        }
    }
    
    /**
     * Same as the overload above but with test data already built by the caller, so no
     * data-creation error is reported here.
     */
    protected void runAdditionalOptTests(Class domainCls, Object testObj, Class testDefClass, Map<Method,MethodTDS> optTDses, Map<Executable,Tuple2<OptType,Double>> testResultMap, MarkReport report){
        Collection<Executable> moreTestOpts = TestToolkit.getTestDefOperations(testDefClass);
        if (moreTestOpts != null){
            Collection<Executable> domainOpts = DClassUtils.getOperations(domainCls, moreTestOpts);
            runAdditionalOptTests(testObj, domainOpts, optTDses, testResultMap);
        }
    }
    
    /**
     * Each operation's score is the mean of its test-case scores. Every operation is cast to
     * Method, so constructors must not appear in opts. optTDses must hold an entry for each
     * operation.
     */
    protected void runAdditionalOptTests(Object testObj, Collection<Executable> opts, Map<Method,MethodTDS> optTDses, Map<Executable,Tuple2<OptType,Double>> testResultMap){
        Class domainCls = getDomainCls();
        for (Executable opt : opts) {
            Method m = (Method) opt;
            MethodTDS tds = optTDses.get(m);
            // A test-data set may name its own receiver; static operations, for example, can be
            // run without the shared object.
            Object runObj = tds.getSelf();
            if (runObj == null) runObj = testObj;       // use the test object by default as the runningObj
            double optScore = 0.0;
            double optWeight = 0.0;
            // A parameterised operation receives each test datum as its argument; one with no
            // parameters is called once per test case with no arguments.
            boolean hasParams = (opt.getParameterCount() > 0);

            Collection<PairList.Entry> entries = tds.entries();
            for (PairList.Entry e : entries) {
                Object td = e.getX();
                Object expected = e.getY();

                Object actual;
                if (hasParams) {
                    actual = DClassUtils.invokeMethod(runObj, m, td);
                } else {
                    actual = DClassUtils.invokeMethod(runObj, m);
                }
                // The final true is passed to scoreResult for every extra operation; each case
                // contributes between 0 and 1. Example: three cases scoring 1, 0 and 1 give 2/3.
                double tdscore = scoreResult(domainCls, m, expected, actual, true);
                optScore += tdscore;
                optWeight += 1.0;
            }
            optScore /= optWeight;
            testResultMap.put(opt, new Tuple2(OptType.Other, optScore));
        }
    }
    
    /**
     * Tests a constructor only when the solution class has one that the domain constraints
     * require; if the domain class has no usable constructor, the solution's constructor is
     * recorded with score 0 so the missing operation still appears in the results.
     */
    protected void runConstructorTests(Map<String,DomainConstraint> allDcMap, Map<String, PairList> tdsMap, Map<Executable,Tuple2<OptType,Double>> testResultMap){
        Class domainCls = getDomainCls();
        Class solutionCls = getSolutionCls();
        
        // Decides whether a constructor is required by looking at the solution class with the same
        // constraint map used for the domain class.
        Constructor scons = DClassUtils.getRequiredConstructor(solutionCls, allDcMap);
        if (scons != null) { //constructor is required by the solution

            this.cons = DClassUtils.getRequiredConstructor(domainCls, allDcMap);
            // if the required constructor is not found, look for a constructor
            // whose parameters refer to the attributes that have test data in tdsMap
            if (cons == null && isStrictCheckRequiredConstructor()){
                // With isStrictCheckRequiredConstructor returning true, the lookup falls back
                // first to a constructor whose parameters refer to the attributes that have test
                // data, and then to the no-argument constructor.
                Collection<String> refAttribs = tdsMap.keySet();
                cons = DClassUtils.getConstructor(domainCls, refAttribs); 
                if (cons == null){
                    // attempt to use the default constructor
                    cons = DClassUtils.getDefaultConstructor(domainCls);
                }
            }
            
            // Both test paths below may assign testObj, which the later attribute tests depend on.
            if (cons != null){
                this.consTCs = getConstructorTCs(cons, tdsMap);
                
                if (debug) printOperationTCs(cons, consTCs);
                
                double consScore;
                // When generated cases cannot cover this constructor's parameters, it is only
                // checked to be callable with no arguments.
                if (this.consTCs == null){
                    consScore = testDefaultConstructor(cons);
                }
                else {
                    consScore = testConstructor(cons, consTCs);
                }
                // Keyed by the domain constructor actually tested, not by the solution's.
                testResultMap.put(cons, new Tuple2(OptType.Constructor, consScore));
            } 
            else {
                double consScore = 0.0;
                testResultMap.put(scons, new Tuple2(OptType.Constructor, consScore));
                getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Errors")
                                .add("constructor", "❌ (not found (not the expected constructor OR incorrectly defined))");
            }
        }   
    }
    
    /**
     * Creates a fresh instance: with test cases, from the first case whose expected value is
     * Boolean.TRUE; without them, from the no-argument constructor. If cases exist but none expect
     * success, or there is no constructor, it ends in the final throw.
     */
    protected Object createTestObject() throws PgMarkerException{
        Class domainCls = getDomainCls();
        
        if (cons != null && consTCs != null){
            for (Map.Entry<List,Object> e: consTCs.entrySet()){
                Object expected = e.getValue();
                // Only cases expected to succeed are used; cases that expect an exception map to a
                // Class, not to TRUE.
                if (expected.equals(Boolean.TRUE)){
                    Object[] args = e.getKey().toArray();
                    try {
                        return cons.newInstance(args);
                    } catch(InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex){
                        throw new PgMarkerException(thisCls + ".createTestObject: failed to create test object using input arguments: " + domainCls + "(" + Arrays.toString(args) + ")");
                    }
                }
            }
        }
        else if (cons != null){
            try {
                return cons.newInstance();
            } catch(InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex){
                throw new PgMarkerException(thisCls + ".createTestObject: failed to create test object using default constructor of: " + domainCls);
            }
        }
        // Reached when no constructor was chosen, or when every constructor case expects an
        // exception.
        throw new PgMarkerException(thisCls + ".createTestObject: failed to create test object of: " + domainCls + " (no constructor and/or no constructor TCs specified)");
    }
    
    protected void runMutatorAndObserverTests(Object testObj, 
                                    Map<String, DomainConstraint> mySDcMap, 
                                    Map<String, PairList> tdsMap,
                                    Map<Executable,Tuple2<OptType,Double>> testResultMap) 
    {
        // Attributes come from the constraint map built with false, so only those attributes are
        // tested here even though test data may exist for more.
        Set<String> attribNames = mySDcMap.keySet();
        for (String attribName : attribNames){
            runMutatorAndObserverTestsFor(attribName, testObj, mySDcMap, tdsMap, testResultMap);
        }
    }
    
    /**
     * Chooses what to test from what the solution class defines for this attribute. When the
     * solution has both an observer and a mutator with test data, the pair is tested together on
     * testObj. Otherwise each one present is tested alone. Each result is keyed by the domain
     * method if it exists, or else by the solution's method with score 0.
     */
    protected void runMutatorAndObserverTestsFor(String attribName, 
                                                 Object testObj, 
                                                 Map<String, DomainConstraint> myDcMap, 
                                                 Map<String, PairList> tdsMap,
                                                 Map<Executable,Tuple2<OptType,Double>> testResultMap)
    {
        Class domainCls = getDomainCls();
        Class solutionCls = getSolutionCls();
        
        Method sobserver  = null;   // solution's observer
        Method observer  = null;    // domain's observer
        Method smutator   = null;
        Method mutator   = null;
        
        // The solution class sets the expectation; the domain class is searched only for the
        // operations the solution has.
        sobserver = DClassUtils.getObserverFor(solutionCls, attribName);
        smutator  = DClassUtils.getMutatorFor(solutionCls, attribName);
        // A mutator is tested with the test data of its attribute: without a test attribute of
        // this name in the test-def class, it is left untested.
        if (tdsMap.get(attribName) == null) smutator = null;
        
        // The combined test can check that the observer reflects each mutator call, so both scores
        // come from one pass over the test data.
        if (sobserver != null && smutator != null){
            mutator = DClassUtils.getMutatorFor(domainCls, attribName);
            observer = DClassUtils.getObserverFor(domainCls, attribName);
            
            double mutatorScore;
            double observerScore;
            
            if (mutator != null){
                PairList mutatorTCs = tdsMap.get(attribName);

                if (debug) printOperationTCs(mutator, mutatorTCs);

                if (observer != null){
                    double[] scores = testMutatorAndObserverMethods(testObj, mutator, mutatorTCs, observer); 
                    mutatorScore = scores[0];
                    observerScore = scores[1];
                } 
                else {
                    // found a mutator but no observer, thus will test the mutator only
                    getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Errors")
                                  .add("observer-" + attribName, "❌ (missing or incorrectly defined)");

                    mutatorScore = testMutatorMethod(testObj, mutator, mutatorTCs);
                    observerScore = 0.0;
                }
            }
            else {
                getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Errors")
                              .add("mutator-" + attribName, "❌ (missing or incorrectly defined)");
                mutatorScore = 0.0;

                if (observer != null){      // found an observer but no mutator, thus will test the observer only                    
                    observerScore = testObserverMethod(testObj, observer);
                } 
                else { // didn't find any mutator and observer
                    getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Errors")
                                 .add("mutator- & observer-" + attribName, "❌ (missing or incorrectly defined)");
                    observerScore = 0.0;
                }
            }

            // Falling back to the solution's method means a missing domain method still gets a
            // result entry, scored 0.
            testResultMap.put((mutator != null? mutator : smutator), new Tuple2(OptType.Mutator, mutatorScore));
            testResultMap.put((observer != null? observer : sobserver), new Tuple2(OptType.Observer, observerScore));
        }
        else {
            //
            //     The solution class does not define both an observer and a mutator for this attribute
            //
            if (sobserver != null){  // observer only
                // Also reached when the solution has a mutator but no test data exists for the
                // attribute, since smutator was cleared above; then only the observer is tested.
                observer = DClassUtils.getObserverFor(domainCls, attribName);
                double observerScore;
                if (observer != null){
                    observerScore = testObserverMethod(testObj, observer);
                }
                else {
                    observerScore = 0.0;
                    getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Errors")
                                 .add("observer-" + attribName, "❌ (missing or incorrectly defined)");
                }
                testResultMap.put((observer != null? observer : sobserver), new Tuple2(OptType.Observer, observerScore));
            }

            if (smutator != null) {  // mutator only
                mutator = DClassUtils.getMutatorFor(domainCls, attribName);
                double mutatorScore;
                if (mutator != null){
                    PairList mutatorTCs = tdsMap.get(attribName);

                    if (debug) printOperationTCs(mutator, mutatorTCs);

                    mutatorScore = testMutatorMethod(testObj, mutator, mutatorTCs);
                }
                else {
                    mutatorScore = 0.0;
                    getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Errors")
                                 .add("mutator-" + attribName, "❌ (missing or incorrectly defined)");
                }
                testResultMap.put((mutator != null? mutator : smutator), new Tuple2(OptType.Mutator, mutatorScore));
            }
        }
    }
    
    /**
     * Tests toString only if the solution class defines it; the domain version must also return
     * String, or it scores 0 and is reported as missing or incorrectly defined.
     */
    protected void runDefaultTests(Object testObj, Map<Executable,Tuple2<OptType,Double>> testResultMap){
        Class domainCls = getDomainCls();
        Class solutionCls = getSolutionCls();
        
        Method toString = null;
        Method stoString = DClassUtils.getMethod(solutionCls, "toString");
        
        double toStringScore = 0.0;
        if (stoString != null){
            toString = DClassUtils.getMethod(domainCls, "toString");
            // Checking the return type before the cast keeps the (String) cast below from failing
            // on a method that returns some other type.
            if (toString != null && toString.getReturnType().equals(String.class)){
                try {
                    String str = (String) toString.invoke(testObj);
                    String err = testToString(domainCls, testObj, str);
                    if (err == null) toStringScore = 1.0;
                    else {
                        toStringScore = 0.0;
                        getReport().sectionTesting().subSection(domainCls.getName()).subSection("Method: " + toString.getName())
                                .add("result", "❌ (" + err + ")");
                    }
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
                    toStringScore = 0.0;
                    getReport().sectionTesting().subSection(domainCls.getName()).subSection("Method: " + toString.getName())
                                .add("result", "❌ (unexpected exception thrown)");
                }
            }
            else {
                toStringScore = 0.0;
                getReport().sectionTesting().subSection(domainCls.getName()).subSection("Method: toString")
                               .add("error", "❌ (missing or incorrectly defined)");
            }
            // Keyed by the domain toString when found, otherwise by the solution's, with score 0.
            testResultMap.put((toString != null? toString : stoString), new Tuple2(OptType.Default, toStringScore));
        }
    }
    
    /**
     * Returns an error message, or null when the string passes. It passes when it begins with the
     * class's simple name; for a class named Person, "Person<1,Ann>" passes while "person" or null
     * fails.
     */
    protected String testToString(Class domainCls, Object testObj, String str){
        if (str == null || !str.startsWith(domainCls.getSimpleName())){
            return "wrong value: incorrect class name prefix";
        }
        return null;
    }
    
    /**
     * Scores 1.0 if a no-argument instance can be created and 0.0 otherwise; the first such
     * instance becomes testObj if none exists yet.
     */
    protected double testDefaultConstructor(Constructor cons){
        double score = 0.0;
        double countWeights = 0.0;
        try {
            Object obj = cons.newInstance();
            score += 1.0;
            // Earlier objects are kept; only a null testObj is replaced.
            if (testObj == null) testObj = obj;
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            String error = ToolkitIO.getStackTrace(ex);
            getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Method: " + DClassUtils.getOperationSimpleName(cons))
                    .add("result", "❌ unexpected or wrong exception thrown (for some tests): \n" + error);
        }
        countWeights += 1.0;
        
        return score / countWeights;
    }
    
    /**
     * Run the given consTCs on the constructor cons and return a score
     * @param consTCs
     */
    protected double testConstructor(Constructor cons, Map<List,Object> consTCs){
        double score = 0.0;
        // Each case has weight 1, so the score is the fraction passed; for example 4 cases with 3
        // passes give 0.75.
        double countWeights = consTCs.size();
        for (Map.Entry<List,Object> e : consTCs.entrySet()){
            List tc = e.getKey();
            Object expected = e.getValue();
            // Expected values are either Boolean.TRUE, meaning creation must succeed, or an
            // exception class the constructor must throw.
            boolean isExpectingException = isExceptionClass(expected);
            Object obj;
            try {
                obj = cons.newInstance(tc.toArray());
                // A constructor that returns normally counts as the outcome TRUE, so success
                // scores only when TRUE was expected.
                Object actual = Boolean.TRUE;
                if (actual.equals(expected)){
                    score += 1.0;
                }
                else {
                    String errMsg;
                    if (isExpectingException && !isSameClassName(actual, (Class)expected)){
                        errMsg = "expecting '" + expected + "' but not observed (for some tests)";
                    }
                    else errMsg = "some unexpected or wrong value";
                    getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Method: " + DClassUtils.getOperationSimpleName(cons))
                            .add("result", "❌ (" + errMsg + ")");
                }
                // Only an object created by a test case that expected success becomes the shared
                // test object.
                if (testObj == null && actual.equals(expected)) testObj = obj;
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                // For InvocationTargetException the cause is the exception the constructor threw,
                // and a matching class name scores the case.
                Object actual = ex.getCause();
                if (isExpectingException && isSameClassName(actual, (Class)expected)){
                    score += 1.0;
                    continue;
                }
                String error = ToolkitIO.getStackTrace(ex);
                getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Method: " + DClassUtils.getOperationSimpleName(cons))
                        .add("result", "❌ unexpected or wrong exception thrown (for some tests) \n" + error);
            }            
        }
        
        // Divides by the number of cases, not by the passes or failures counted in the loop.
        return score / countWeights;
    }
    
    /**
     * The observer's value or thrown exception is captured but never compared, so this always
     * returns 1.0 whether it returns or throws.
     */
    protected double testObserverMethod(Object testObj, Method observer){
        double score = 0.0;
        double countWeights = 0.0;

        Object actual;
        try {
            actual = observer.invoke(testObj);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
            actual = e.getCause();
        }
        score += 1.0;
        countWeights += 1.0;
        return score / countWeights;
    }
    
    /**
     * Calls the mutator once per test case on the shared object, so cases run in order and each
     * one sees the state the earlier ones left. The score is the fraction of cases whose outcome
     * matches the expected one.
     */
    protected double testMutatorMethod(Object testObj, Method mutator, PairList TCs){
        double score = 0.0;
        double countWeights = TCs.size();
        
        Collection<PairList.Entry> entries = TCs.entries();
        for (PairList.Entry e : entries){
            Object td = e.getX();
            Object expected = e.getY();
            boolean isExpectingException = isExceptionClass(expected);
            Object actual;
            try {
                actual = mutator.invoke(testObj, td);
                // A void mutator returns null through reflection; treating that as TRUE lets it
                // match a case that expects success.
                if (actual == null){
                    actual = Boolean.TRUE;
                }
                
                if (actual.equals(expected)){
                    score += 1.0;
                }
                else {
                    String errMsg;
                    if (isExpectingException && !isSameClassName(actual, (Class)expected)){
                        errMsg = "expecting '" + expected + "' but not observed (for some tests)";
                    } 
                    else {
                        errMsg = "some unexpected or wrong value";
                    }
                    getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Method: " + mutator.getName())
                            .add("result", "❌ (" + errMsg + ")");
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex){
                // A thrown exception scores only when an exception class was expected and its
                // class name matches.
                actual = ex.getCause();
                if (isExpectingException && isSameClassName(actual, (Class)expected)){
                    score += 1.0;
                }
                else {
                    String error = ToolkitIO.getStackTrace(ex);
                    getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Method: " + mutator.getName())
                            .add("result", "❌ unexpected or wrong exception thrown (for some tests) \n" + error);
                }
            }
        }
        // Example: 5 cases with 2 matching give 0.4.
        return score / countWeights;
    }
    
    /**
     * Run the mutator and observer methods using the specified TCs for the mutator,
     * checking the observer's value before and after each mutator call. 
     * Returns the scores of the mutator and the observer.
     * @param mutator
     * @param TCs
     * @param observer
     * @return double[] {mscore, oscore}: the first element is the score of the mutator, the second is for the observer
     */
    protected double[] testMutatorAndObserverMethods(Object testObj, Method mutator, PairList TCs, Method observer){
        // Both scores are divided by the same case count, so each ends up as the fraction of cases
        // it passed.
        double countWeights = TCs.size();
        double mscore = 0.0;
        double oscore = 0.0;
        
        Collection<PairList.Entry> entries = TCs.entries();
        for (PairList.Entry e : entries){
            Object td = e.getX();
            Object expected = e.getY();
            
            // The observer's value is read before and after every mutator call; the change between
            // the two readings is what scores the observer.
            Object actualObserveBefore = invokeObserver(testObj, observer);
            
            Object actual;
            try {
                actual = mutator.invoke(testObj, td);
                if (actual == null){
                    actual = Boolean.TRUE;
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex){
                actual = ex.getCause();
            }
            
            Object actualObserveAfter = invokeObserver(testObj, observer);
            
            // Expected exception: the mutator scores only if it threw the matching class and left
            // the observed value unchanged, and the observer scores alongside it. If the exception
            // is wrong or missing, the observer can still score when its value did not change.
            if (isExceptionClass(expected)){
                if (isSameClassName(actual, (Class)expected)){    // thrown the expected exception
                    if (equalValues(actualObserveBefore, actualObserveAfter)){
                        mscore += 1.0;
                        oscore += 1.0;
                    }
                    else {
                        getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Errors")
                                .add(mutator.getName() + " & " + observer.getName(), "❌ (result(s) of one or both are wrong (for some tests))");
                    }
                }
                else { // not thrown any exception or thrown different exception
                    String errMsg;
                    // Distinguishes a different exception from a normal return so the report says
                    // which happened.
                    if (isExceptionObject(actual)){
                        errMsg = "expecting '" + expected + "' but throwing " + actual.getClass() + " (for some tests)";
                    } 
                    else {
                        errMsg = "expecting '" + expected + "' but not observed (for some tests)";                        
                    }
                    getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Method: " + mutator.getName())
                            .add("result", "❌ (" + errMsg + ")");
                    if (equalValues(actualObserveBefore, actualObserveAfter)){
                        oscore += 1.0;
                    }
                    else {
                        getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Errors")
                                .add(mutator.getName() + " & " + observer.getName(), "❌ (result(s) of one or both are wrong (for some tests))");
                    }
                }
            }    
            else { //not expecting exception
                // Expected success: both score only when the mutator's result (TRUE for void)
                // equals the expected value and the observer then returns the test datum just set.
                // For example, setting age to 30 must make the observer report 30.
                if (equalValues(actual, expected)){
                    if (equalValues(td, actualObserveAfter)){
                        mscore += 1.0;
                        oscore += 1.0;
                    }
                    else {
                         getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Errors")
                                .add(mutator.getName() + " & " + observer.getName(), "❌ (result(s) of one or both are wrong (for some tests))");
                    }
                }
                else if (equalValues(actualObserveBefore, actualObserveAfter)){
                    // The mutator result was wrong but the observed value did not change, so only
                    // the observer gets the point.
                    oscore += 1.0;
                }
                else {              // both outputs are values and both are wrong!
                    getReport().sectionTesting().subSection(getDomainCls().getName()).subSection("Errors")
                                .add(mutator.getName() + " & " + observer.getName(), "❌ (result(s) of one or both are wrong (for some tests))");
                }
            }
        } // END TIs
        // Example: 4 cases with 3 full passes and 1 observer-only pass give mscore 0.75 and oscore
        // 1.0.
        mscore /= countWeights;
        oscore /= countWeights;
        return new double[]{mscore,oscore};
    }
    
    /**
     * Formulate and return the test data: domainAttribName -> {[input-TDs] -> output}
     * @param dcMap
     * @param solutionCls
     * @param domainCls
     * @return map of domain attribute name -> {[input-TDs] -> output}
     * @throws NotPossibleException if no test attributes are found in the test-def-class
     */
    protected Map<String, PairList> getAttributeTDSes(Map<String, DomainConstraint> dcMap, Class solutionCls, Class domainCls) throws NotPossibleException {
        // Attributes with no test field of the same name get no entry, which leaves their mutators
        // untested and can keep their constructor parameters from being covered.
        Map<String, PairList> tdses = new LinkedHashMap();
        
        Class testDefClass = getTestDefClass();
        
        Collection<Field> testAttribs = TestToolkit.getDomainTestAttributes(testDefClass);
        // Only a null result aborts; a non-null but empty collection just yields an empty map.
        if (testAttribs == null) {
            throw new NotPossibleException(thisCls + ".getAttributeTDSes: no test attributes found in test-def-class: " + testDefClass);
        }

        for (Map.Entry<String,DomainConstraint> e : dcMap.entrySet()) {
            String attribName = e.getKey();
            DomainConstraint dc = e.getValue();

            // find the test attribute with the same name
            for (Field testAttrib : testAttribs) { 
                // The first test-def field whose name equals the attribute name supplies that
                // attribute's test data; any later field with the same name is ignored.
                if (testAttrib.getName().equals(attribName)){
                    PairList tdsOutputMap = TestToolkit.getAttributeTDS(getPpkg(), testAttrib, dc, solutionCls, domainCls);
                    tdses.put(attribName, tdsOutputMap);
                    break;
                }
            }
        }
        return tdses;
    }
    
    /**
     * Links each constructor parameter, through its AttrRef annotation value, to that attribute's
     * test data, keeping parameter order. TCGenerator then combines these per-parameter data sets
     * into whole argument lists with expected outcomes.
     */
    private Map<List,Object> getConstructorTCs(Constructor cons, Map<String, PairList> tdsMap){
        Parameter[] params = cons.getParameters();
        List<PairList> tdsAndOutputs = new Vector();
        for (Parameter param : params){
            List tds = new Vector();
            // Every parameter must carry AttrRef for this to work; an attribute without test data
            // adds a null entry to the list.
            AttrRef refAnnot = param.getAnnotation(AttrRef.class);
            String refAttrib = refAnnot.value();
            PairList tdsAndOuput = tdsMap.get(refAttrib);
            tdsAndOutputs.add(tdsAndOuput);
        }
        
        // may return null, if the attribute TCs cannot be used to cover the required constructor!
        return TCGenerator.genConstructorTestCases(tdsAndOutputs);
    }
    
    /**
     * Accessors for the shared test object, for subclasses that build or replace it themselves.
     */
    protected Object getTestObj(){
        return testObj;
    }
    
    protected void setTestObj(Object obj){
        this.testObj = obj;
    }
    
    /**
     * Returns null on any reflective failure, so an observer that throws reads the same as one
     * that returns null.
     */
    protected Object invokeObserver(Object testObj, Method observer, Object... args){
        try {
            return observer.invoke(testObj, args);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
            return null;
        }
    }
    
    /**
     * Three-valued result: the Boolean returned by the domain class's repOk method, or null when
     * there is no such method, it fails, or it returns something that is not a Boolean.
     */
    protected Boolean invokeRepOk(Object obj){
        Class domainCls = getDomainCls();
        Method repOk = DClassUtils.getRepOkMethod(domainCls);
        if (repOk == null) return null;
        
        try {
            Object result = repOk.invoke(obj);
            // The instanceof check already excludes null; the cast is safe only because of it.
            if (result != null && result instanceof Boolean){
                return (Boolean) result;
            }
            else return null;
        } catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException e){
            return null;
        }
    }
}
