package vn.edu.dramenix.tools.pgmarker.functions;

import java.lang.reflect.Executable;
import java.util.Map;

import utils.OptType;

import vn.edu.dramenix.tools.pgmarker.exceptions.PgMarkerException;
import vn.edu.dramenix.tools.utils.Tuple2;

/**
 * Process two marks: design mark and code mark to create a program mark.
 * </p>
 * 
 * This function is to combine the design mark and code mark and process them to
 * calculate a program mark.
 * </p>
 * Different {@link MarkFunc} implementing classes can make change to the
 * mechanism to derive the design and code marks and their own combination of
 * the two marks.
 * <p>
 * 
 */
public interface MarkFunc {

  /**
   * The order of marks matters: implementations read position 0 as design and 1 as code.
   */
  public double doProgMark(Double... marks) throws PgMarkerException;

  public double doDesignMark(Map<Class, Double> classScoreMap);

  public double doDesignMarkForClass(Class c, double clsHeadScore, double strucScore, double optScore);

  public double doOperationDesignMark(double behaviourScore, double paramsScore, double anoScore, double refTypeScore);

  public double doOperationMark(double designScore, double analyserScore);

  public double doCodeMark(Map<Class, Double> classScoreMap);

  public double doCodeMarkForClass(Class c, Map<Executable, Tuple2<OptType, Double>> operationTestResultMap);

  /**
   * Converting the input program mark into an expected interval.
   * </p>
   * 
   * the mark can be combination of different marks such as design, code
   * analysis, plagiarism check, etc. This conversion can happen once all the
   * marks or the combination of design and code marks are calculated. This is
   * an optional function.
   * 
   * @param progMark
   * @return
   */
  public Double convertMark(Double progMark);

}
