/*
 * Base for marking functions that turn per-operation and per-class scores into design, code and
 * program marks, with every weight supplied by a subclass. Class-level marks
 * (doDesignMarkForClass, doCodeMarkForClass, doOperationDesignMark) are weighted averages divided
 * by their summed weights. Program-wide design and code marks are plain weighted sums over class
 * scores with no normalisation. doProgMark then combines the design and code marks. convertMark
 * returns the mark unchanged; convertMarkToMax is available to subclasses that cap the result.
 */
package vn.edu.dramenix.tools.pgmarker.functions;

import java.lang.reflect.Executable;
import java.util.Map;

import utils.NotPossibleException;
import utils.OptType;

import vn.edu.dramenix.tools.pgmarker.exceptions.PgMarkerException;
import vn.edu.dramenix.tools.utils.Tuple2;

public abstract class DefaultMarkFunc implements MarkFunc {

  /////////////////////////////////////////////////////////////////////////////////////////////
  // implementing interface methods

  /**
   * Combining the specified marks into a program mark. Marks can be any number.
   * </p>
   * 
   * Multiple types of marks can be combined in different ways.
   * <p>
   *  
   */
  @Override
  public double doProgMark(Double... args) throws PgMarkerException {
    // Position matters: args[0] is the design mark and args[1] the code mark. Fewer than two
    // arguments throws ArrayIndexOutOfBoundsException, extra ones are ignored, and a null element
    // fails when unboxed.
    Double designMark = args[0];
    Double codeMark = args[1];

    // The weights are not normalised here; weights 0.4 and 0.6 with design 8 and code 6 give 3.2 +
    // 3.6 = 6.8.
    double progMark = getDesignMarkWeight() * designMark + getCodeMarkWeight() * codeMark;
    return progMark;
  }

  protected abstract double getCodeMarkWeight();

  protected abstract double getDesignMarkWeight();

  @Override
  public double doDesignMark(Map<Class, Double> classScoreMap) {
    double designMark = 0.0;

    for (Map.Entry<Class, Double> e : classScoreMap.entrySet()) {
      Class c = e.getKey();
      double score = e.getValue();

      // Each class's weight is looked up by simple name, so two classes in different packages with
      // one simple name share a weight. An empty map yields 0.0.
      designMark += score * getClassDesignMark(c.getSimpleName());
    }

    return designMark;
  }

  /**
   * Per-class weight for doDesignMark, keyed by simple class name.
   */
  protected abstract double getClassDesignMark(String className);

  @Override
  public double doDesignMarkForClass(Class c, double clsHeadScore, double strucScore, double optScore) {
    String clsName = c.getSimpleName();

    double headerWeight = getClsHeadMarkWeight(clsName);
    double strucWeight = getClsStrucMarkWeight(clsName);
    double optWeight = getClsOperationMarkWeight(clsName);
    
    double totalWeight = headerWeight + strucWeight + optWeight;
    // A zero total would divide by zero, so it is rejected. Example: weights 1, 2, 1 with scores
    // 1.0, 0.5, 1.0 give (1 + 1 + 1) / 4 = 0.75.
    if (totalWeight == 0) {
      throw new NotPossibleException(getClass().getSimpleName() + "doDesignMarkForClass(): invalid total weights: "
          + totalWeight);
    } else {
      double designMark = (headerWeight * clsHeadScore + strucWeight * strucScore + optWeight * optScore) / totalWeight;
      return designMark;
    }
  }

  protected abstract double getClsOperationMarkWeight(String clsName);

  protected abstract double getClsStrucMarkWeight(String clsName);

  protected abstract double getClsHeadMarkWeight(String clsName);

  @Override
  public double doCodeMark(Map<Class, Double> classScoreMap) {
    double codeMark = 0.0;

    for (Map.Entry<Class, Double> e : classScoreMap.entrySet()) {
      Class c = e.getKey();
      double score = e.getValue();

      codeMark += score * getClassCodeMark(c.getSimpleName());
    }

    return codeMark;
  }

  protected abstract double getClassCodeMark(String className);

  @Override
  public double doCodeMarkForClass(Class c, Map<Executable, Tuple2<OptType, Double>> operationTestResultMap) {
    double classMark = 0.0;

    double sumWeights = 0.0;
    // summing up operation marks
    for (Map.Entry<Executable, Tuple2<OptType, Double>> e : operationTestResultMap.entrySet()) {
      Executable opt = e.getKey();
      Tuple2<OptType, Double> val = e.getValue();

      OptType optType = val.getFirst();
      Double score = val.getSecond();

      // Each operation's weight may depend on both the operation and the OptType recorded with its
      // test score.
      Double optWeight = getOperationWeight(opt, optType);

      // Example: weights 1 and 3 with scores 1.0 and 0.5 give (1.0 + 1.5) / 4 = 0.625 after the
      // division below.
      double optMark = score * optWeight;

      sumWeights += optWeight;

      classMark += optMark;
    }

    // An empty map leaves sumWeights at 0 and the class mark at 0.0.
    if (sumWeights != 0) classMark /= sumWeights;
    return classMark;
  }

  public abstract double getOperationWeight(Executable opt, OptType optType);

  @Override
  public double doOperationDesignMark(double behaviourScore, double paramsScore, double anoScore, double refTypeScore) {
    double mark;

    // A score of -1 or less means the part was not assessed, so the ref-type term is dropped from
    // both the numerator and the denominator.
    if (refTypeScore > -1) {
      mark = (getOptBehaviourWeight() * behaviourScore + getOptHeaderWeight() * paramsScore
          + getOptRefTypeWeight() * refTypeScore)
          / (getOptBehaviourWeight() + getOptHeaderWeight() + getOptRefTypeWeight());
    } else {
      mark = (getOptBehaviourWeight() * behaviourScore + getOptHeaderWeight() * paramsScore)
          / (getOptBehaviourWeight() + getOptHeaderWeight());
    }

    if (anoScore > -1) {
      // An assessed annotation score counts equally with everything else combined; a mark of 0.8
      // and anoScore 0.4 give 0.6.
      mark = (mark + anoScore) / 2;
    }

    return mark;
  }

  @Override
  public double doOperationMark(double designScore, double analyserScore) {
    // A fixed 30/70 split that does not come from the subclass weights.
    double mark = 0.3 * designScore + 0.7 * analyserScore;
    return mark;
  }

  protected abstract double getOptRefTypeWeight();

  protected abstract double getOptHeaderWeight();

  protected abstract double getOptBehaviourWeight();

  @Override
  public Double convertMark(Double progMark) {
    // Identity by default; a subclass can override this, for example to cap marks with
    // convertMarkToMax.
    return progMark;
  }

  protected Double convertMarkToMax(Double progMark, Double maxMark) {
    // A null mark or maximum leaves the mark unchanged; otherwise it is capped, so 11 with a
    // maximum of 10 gives 10 and 7 stays 7.
    if (progMark == null || maxMark == null) {
      return progMark;
    } else if (progMark >= maxMark) {
      return maxMark;
    } else {
      return progMark;
    }
  }

  @Override
  public String toString() {
    // The runtime subclass's fully qualified name.
    return this.getClass().getName();
  }
}
