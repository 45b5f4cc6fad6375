/*
 * Tests a mutable collection-typed domain class by reflection: it finds the annotated contains,
 * size and iterator observers and add and remove mutators on both the solution class and the
 * domain class, then replays test-data pairs against a test object. runMutatorAndObserverTests
 * reads the solution-side methods into the sobserver and smutator fields, runs checkPreConditions
 * (which may record the iterator generator type in optTypeMap), and then calls
 * testEssentialMethods. That method runs an add pass and then a remove pass, and compares
 * ObjectState snapshots taken before and after each mutator call. Failures become lines in the
 * MarkReport under the domain class name, and each operation gets a 0 or 1 score in testResultMap.
 */
package vn.edu.dramenix.tools.testing;

import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import utils.DomainConstraint;
import utils.EmptyException;
import utils.OptType;
import utils.SortOrder;

import vn.edu.dramenix.tools.pgmarker.exceptions.PgMarkerException;
import vn.edu.dramenix.tools.pgmarker.report.MarkReport;
import vn.edu.dramenix.tools.utils.ComparatorWithSortOrder;
import vn.edu.dramenix.tools.utils.DClassUtils;
import vn.edu.dramenix.tools.utils.PairList;
import vn.edu.dramenix.tools.utils.ToolkitIO;
import vn.edu.dramenix.tools.utils.Tuple2;

/**
 * Testing for mutable collection-typed attributes.
 *
 */
public class DMutableColClassTester extends DClassTester {
    /**
     * Maps the domain class's iterator observer to the inner Iterator class found in the domain
     * class; it is filled only by checkPreConditions and read by isValActualTypeOk, so it stays
     * null when no generator check applies.
     */
    private Map<Method,Class> optTypeMap;

    /**
     * Annotated methods of the solution class, set at the start of runMutatorAndObserverTests;
     * they define which operations must exist, and isSizeObservable and isIteratorObservable read
     * the size and iterator ones.
     */
    private Method sobserverContains = null;
    private Method sobserverSize = null;
    private Method sobserverIt = null;
    private Method smutatorAdd = null;
    private Method smutatorRem = null;

    /**
     * Snapshot of what the contains, size and iterator observers report for one test element at
     * one moment; the tester takes one before and one after each mutator call and compares them.
     * The observable flags say whether the domain class has the observer, and the error flags say
     * whether calling it failed or returned a value of the wrong type.
     */
    private class ObjectState {
        private Boolean contains;
        private Integer size;
        private List elements; //for storing elements in the order of iterator() call, e.g. TreeSet.iterator has ascending order
        private Object tstElement;
        private boolean isSizeObservable = true;
        private boolean isIteratorObservable = true;

        private boolean isContainsError = false;
        private boolean isSizeError = false;
        private boolean isIteratorError = false;

        /**
         * Stays null unless a sort order was given; when set, isConsistent requires the iterated
         * elements to follow it.
         */
        private SortOrder sortOrder;

        public ObjectState(SortOrder sortOrder) {
            if (sortOrder != null)
                this.sortOrder = sortOrder;
        }

        /**
         * Invokes the observers in a fixed order: contains, then size, then the iterator. The
         * iterator branch relies on size having been read already, because an EmptyException from
         * the iterator is accepted only when size is 0. Each failure sets an error flag and adds a
         * report line instead of propagating.
         */
        public void observe(Object testObj,
                            Method observerContains, Method observerIt, Method observerSize,
                            Object testElement) {
            this.tstElement = testElement;

            try {
                // The test element is the single argument of the contains observer; a null or
                // non-Boolean result counts as an error, like a thrown exception.
                Object currContains = observerContains.invoke(testObj, testElement);
                if (currContains != null && (currContains instanceof Boolean)) {
                    this.contains = (Boolean) currContains;
                } else {
                    this.isContainsError = true;
                    getReport().sectionTesting().subSection(getDomainCls().getName())
                            .subSection("Method: " + observerContains.getName())
                            .add("result", "❌ (null or not Boolean)");
                }
            } catch (Exception e) {
                Throwable t = ToolkitIO.getCause(e);
                isContainsError = true;
                getReport().sectionTesting().subSection(getDomainCls().getName())
                        .subSection("Method: " + observerContains.getName())
                        .add("invocation", "❌ (exception thrown " + ToolkitIO.getStackTrace(t) + ")");
            }

            if (observerSize != null) {
                isSizeObservable = true;
                try {
                    // Only an Integer result is accepted as the size; anything else, including
                    // null, sets isSizeError.
                    Object currSizeObj = observerSize.invoke(testObj);
                    if (currSizeObj != null && (currSizeObj instanceof Integer)) {
                        this.size = (Integer) currSizeObj;
                    } else {
                        isSizeError = true;
                        getReport().sectionTesting().subSection(getDomainCls().getName())
                                .subSection("Method: " + observerSize.getName())
                                .add("result", "❌ (null or not Integer)");
                    }
                } catch (Exception e) {
                    Throwable t = ToolkitIO.getCause(e);
                    isSizeError = true;
                    getReport().sectionTesting().subSection(getDomainCls().getName())
                            .subSection("Method: " + observerSize.getName())
                            .add("invocation", "❌ (exception thrown: " + ToolkitIO.getStackTrace(t) + ")");
                }
            } else {
                isSizeObservable = false;
                // This calls the outer tester's isSizeObservable(), not this field, so the
                // missing-observer line is reported only when the solution class has a size
                // observer and the domain class does not.
                if (isSizeObservable()) {
                    getReport().sectionTesting().subSection(getDomainCls().getName())
                            .subSection("Method: observer-size")
                            .add("invocation", "? (missing or not detectable)");
                }
            }

            if (observerIt != null) {
                isIteratorObservable = true;
                try {
                    Object currItObj = observerIt.invoke(testObj);
                    if (currItObj != null && (currItObj instanceof Iterator)) {
                        Iterator iterator = (Iterator) currItObj;
                        // If checkPreConditions recorded a generator class for this observer, the
                        // returned iterator must be an instance of it; otherwise the check passes.
                        boolean isItOk = isValActualTypeOk(observerIt, iterator);
                        if (!isItOk) {
                            isIteratorError = true;
                            getReport().sectionTesting().subSection(getDomainCls().getName())
                                    .subSection("Method: " + observerIt.getName())
                                    .add("actual type", "❌ (does not return the generator type)");
                            // Returns before collecting any elements, so elements keeps what it
                            // held, e.g. the empty list left by clear().
                            return;
                        }
                        // Elements are appended, not replaced, so clear() must run between two
                        // observations with the same snapshot or both iterations would be joined
                        // in one list.
                        if (elements == null) {
                            elements = new ArrayList();
                        }
                        while (iterator.hasNext()) {
                            elements.add(iterator.next());
                        }
                    } else {
                        isIteratorError = true;
                        getReport().sectionTesting().subSection(getDomainCls().getName())
                                .subSection("Method: " + observerIt.getName())
                                .add("result", "❌ (null or not Iterator)");
                    }
                } catch (Exception e) {
                    Throwable t = ToolkitIO.getCause(e);
                    // An iterator that throws EmptyException on an empty collection is accepted:
                    // with size already observed as 0, elements becomes an empty list, so size and
                    // elements still agree in isConsistent.
                    if (t != null && (t instanceof EmptyException) && size != null && size == 0) {
                        //elements should not be null
                        if(elements == null) elements = new ArrayList<>();
                    } else {
                        String stackTrace = ToolkitIO.getStackTrace(t);
                        isIteratorError = true;
                        getReport().sectionTesting().subSection(getDomainCls().getName())
                                .subSection("Method: " + observerIt.getName())
                                .add("invocation", "❌ (exception thrown: " + stackTrace + ")");
                    }
                }
            } else {
                isIteratorObservable = false;
                // As with size, this is the outer method, so the missing-iterator line appears
                // only when the solution class has an iterator observer and the domain class lacks
                // one.
                if (isIteratorObservable()) {
                    getReport().sectionTesting().subSection(getDomainCls().getName())
                            .subSection("Method: observer-iterator")
                            .add("invocation", "? (missing or not detectable)");
                }
            }
        }

        /**
         * Overloads rather than overrides Object.equals; it compares contains, size, the element
         * lists in iteration order and every flag. The tester uses it to check that a mutator
         * which threw left the state unchanged.
         */
        public boolean equals(ObjectState other) {
            if (other == null)
                return false;

            if (!equalValues(this.contains, other.contains)
                    || !equalValues(this.size, other.size)
                    || !collectionEqualsWithOrder(this.elements, other.elements)
                    || this.isSizeObservable != other.isSizeObservable
                    || this.isIteratorObservable != other.isIteratorObservable
                    || this.isContainsError != other.isContainsError
                    || this.isIteratorError != other.isIteratorError
                    || this.isSizeError != other.isSizeError)
                return false;

            return true;
        }

        public String toString() {
            return "ObjectState (" + this.contains + ", " + this.size + ", " + this.elements + ")";
        }

        /**
         * A snapshot is consistent when contains worked, at least one of size and iterator is
         * available, each available one succeeded, the element count matches size, and the
         * elements follow the sort order if one is set. E.g. size 3 with elements [a, b] fails and
         * reports both observers.
         */
        public boolean isConsistent() {
            if (this.isContainsError || (!this.isSizeObservable && !this.isIteratorObservable))
                return false;
            if ((this.isSizeObservable && this.isSizeError) || (this.isIteratorObservable && this.isIteratorError))
                return false;
            if (this.size != null && this.elements != null && this.elements.size() != this.size) {
                getReport().sectionTesting().subSection(getDomainCls().getName())
                        .subSection("Errors")
                        .add("observer-size & observer-elements", "❌ (result(s) of one or both are wrong)");
                return false;
            }
            if (sortOrder != null && elements != null && !isSortedList(elements, sortOrder)) {
                getReport().sectionTesting().subSection(getDomainCls().getName())
                        .subSection("Errors")
                        .add("observer-iterator", "❌ (result not sorted " + sortOrder + ")");
                return false;
            }
            return true;
        }

        /**
         * A valid add needs contains true afterwards and, for the observers both snapshots have, a
         * change that matches whether the element was already present. E.g. before contains=false,
         * size=2, elements [a, b]: after adding c, size must be 3 and elements must hold a, b, c
         * in any order. If before contains=true, size and elements must not change.
         */
        public boolean isValidAddTransitionTo(ObjectState other) {
            if (other == null)
                return false;
            boolean valid = false;
            // contains and size are unboxed here; both callers check their snapshots first, so
            // that contains was read without error before this method is reached.
            if (other.contains) {
                boolean validSize = false;
                // If only one of the two snapshots sees size, validSize stays false and the
                // transition is invalid.
                if (this.isSizeObservable && other.isSizeObservable) {
                    if ((this.contains && this.size.equals(other.size))
                            || (!this.contains && this.size+1 == other.size)) {
                        validSize = true;
                    }
                } else if (!this.isSizeObservable && !other.isSizeObservable) {
                    validSize = true;
                }

                boolean validIt = false;
                if (this.isIteratorObservable && other.isIteratorObservable) {
                    // The three-argument call adds tstElement into this.elements in place before
                    // comparing, so the before snapshot's list grows as a side effect of this
                    // check.
                    if ((this.contains && collectionEquals(this.elements, other.elements))
                            || (!this.contains && collectionEquals(other.elements, this.elements, this.tstElement))) {
                        validIt = true;
                    }
                } else if (!this.isIteratorObservable && !other.isIteratorObservable) {
                    validIt = true;
                }

                valid = (validSize && validIt);
            }
            return valid;
        }

        /**
         * Mirror of the add rule: contains must be false afterwards. If the element was present,
         * size drops by one, e.g. 3 to 2, and the after elements plus the removed element must
         * equal the before elements. If it was absent, nothing may change.
         */
        public boolean isValidRemoveTransitionTo(ObjectState other) {
            if (other == null)
                return false;
            boolean valid = false;
            if (!other.contains) {
                boolean validSize = false;
                if (this.isSizeObservable && other.isSizeObservable) {
                    if ((this.contains && this.size == other.size+1)
                            || (!this.contains && this.size.equals(other.size))) {
                        validSize = true;
                    }
                } else if (!this.isSizeObservable && !other.isSizeObservable) {
                    validSize = true;
                }

                boolean validIt = false;
                if (this.isIteratorObservable && other.isIteratorObservable) {
                    // Here the removed element is added in place into other.elements, which is
                    // then compared with this.elements.
                    if ((this.contains && collectionEquals(this.elements, other.elements, this.tstElement))
                            || (!this.contains && collectionEquals(this.elements, other.elements))) {
                        validIt = true;
                    }
                } else if (!this.isIteratorObservable && !other.isIteratorObservable) {
                    validIt = true;
                }
                valid = (validSize && validIt);
            }
            return valid;
        }

        public boolean isValidContains(Boolean expContains) {
            // When isContainsError is false, observe has set contains to a Boolean, so the equals
            // call always has a value to work on.
            if (this.isContainsError || !this.contains.equals(expContains))
                return false;
            return true;
        }

        public boolean isValidSize(int expSize) {
            // Fails when the domain class has no size observer, so callers guard this with the
            // outer isSizeObservable().
            if (!this.isSizeObservable || this.isSizeError || !this.size.equals(expSize))
                return false;
            return true;
        }

        public boolean isValidElements(Collection expElements) {
            // Order matters here: expElements iterates in insertion order or in sort order, and
            // elements must match that order position by position.
            if (!this.isIteratorObservable || this.isIteratorError || !collectionEqualsWithOrder(this.elements, expElements))
                return false;
            return true;
        }

        /**
         * Resets a snapshot for reuse; the element list is emptied rather than dropped, so the
         * next observe appends into the same list object.
         */
        public void clear() {
            this.contains = null;
            this.size = null;
            this.tstElement = null;
            if (this.elements != null)
                this.elements.clear();
            this.isSizeObservable = true;
            this.isIteratorObservable = true;
            this.isContainsError = false;
            this.isSizeError = false;
            this.isIteratorError = false;
        }
    }

    /**
     * Used as the prefix of the exception message and of the debug output.
     */
    private static final Class thisCls = DMutableColClassTester.class;

    public DMutableColClassTester(String psPkg, String pPkg, Class solutionClass, Class domainCls, Class testDefClass, MarkReport report) {
        super(psPkg, pPkg, solutionClass, domainCls, testDefClass, report);
    }

    /**
     * True when the solution class declares a size observer; ObjectState and testEssentialMethods
     * use it to decide whether size results are expected at all.
     */
    public boolean isSizeObservable() {
        if (sobserverSize != null)
            return true;
        else return false;
    }

    public boolean isIteratorObservable() {
        if (sobserverIt != null)
            return true;
        else return false;
    }

    /**
     * Looks up the five operations on the solution class and on the domain class, checks the
     * domain ones with checkPreConditions, and then either records a 0 score for every operation
     * or runs testEssentialMethods and records its scores. The size and iterator entries are
     * written only when the solution class has those observers.
     */
    @Override
    protected void runMutatorAndObserverTests(Object testObj, Map<String, DomainConstraint> mySDcMap,
                                              Map<String, PairList> tdsMap, Map<Executable, Tuple2<OptType, Double>> testResultMap) {
        /* In theory, classes have the most essential methods (to ensure the abstraction) are mutators and observers.
         */
        Method observerContains = null;
        Method observerSize = null;
        Method observerIt = null;
        Method mutatorAdd = null;
        Method mutatorRem = null;
        Class domainCls = getDomainCls();
        Class solutionCls = getSolutionCls();

        sobserverContains = DClassUtils.getAnnotatedMethodFor(solutionCls, OptType.ObserverContains);
        sobserverSize = DClassUtils.getAnnotatedMethodFor(solutionCls, OptType.ObserverSize);
        sobserverIt = DClassUtils.getAnnotatedMethodFor(solutionCls, OptType.ObserverIterator);
        smutatorAdd = DClassUtils.getAnnotatedMethodFor(solutionCls, OptType.MutatorAdd);
        smutatorRem = DClassUtils.getAnnotatedMethodFor(solutionCls, OptType.MutatorRemove);

        // The solution class must itself have contains, add, remove and at least one of size or
        // iterator; without them there is nothing to mark against, so a PgMarkerException is
        // thrown instead of scoring.
        if (sobserverContains == null || smutatorAdd == null || smutatorRem == null
                || (sobserverSize == null && sobserverIt == null))
            throw new PgMarkerException(thisCls + ".runMutatorAndObserverTestsForCollectionTypedAttrib: domain class does not have enough essential operations: " + solutionCls);

        observerContains = DClassUtils.getAnnotatedMethodFor(domainCls, OptType.ObserverContains);
        observerSize = DClassUtils.getAnnotatedMethodFor(domainCls, OptType.ObserverSize);
        observerIt = DClassUtils.getAnnotatedMethodFor(domainCls, OptType.ObserverIterator);
        mutatorAdd = DClassUtils.getAnnotatedMethodFor(domainCls, OptType.MutatorAdd);
        mutatorRem = DClassUtils.getAnnotatedMethodFor(domainCls, OptType.MutatorRemove);
        PairList mutatorTCs = null;

        //check preconditions
        if (!checkPreConditions(mutatorAdd, DClassUtils.getOperationSimpleName(smutatorAdd),
                mutatorRem, DClassUtils.getOperationSimpleName(smutatorRem),
                observerContains, DClassUtils.getOperationSimpleName(sobserverContains),
                observerSize, sobserverSize != null ? DClassUtils.getOperationSimpleName(sobserverSize) : null,
                observerIt, sobserverIt != null ? DClassUtils.getOperationSimpleName(sobserverIt) : null)) {
            // A domain method that was not found is keyed by its solution counterpart, so every
            // expected operation still gets a 0 entry.
            testResultMap.put(mutatorAdd != null ? mutatorAdd : smutatorAdd, new Tuple2<OptType, Double>(OptType.MutatorAdd, 0.0));
            testResultMap.put(mutatorRem != null ? mutatorRem : smutatorRem, new Tuple2<OptType, Double>(OptType.MutatorRemove, 0.0));
            testResultMap.put(observerContains != null ? observerContains : sobserverContains, new Tuple2<OptType, Double>(OptType.ObserverContains, 0.0));
            if (sobserverSize != null)
                testResultMap.put(observerSize != null ? observerSize : sobserverSize, new Tuple2<OptType, Double>(OptType.ObserverSize, 0.0));
            if (sobserverIt != null)
                testResultMap.put(observerIt != null ? observerIt : sobserverIt, new Tuple2<OptType, Double>(OptType.ObserverIterator, 0.0));
        } else {
            // Only the first entry's test cases are used; an empty tdsMap makes next() throw
            // NoSuchElementException.
            mutatorTCs = tdsMap.entrySet().iterator().next().getValue();
            if (debug)
                printOperationTCs(mutatorAdd, mutatorTCs);

            /* test mutator & its observers */
            double[] scores = testEssentialMethods(testObj, mutatorAdd, mutatorRem, mutatorTCs, observerContains, observerIt, observerSize);
            // The index order follows the array built at the end of testEssentialMethods: add,
            // remove, contains, iterator, size.
            double mutatorAddScore = scores[0], mutatorRemScore = scores[1],
                    observerContainsScore = scores[2], observerItScore = scores[3], observerSizeScore = scores[4];
            
            testResultMap.put(mutatorAdd, new Tuple2<OptType, Double>(OptType.MutatorAdd, mutatorAddScore));
            testResultMap.put(mutatorRem, new Tuple2<OptType, Double>(OptType.MutatorRemove, mutatorRemScore));
            testResultMap.put(observerContains, new Tuple2<OptType, Double>(OptType.ObserverContains, observerContainsScore));
            if (sobserverIt != null)
                testResultMap.put(observerIt != null ? observerIt : sobserverIt, new Tuple2<OptType, Double>(OptType.ObserverIterator, observerItScore));
            if (sobserverSize != null)
                testResultMap.put(observerSize != null ? observerSize : sobserverSize, new Tuple2<OptType, Double>(OptType.ObserverSize, observerSizeScore));
        }
    }

    /**
     * Returns false with a report line when the domain class lacks contains, add, remove, or both
     * size and iterator. When it has an iterator observer and the solution class defines an inner
     * Iterator class, the domain class must define one too; that class is recorded in optTypeMap
     * so that observe can check the iterator's type.
     */
    private boolean checkPreConditions(Method mutatorAdd, String smutatorAddName, Method mutatorRem, String smutatorRemName,
                                       Method observerContains, String sobserverContainsName,
                                       Method observerSize, String sobserverSizeName,
                                       Method observerIt, String sobserverItName) {
        MarkReport report = getReport();
        Class solutionCls = getSolutionCls();
        Class domainCls = getDomainCls();
        String pcName = domainCls.getName();
        boolean containsExists = observerContains != null;
        boolean addExists = mutatorAdd != null;
        boolean remExists = mutatorRem != null;
        boolean sizeExists = observerSize != null;
        boolean itExists = observerIt != null;

        if (!containsExists || !addExists || !remExists || (!sizeExists && !itExists)) {
            report.sectionTesting().subSection(pcName)
                    .subSection("Errors")
                    .add("operations", "❌ (not enough essential operations)");
            return false;
        }

        if (itExists) {
            if (DClassUtils.hasInnerClassTyped(solutionCls, Iterator.class)) {
                Class genType = DClassUtils.getInnerClassTyped(domainCls, Iterator.class);
                if (genType == null) {
                    report.sectionTesting().subSection(pcName)
                            .subSection("Method: " + sobserverItName)
                            .add("iteration abstraction", "❌ (generator missing)");
                    return false;
                } else {
                    if (optTypeMap == null)
                        optTypeMap = new HashMap<>();
                    optTypeMap.put(observerIt, genType);
                }
            }
        }

        return true;
    }

    /**
     * Runs two passes over the same test cases. The add pass applies each element to testObj while
     * tracking the expected contents; the remove pass rebuilds the object with createTestObject
     * and removes each element. Each mutator earns one point per passing test case, and each
     * observer stays correct only while every add-pass check holds.
     */
    private double[] testEssentialMethods(Object testObj, Method mutatorAdd, Method mutatorRem, PairList TCs,
                                          Method observerContains,
                                          Method observerIt, Method observerSize) {
        // When the solution class is a sorted collection, expected elements go into a TreeSet with
        // the same order, so they iterate in the order the iterator observer must produce;
        // otherwise an ArrayList keeps insertion order.
        SortOrder sortOrder = DClassUtils.getIfCollectionSortOrder(getSolutionCls());
        double countWeights = TCs.size();
        double maddscore = 0, mremscore = 0,
                containsscore = 0, itscore = 0, sizescore= 0; //score for num. of correct valid results
        ObjectState actualObserveBefore = null;
        ObjectState actualObserveAfter = null;
        boolean isContainsOk = true;
        boolean isItOk = true;
        boolean isSizeOk = true;
        int expSize = 0;
        Collection expElements = (sortOrder == null) ? new ArrayList()
                : new TreeSet(new ComparatorWithSortOrder(sortOrder));
        boolean expContains;
        Object expected, td, actual;
        Collection<PairList.Entry> entries = TCs.entries();
        for (PairList.Entry entry : entries) {
            td = entry.getX();
            expected = entry.getY();
            // A TRUE expectation means the element should be added; any other expectation, such as
            // an exception class, leaves the expected contents alone, and contains is then
            // expected only if an earlier case added the element. E.g. cases (a, TRUE), (b, TRUE),
            // (x, an exception class) give expSize 1, 2, 2 and expect contains false for x.
            if (expected.equals(Boolean.TRUE)) {
                expSize += 1;
                expContains = true;
                expElements.add(td);
            } else {
                expContains = expElements.contains(td);
            }

            // Both snapshots are created on the first test case and cleared on every later one.
            if (actualObserveBefore == null) {
                actualObserveBefore = new ObjectState(sortOrder);
                actualObserveAfter = new ObjectState(sortOrder);
            } else {
                //clear these objects
                actualObserveBefore.clear();
                actualObserveAfter.clear();
            }
            /* Observe the object before adding the element */
            actualObserveBefore.observe(testObj, observerContains, observerIt, observerSize, td);
            // Computed before the add, so an observer that misbehaves before the call makes this
            // case fail even if the state after the call looks right.
            boolean isActualObserveBeforeValid = actualObserveBefore.isConsistent();

            /* for add operation */
            /* Carry out add a new element */
            try {
                // An exception raised inside the mutator arrives wrapped in
                // InvocationTargetException; getCause gives the exception the mutator threw, which
                // is compared below with the expected class.
                mutatorAdd.invoke(testObj, td);
                actual = null; //no error found
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                actual = e.getCause(); //get exception
            }
            /* Observe the testObj again */
            actualObserveAfter.observe(testObj, observerContains, observerIt, observerSize, td);
            boolean isActualObserveAfterValid = actualObserveAfter.isConsistent();
            /* Analyze the actual result */
            if (isExceptionClass(expected)) {
                // Exception types are matched by simple name only, and a correct exception earns
                // the point only if the before and after snapshots are equal.
                if (actual != null && actual.getClass().getSimpleName().equals(((Class) expected).getSimpleName())) { // Throw an exception with the correct type
                    /* Check if object state has changed by the invocation. */
                    if (actualObserveBefore.equals(actualObserveAfter)) {
                        // Correctly throw the same exception class, and states remain the same
                        ++maddscore;
                    } else {
                        if (debug){
                            System.out.printf("%s.testMutatorAndObserverMethods(%s): illegal state change: before(%s) != after(%s)"
                                    , thisCls, mutatorAdd.getName(), actualObserveBefore, actualObserveAfter);
                        }
                    }
                } else { //Throw wrong exception type!
                    if (debug) {
                        System.out.printf("%s.testMutatorAndObserverMethods(%s): wrong exception: %s "
                                , thisCls, mutatorAdd.getName(), actual != null ? actual.getClass() : null);
                    }
                    if (!actualObserveBefore.equals(actualObserveAfter)) {
                        if (debug) {
                            System.out.printf("%s.testMutatorAndObserverMethods(%s): illegal state change: before(%s) != after(%s)"
                                    , thisCls, mutatorAdd.getName(), actualObserveBefore, actualObserveAfter);
                        }
                    }
                }
            } else { //Normal case
                //Check if state transition is right
                if (!isActualObserveBeforeValid || !isActualObserveAfterValid || !actualObserveBefore.isValidAddTransitionTo(actualObserveAfter)){
                    // Reached when the add should succeed but a snapshot is inconsistent or the
                    // change fails isValidAddTransitionTo; this test case earns no point for the
                    // add mutator.
                    getReport().sectionTesting().subSection(getDomainCls().getName())
                            .subSection("Method: " + mutatorAdd.getName())
                            .add("state", "❌ (inconsistent state or invalid state transition)");
                } else {
                    ++maddscore;
                }
            }

            // Each observer is checked against the expectation after every add; once one fails,
            // its flag stays false, so it is reported only once and later scores 0.
            if (isContainsOk && !actualObserveAfter.isValidContains(expContains)) {
                isContainsOk = false;
                getReport().sectionTesting().subSection(getDomainCls().getName())
                        .subSection("Method: " + observerContains.getName())
                        .add("result", "❌ (error or wrong result for some test(s))");
            }

            // The expected size is the number of TRUE cases so far; the outer isSizeObservable()
            // skips this check when the solution class has no size observer.
            if (isSizeObservable() && isSizeOk && !actualObserveAfter.isValidSize(expSize)) {
                isSizeOk = false;
                getReport().sectionTesting().subSection(getDomainCls().getName())
                        .subSection("Method: " + (observerSize != null ? observerSize.getName() : "observer-size"))
                        .add("result", "❌ (error or wrong result for some test(s))");
            }

            if (isIteratorObservable() && isItOk && !actualObserveAfter.isValidElements(expElements)) {
                isItOk = false;
                getReport().sectionTesting().subSection(getDomainCls().getName())
                        .subSection("Method: " + (observerIt != null ? observerIt.getName() : "observer-iterator"))
                        .add("result", "❌ (error or wrong result for some test(s))");
            }
        }

        // The remove pass starts from a fresh object holding the elements of all TRUE cases, so it
        // does not depend on what the add pass left behind.
        testObj = createTestObject(TCs, mutatorAdd);

        for (PairList.Entry entry : entries) {
            td = entry.getX();
            expected = entry.getY();

            // Whenever this loop body runs, the add pass has already created both snapshots, so
            // this branch clears them.
            if (actualObserveBefore == null) {
                actualObserveBefore = new ObjectState(sortOrder);
                actualObserveAfter = new ObjectState(sortOrder);
            } else {
                //clear these objects
                actualObserveBefore.clear();
                actualObserveAfter.clear();
            }

            /* Observe the object before removing the element */
            actualObserveBefore.observe(testObj, observerContains, observerIt, observerSize, td);
            // A contains or size observer that failed before the removal leaves no state to compare.
            boolean isActualObserveBeforeValid = !actualObserveBefore.isContainsError && !actualObserveBefore.isSizeError;

            /* Carry out removal of the element */
            try {
                mutatorRem.invoke(testObj, td);
                actual = null; //no error found
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                actual = e.getCause(); //get exception
            }

            /* Observe the testObj again */
            actualObserveAfter.observe(testObj, observerContains, observerIt, observerSize, td);
            // Unlike the before snapshot, the after snapshot must pass the full isConsistent
            // check.
            boolean isActualObserveAfterValid = actualObserveAfter.isConsistent();

            /* Analyze the actual result */
            if (actual != null && (actual instanceof Throwable)) { //actual is a Throwable
                /* Check if object state has changed by the invocation. */
                if (actualObserveBefore.equals(actualObserveAfter)) {
                    // Correctly throw some exception class
                    ++mremscore;
                } else {
                    if (debug) {
                        System.out.printf("%s.testMutatorAndObserverMethods(%s): illegal state change: before(%s) != after(%s)"
                                , thisCls, mutatorRem.getName(), actualObserveBefore, actualObserveAfter);
                    }
                }
            } else { //Normal case
                //Check if state transition is right
                if (!isActualObserveBeforeValid || !isActualObserveAfterValid || !actualObserveBefore.isValidRemoveTransitionTo(actualObserveAfter)){
                    // Reached when removal returned normally but the after snapshot is
                    // inconsistent or the change fails isValidRemoveTransitionTo.
                    getReport().sectionTesting().subSection(getDomainCls().getName())
                            .subSection("Method: " + mutatorRem.getName())
                            .add("state", "❌ (inconsistent state or invalid state transition)");
                } else {
                    ++mremscore;
                }
            }
        }

        // Observer scores are 1 only if no add-pass check for that observer failed.
        containsscore = isContainsOk?1:0;
        sizescore = isSizeOk?1:0;
        itscore = isItOk?1:0;
        // A mutator scores 1 only if every test case earned a point, e.g. 4 of 5 gives 0; there is
        // no partial credit.
        maddscore = maddscore<countWeights?0:1;
        mremscore = mremscore<countWeights?0:1;
        return new double[]{maddscore, mremscore, containsscore, itscore, sizescore};
    }

    /**
     * Builds a new instance through the superclass and adds every element whose expectation is
     * TRUE; exceptions from the add call are ignored, so the object holds whichever additions
     * succeeded.
     */
    private Object createTestObject(PairList TCs, Method mutatorAdd)  throws PgMarkerException {
        Object testObj = super.createTestObject();
        Object expected, td;
        boolean expContains = false;
        Collection<PairList.Entry> entries = TCs.entries();
        for (PairList.Entry entry : entries) {
            td = entry.getX();
            expected = entry.getY();
            if (expected.equals(Boolean.TRUE)) {
                expContains = true;
            } else {
                expContains = false;
            }
            if (expContains == true) {
                /* Add the test element to the object */
                try {
                    mutatorAdd.invoke(testObj, td);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                }
            }

        }
        return testObj;
    }

    /**
     * Returns true when no generator class was recorded for m or when val is null; otherwise val
     * must be an instance of the recorded class.
     */
    public boolean isValActualTypeOk(Method m, Object val) {
        Class actualType = null;
        if (optTypeMap != null) {
            actualType = optTypeMap.get(m);
        }
        if (actualType == null || val == null) {
            return true;
        }
        return actualType.isInstance(val);
    }

    /**
     * Unordered comparison: the sizes must be equal and every element of col1 must be found in
     * col2 by contains.
     */
    public static boolean collectionEquals(Collection col1, Collection col2, Object... extraCol2Elements) {
        if (col1 == null && col2 == null) return true;
        if (col1 == null || col2 == null) return false;

        // The extra elements are added into col2 itself, so callers see col2 grown by them
        // afterwards; a call with no extras passes an empty array, and nothing is added.
        if (extraCol2Elements != null)
            Collections.addAll(col2, extraCol2Elements);

        boolean eq = col1.size() == col2.size();
        if (eq) {
            for (Object o1 : col1) {
                if (!col2.contains(o1)) {
                    eq = false;
                    break;
                }
            }
        }
        return eq;
    }

    /**
     * Compares the collections position by position in iteration order; for the element at
     * position idx in col1, the inner loop walks col2 to the same position. E.g. [a, b] against
     * [b, a] fails at position 0. A null element matches only null.
     */
    public static boolean collectionEqualsWithOrder(Collection col1, Collection col2) {
        if (col1 == null && col2 == null) return true;
        if (col1 == null || col2 == null) return false;

        boolean eq = col1.size() == col2.size();
        boolean elementFound;
        if (eq) {
            int idx = 0;
            for (Object o1 : col1) {
                elementFound = false;
                int idx2 = 0;
                for (Object o2 : col2) {
                    if (idx2 == idx) {
                        if ((o1 == null && o2 == null) || (o1 != null && o1.equals(o2))) {
                            elementFound = true;
                        }
                        break;
                    } else {
                        if (idx2 > idx)
                            break;
                    }
                    ++idx2;
                }
                if (!elementFound) {
                    eq = false;
                    break;
                }
                ++idx;
            }
        }
        return eq;
    }

    /**
     * Returns false for a null list or for a null or non-Comparable element. Each element is
     * compared with the one before it: Asc fails when the earlier one is greater, Desc when it is
     * smaller. E.g. [1, 3, 2] with Asc fails at index 2; equal neighbours pass in either order.
     */
    public boolean isSortedList(List list, SortOrder sortOrder) {
        if(list == null) return false;
        Comparable p;
        Object x;
        for(int i = 0, sz = list.size(); i < sz; i++) {
            x = list.get(i);
            if(x == null) return false;
            if(!(x instanceof Comparable)) return false;
            if(i > 0) {
                p = (Comparable)list.get(i-1);
                if((sortOrder.equals(SortOrder.Asc) && p.compareTo(x) > 0)
                        || (sortOrder.equals(SortOrder.Desc) && p.compareTo(x) < 0)) return false;
            }
        }
        return true;
    }
}
