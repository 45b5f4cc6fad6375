/*
 * Marks an attempted object-oriented class (pc) against the expected solution class (sc).
 * markDesign picks one of two paths. Essential marking scores the class header, the representation
 * fields and the public operation headers. Restrictive marking checks only the operations named by
 * the test definition and gives the header and representation full marks. markCode runs the
 * supplied tester and hands the per-operation results to the mark function. Every step writes
 * entries into the shared MarkReport under the design section, in a subsection keyed by the class
 * name. One instance is shared, and getInstance resets its state on every call.
 */
package vn.edu.dramenix.tools.pgmarker.oop;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.comments.JavadocComment;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import utils.AttrRef;
import utils.DomainConstraint;
import utils.NotImplementedException;
import utils.OptType;

import vn.edu.dramenix.tools.codeanalysis.CodeAnalyser;
import vn.edu.dramenix.tools.pgmarker.ClassMarker;
import vn.edu.dramenix.tools.pgmarker.functions.MarkFunc;
import vn.edu.dramenix.tools.pgmarker.report.MarkReport;
import vn.edu.dramenix.tools.testing.ClassTester;
import vn.edu.dramenix.tools.testing.TestToolkit;
import vn.edu.dramenix.tools.utils.DClassUtils;
import vn.edu.dramenix.tools.utils.SymbolConstants;
import vn.edu.dramenix.tools.utils.Tuple2;
import vn.edu.dramenix.tools.utils.exceptions.InvalidClassHeaderException;

public class OOClassMarker extends ClassMarker {

  /**
   * Javadoc tags looked up in the class header comment, alongside OVERVIEW, which is defined
   * outside this class.
   */
  private static final String ATTRIBUTES = "@attributes";
  private static final String OBJECT = "@object";
  private static final String PROPERTIES = "@abstract_properties";

  /**
   * Created lazily; later getInstance calls reuse this object, so holders of an earlier reference
   * see the newest package, function and report.
   */
  private static OOClassMarker _instance = null;

  protected OOClassMarker(String psPkg, String pPkg, MarkFunc markFunc, MarkReport report) {
    super(psPkg, pPkg, markFunc, report);
  }

  public static OOClassMarker getInstance(String psPkg, String pPkg, MarkFunc markFunc, MarkReport report) {
    if (_instance == null) {
      _instance = new OOClassMarker(psPkg, pPkg, markFunc, report);
    } else {
      _instance.setState(psPkg, pPkg, markFunc, report);
    }
    return _instance;
  }

  @Override
  public double markDesign(Class pc, Class sc, CompilationUnit pcSrc, CodeAnalyser codeAnalyser, Class testDefClass) {
    // A null result selects essential marking; any other result limits marking to the named
    // operations.
    Collection<Executable> testOpts = TestToolkit.getDesignOperations(testDefClass);

    double classScore;

    if (testOpts == null) { // no test available, evaluate as an essential solution

      classScore = markDesignEssential(pcSrc, pc, sc, codeAnalyser);

    } else { // only the operations named by the test definition are evaluated

      // Only the solution's declared operations matching those names become the expected set.
      Collection<Executable> sopts = DClassUtils.getDeclaredOperations(sc, testOpts);

      classScore = markDesignRestrictive(pcSrc, pc, sc, sopts, codeAnalyser);

    }

    return classScore;
  }

  @Override
  public double markCode(Class pc, Class sc, ClassTester tester) {
    // testing class operations
    double classScore = 0.0;

    // A null result from the tester leaves the class score at 0.0.
    Map<Executable, Tuple2<OptType, Double>> optTestResults = tester.run();

    if (optTestResults != null) {

      classScore = getMarkFunc().doCodeMarkForClass(pc, optTestResults);

    }

    return classScore;
  }

  public double markDesignEssential(CompilationUnit srcProgCls, Class pc, Class sc, CodeAnalyser codeAnalyser) {
    String clsName = pc.getName();
    MarkReport report = getReport();
    MarkFunc markFunc = getMarkFunc();

    double classScore = 0.0;

    report.sectionDesign().subSection(clsName).header();
    double clsHeadScore;
    double repScore;
    double optScore;
    // If any of the three steps throws InvalidClassHeaderException, all three scores become 0 and
    // the error is recorded under the header entry.
    try {
      clsHeadScore = markClassHeader(srcProgCls, pc, sc);
      report.sectionDesign().subSection(clsName).header().total(clsHeadScore);

      report.sectionDesign().subSection(clsName).rep();
      repScore = markClassRep(pc, sc);
      report.sectionDesign().subSection(clsName).rep().total(repScore);

      report.sectionDesign().subSection(clsName).operations();
      // essential, so only method header is checked
      optScore = markOperationsEssentialOnly(srcProgCls, pc, sc, codeAnalyser);
      report.sectionDesign().subSection(clsName).operations().total(optScore);
    } catch (InvalidClassHeaderException e) {
      clsHeadScore = 0;
      repScore = 0;
      optScore = 0;

      report.sectionDesign().subSection(clsName).header().total(clsHeadScore);
      report.sectionDesign().subSection(clsName).header().add("❌ Error", e.getMessage());
    }

    // With equal weights, a header of 1.0, representation of 0.5 and operations of 0 give 0.5.
    classScore = markFunc.doDesignMarkForClass(pc, clsHeadScore, repScore, optScore);

    return classScore;
  }

  @Override
  protected double matchClassHeader(Class pc, Class sc) throws InvalidClassHeaderException {
    Class ssup = sc.getSuperclass();
    // The superclass is checked only when the expected class extends something other than Object;
    // otherwise the attempted class may extend anything.
    if (ssup != null && !ssup.equals(Object.class)) { // super-class is specified
      String ssupName = ssup.getSimpleName();

      Class psup = pc.getSuperclass();
      if (psup == null || psup.equals(Object.class)) { // no super-class
        throw new InvalidClassHeaderException(
            pc.getSimpleName() + ": super-class is expected but not specified: " + ssupName);
      } else { // super-class is specified
        String psupName = psup.getSimpleName();
        // only checking super-class simple names
        if (!psupName.equals(ssupName)) {
          throw new InvalidClassHeaderException(
              pc.getSimpleName() + ": wrong super-class: " + ssupName + " is expected but specified with " + psupName);
        }
      }
    }

    // Interfaces are scored only after the superclass check has passed.
    double score = matchClassHeaderInterfaces(pc, sc);
    return score;
  }

  /**
   * marking the class's operations with essential-only. Only checking class's operations headers, specifically:
   * <ul>
   * <li>operation names</li>
   * <li>parameter types</li>
   * </ul>
   * 
   * @param pc
   * @param sc
   * @return
   * 
   */
  protected double markOperationsEssentialOnly(CompilationUnit pCmp, Class pc, Class sc, CodeAnalyser codeAnalyser) {
    MarkReport report = getReport();
    String pcName = pc.getName();

    // checking name and parameters
    Collection<Executable> pmethods = DClassUtils.getDeclaredOperationsWithFilter(pc, Modifier.PUBLIC);

    if (pmethods == null) {
      report.sectionDesign().subSection(pcName).operations().add("❌ Error", "No methods defined");

      return 0;
    } else {
      Collection<Executable> smethods = DClassUtils.getDeclaredOperationsWithFilter(sc, Modifier.PUBLIC);

      // marking the operations but only headers are considered
      return markOperations(pCmp, pc, sc, pmethods, smethods, codeAnalyser, false);
    }
  }

  public double markDesignRestrictive(CompilationUnit pcSrc, Class pc, Class sc, Collection<Executable> sopts,
      CodeAnalyser codeAnalyser) {
    String clsName = pc.getName();
    MarkReport report = getReport();
    MarkFunc markFunc = getMarkFunc();

    double classScore = 0.0;

    // The restrictive path assesses operations only, so the header and representation get full
    // marks.
    double clsHeadScore = 1.0;
    double repScore = 1.0;

    report.sectionDesign().subSection(clsName).operations();
    // The attempted class's operations that correspond to the expected ones in sopts.
    Collection<Executable> popts = DClassUtils.getDeclaredOperations(pc, sopts);
    double optScore;
    if (popts == null) {
      report.sectionDesign().subSection(clsName).operations().add("❌ Error", "No matching operations found");
      optScore = 0;
    } else {
      optScore = markOperations(pcSrc, pc, sc, popts, sopts, codeAnalyser, false);
    }
    report.sectionDesign().subSection(clsName).operations().total(optScore);

    classScore = markFunc.doDesignMarkForClass(pc, clsHeadScore, repScore, optScore);

    return classScore;
  }

  /**
   * Marking specific elements of the Javadoc class header: @overview,
   * @attributes, @object, @abstract_properties
   * 
   * @param clsName
   * @param cmt
   * @param scoreVector
   *          to keep all scores for each of the elements specified above.
   */
  @Override
  protected void markClsHeaderComment(String clsName, JavadocComment cmt, Vector<Double> scoreVector) {
    MarkReport report = getReport();

    double oscore = 0;
    double ascore = 0;
    double jscore = 0;
    double pscore = 0;

    String content = cmt.getContent();
    int idxO = content.indexOf(OVERVIEW);
    int idxA = content.indexOf(ATTRIBUTES);
    int idxJ = content.indexOf(OBJECT);
    int idxP = content.indexOf(PROPERTIES);

    if (idxO > -1) {
      // Each section's text ends at the next tag found, tried in the fixed order ATTRIBUTES,
      // OBJECT, PROPERTIES, or at the end of the content. If the tags are out of order, for
      // example @object written before the overview tag, the end lies before the start and
      // substring throws. That case is reported and the score stays 0.
      int last = idxA > -1 ? idxA : idxJ > -1 ? idxJ : idxP > -1 ? idxP : content.length();

      try {
        String overview = content.substring(idxO + OVERVIEW.length(), last);
        overview = cleanJavaDocString(overview);
        if (!overview.isEmpty()) {
          // Only presence is scored: 1 if the cleaned text is non-empty, otherwise 0. The text is
          // not compared with the solution.
          oscore++;
        }
      } catch (IndexOutOfBoundsException e) {
        report.sectionDesign().subSection(clsName).header().add("❌ " + OVERVIEW, "invalid location in the header spec.");
      }
    }
    report.sectionDesign().subSection(clsName).header().add(OVERVIEW, oscore);
    // scoreVector always receives four entries in this order (overview, attributes, object,
    // properties), with a missing tag scoring 0.
    scoreVector.add(oscore);

    if (idxA > -1) {
      int last = idxJ > -1 ? idxJ : idxP > -1 ? idxP : content.length();
      try {
        String attributes = content.substring(idxA + ATTRIBUTES.length(), last);
        attributes = cleanJavaDocString(attributes);
        if (!attributes.isEmpty()) {
          ascore++;
        }
      } catch (IndexOutOfBoundsException e) {
        report.sectionDesign().subSection(clsName).header().add("❌ " + ATTRIBUTES,
            "invalid location in the header spec.");
      }
    }
    report.sectionDesign().subSection(clsName).header().add(ATTRIBUTES, ascore);
    scoreVector.add(ascore);

    if (idxJ > -1) {
      int last = idxP > -1 ? idxP : content.length();
      try {
        String obj = content.substring(idxJ + OBJECT.length(), last);
        obj = cleanJavaDocString(obj);
        if (!obj.isEmpty()) {
          jscore++;
        }
      } catch (IndexOutOfBoundsException e) {
        report.sectionDesign().subSection(clsName).header().add("❌ " + OBJECT, "invalid location in the header spec.");
      }
    }
    report.sectionDesign().subSection(clsName).header().add(OBJECT, jscore);
    scoreVector.add(jscore);

    if (idxP > -1) {
      try {
        // The properties section runs to the end of the content because it is the last tag in the
        // expected order.
        String props = content.substring(idxP + PROPERTIES.length());
        props = cleanJavaDocString(props);
        if (!props.isEmpty()) {
          pscore++;
        }
      } catch (IndexOutOfBoundsException e) {
        report.sectionDesign().subSection(clsName).header().add("❌ " + PROPERTIES,
            "invalid location in the header spec.");
      }
    }
    report.sectionDesign().subSection(clsName).header().add(PROPERTIES, pscore);
    scoreVector.add(pscore);
  }

  /**
   * @param pc
   * @param sc
   * @return 0 if no represenation fields are specified.
   */
  protected double markClassRep(Class pc, Class sc) {
    MarkReport report = getReport();
    String pcName = pc.getName();
    Collection<Field> prep = DClassUtils.getDomainAttributes(pc, true);

    // A null result means the attempted class has no domain attributes, so the representation
    // scores 0.
    if (prep == null) {
      report.sectionDesign().subSection(pcName).rep().add("❌ Error", "No representation");
      return 0;
    }

    Collection<Field> srep = DClassUtils.getDomainAttributes(sc, true);
    // A solution without domain attributes has no representation to match: the score is 0.
    if (srep == null) return 0;
    double score = 0.0;
    int numFields = srep.size();

    // Each expected field is matched by name only. Fields the attempted class lacks score 0, and
    // extra fields in the attempted class are ignored.
    for (Field sf : srep) {
      String sfName = sf.getName();

      double fscore = 0.0;

      for (Field pf : prep) {
        String pfName = pf.getName();

        if (pfName.equals(sfName)) {
          fscore = matchDomainAttributes(pf, sf);
          break;
        }
      }

      report.sectionDesign().subSection(pcName).rep().add("Field: " + sfName, fscore);
      score += fscore;
    }

    // Average over the expected fields: three fields scoring 1.0, 0.5 and 0 give 0.5.
    score /= numFields;

    return score;
  }

  /**
   * Returns the fraction of compared properties that agree: type and modifiers, then the domain
   * constraint's properties and any extra assessable annotations when the expected field has a
   * DomainConstraint.
   */
  private double matchDomainAttributes(Field pf, Field sf) {
    Class sfType = sf.getType();
    Class pfType = pf.getType();
    int sfMod = sf.getModifiers();
    int pfMod = pf.getModifiers();
    DomainConstraint sfDc = sf.getAnnotation(DClassUtils.dcClass);
    DomainConstraint pfDc = pf.getAnnotation(DClassUtils.dcClass);
    double score = 0.0;
    int countWeights = 0;

    if (matchType(sfType, pfType)) {
      score++;
    }
    countWeights++;

    // Modifiers must match exactly as a bit set, so for example a missing final fails the whole
    // point.
    if (sfMod == pfMod) {
      score++;
    }
    countWeights++;

    if (sfDc != null) {
      if (pfDc == null) {
        // countWeights is replaced, not increased, by the constraint size, while score keeps only
        // the type and modifier points already earned.
        countWeights = DClassUtils.getDomainConstraintSize();
      } else {
        // Six constraint properties are compared, each worth one point. If type and modifiers
        // match and only max differs, the result is 7 / 8.
        if (sfDc.type().equals(pfDc.type())) {
          score++;
        }
        countWeights++;

        if (sfDc.mutable() == pfDc.mutable()) {
          score++;
        }
        countWeights++;
        if (sfDc.optional() == pfDc.optional()) {
          score++;
        }
        countWeights++;

        if (sfDc.length() == pfDc.length()) {
          score++;
        }
        countWeights++;

        // Double.equals compares bit patterns, so NaN equals NaN and 0.0 differs from -0.0.
        if (new Double(sfDc.min()).equals(new Double(pfDc.min()))) {
          score++;
        }
        countWeights++;

        if (new Double(sfDc.max()).equals(new Double(pfDc.max()))) {
          score++;
        }
        countWeights++;
      }

      Collection<Annotation> sfanos = DClassUtils.getAssessableAnnotations(sf);
      // Only assessable annotations beyond the first are added to the denominator. Each
      // non-DomainConstraint annotation on the attempted field that equals one of the expected
      // field's annotations earns a point.
      if (sfanos.size() > 1) {
        countWeights += sfanos.size() - 1;

        for (Annotation pfano : pf.getAnnotations()) {
          if (pfano instanceof DomainConstraint) {
            continue;
          }

          for (Annotation sfano : sfanos) {
            if (sfano instanceof DomainConstraint) {
              continue;
            }

            // Annotation equality compares the annotation type and all member values.
            if (pfano.equals(sfano)) {
              score++;
              break;
            }
          }
        }

      }

    }

    // When the expected field has no DomainConstraint, the denominator is 2 (type and modifiers).
    return score / countWeights;
  }

  @Override
  protected double matchOperationParams(String pcName, Executable pm, Executable sm) throws NotImplementedException {
    String smName = DClassUtils.getOperationSimpleName(sm);
    MarkReport report = getReport();

    // Definitions:
    // P (solution - attempting program element)
    // S (sample - expected solution)

    Parameter[] pparams = pm.getParameters();
    Parameter[] sparams = sm.getParameters();
    double paramsScore = 0.0;

    int countWeights = 0;

    // With no expected parameters, the score is 1 only if the attempted operation also has none.
    if (sparams.length == 0) {
      if (pparams.length == 0) {
        paramsScore++;
      }
      countWeights++;
    } else if (sparams.length != pparams.length) { // number of parameters do not match
      countWeights++;
    } else { // same number of parameters

      // A single parameter is compared by type only; its name and attribute reference are ignored.
      if (sparams.length == 1) { // only one parameter is specified

        Parameter sparam = sparams[0];
        Parameter pparam = pparams[0];

        if (matchType(sparam.getType(), pparam.getType())) {
          paramsScore++;
        }
        countWeights++;

      } else { // multiple parameters, matched by their attribute references

        // Matching is all-or-nothing and ignores order. Every expected parameter needs an AttrRef
        // and must find an attempted parameter with the same AttrRef value and a matching type.
        boolean match = true;

        for (Parameter sparam : sparams) {

          AttrRef srefAttrib = sparam.getAnnotation(AttrRef.class);
          if (srefAttrib == null) { // no parameter reference attribute is specified
            // parameters cannot match
            match = false;
            break;
          } else { // parameter reference attribute is found

            boolean matchParam = false;

            for (Parameter pparam : pparams) {
              AttrRef prefAttrib = pparam.getAnnotation(AttrRef.class);

              if (prefAttrib == null) { // no parameter reference attribute is specified
                // parameters cannot match
                match = false;
                // This break leaves only the inner loop; matchParam is still false, so the check
                // below also ends the outer loop.
                break;
              }

              if (srefAttrib.value().equals(prefAttrib.value())) {
                // parameters only matches when parameter types match

                if (!matchType(sparam.getType(), pparam.getType())) {
                  // parameters cannot match
                  match = false;
                } else {
                  matchParam = true;
                }

                break;

              } // end if (srefAttrib.value().equals(prefAttrib.value())) {...}
            }

            if (!matchParam) {
              // parameters cannot match
              match = false;
              break;
            }

          }

        }

        if (match) {
          paramsScore++;
        }
        countWeights++;
      }

    }

    // Every branch above adds exactly one weight, so countWeights is 1 and paramsScore is either 0
    // or 1.
    paramsScore /= countWeights;

    // The result is recorded under the subsection "Method: " plus the expected operation's simple
    // name.
    if (paramsScore == 0) {
      // parameters do not match
      report.sectionDesign().subSection(pcName).operations().subSection("Method: " + smName).add("parameters",
          "❌ (wrong definition)");
    } else {
      report.sectionDesign().subSection(pcName).operations().subSection("Method: " + smName).add("parameters",
          paramsScore == 1.0 ? SymbolConstants.Tick : SymbolConstants.Tick + " (partial)");
    }

    return paramsScore;
  }

}
