/*
 * Marks a class against a specification class in two separate phases. Design marking scores three
 * parts in a fixed order: the class header, then structure (field and method counts), then
 * operations. Each result is written into the Design section of the shared MarkReport, and the
 * MarkFunc combines the three scores. Code marking runs a ClassTester once and passes its
 * per-operation results to the MarkFunc. One shared instance serves every caller, and each
 * getInstance call replaces its packages, mark function and report.
 */
package vn.edu.dramenix.tools.pgmarker.procedural;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.comments.JavadocComment;

import java.lang.reflect.Executable;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import utils.NotImplementedException;
import utils.NotPossibleException;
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

/**
 * A class to evaluate if student's program type matches to specified
 * problem specification. The specification includes representation (of attributes),
 * method definition(s) and test cases.  This evaluator performs mark scheme 
 * by comparing problem spec by teacher and student's answers. 
 *
 */
public class ProcClassMarker extends ClassMarker {
	/**
	 * The one shared marker; every getInstance caller gets this object, carrying the arguments of
	 * the most recent call.
	 */
	private static ProcClassMarker instance;
	
	protected ProcClassMarker(String psPkg, String pPkg, MarkFunc markFunc, MarkReport report) {
		super(psPkg, pPkg, markFunc, report);
	}
	
	/**
	 * Constructs only on the first call; later calls pass the new arguments to setState instead,
	 * so earlier holders of the instance see the new report and mark function too.
	 */
	public static ProcClassMarker getInstance(String psPkg, String pPkg, MarkFunc markFunc, MarkReport report) {
		if (instance == null) {
			instance = new ProcClassMarker(psPkg, pPkg, markFunc, report);
		} else {
			instance.setState(psPkg, pPkg, markFunc, report);
		}
		return instance;
	}

	/**
	 * The header, structure and operations subsections are touched before each is scored, so they
	 * appear in the report in that order whatever nested entries scoring adds later.
	 */
	@Override
	public double markDesign(Class pc
			, Class sc
			, CompilationUnit pcSrc
			, CodeAnalyser codeAnalyser
			, Class testDefClass
			) {
		MarkReport report = getReport();
		MarkFunc markFunc = getMarkFunc();
		
		double classScore = 0.0;
		String clsName = pc.getName();
		
		report.sectionDesign()
			.subSection(clsName)
			.header()
			;
		double clsHeadScore, repScore, optScore;
		// An InvalidClassHeaderException from the header check skips structure and operations
		// entirely; the catch sets all three scores to 0.0 and records the message.
		try {
			// mark for class header
			clsHeadScore = markClassHeader(pcSrc, pc, sc);
			report.sectionDesign()
				.subSection(clsName)
				.header()
				.total(clsHeadScore)
				;
			
			// mark for repr. and operations
			report.sectionDesign()
				.subSection(clsName)
				.structure()
				;
			repScore = markClassStructure(pc, sc);
			report.sectionDesign()
				.subSection(clsName)
				.structure()
				.total(repScore)
				;
			
			report.sectionDesign()
				.subSection(clsName)
				.operations()
				;
			optScore = markOperations(pcSrc, pc, sc, codeAnalyser, testDefClass);
			report.sectionDesign()
				.subSection(clsName)
				.operations()
				.total(optScore)
				;

		} catch (InvalidClassHeaderException e) {
			// report errors
			clsHeadScore = 0.0;
			repScore = 0.0;
			optScore = 0.0;
			
			report.sectionDesign()
				.subSection(clsName)
				.header()
				.total(clsHeadScore)
				;
			report.sectionDesign()
				.subSection(clsName)
				.header()
				.add("❌ Error", e.getMessage())
				;
		}
		
		// Reached on both paths, so after an invalid header the MarkFunc still receives 0.0, 0.0,
		// 0.0.
		classScore = markFunc.doDesignMarkForClass(pc, clsHeadScore, repScore, optScore);
		return classScore;
	}
	
	
	/**
	 * Picks which operations to compare. If TestToolkit finds no design operations in
	 * testDefClass, all declared operations of pc and sc are used; otherwise only those matching
	 * testOpts. sopts is looked up only when popts is non-null. A null popts records an error and
	 * scores 0.0; otherwise the seven-argument overload compares the two collections.
	 */
	private double markOperations(CompilationUnit pcSrc
			, Class pc
			, Class sc
			, CodeAnalyser codeAnalyser
			, Class testDefClass
			) {
		MarkReport report = getReport();
		String pcName = pc.getName();
		
		Collection<Executable> testOpts = TestToolkit.getDesignOperations(testDefClass);
		Collection<Executable> popts = null;
		Collection<Executable> sopts = null;
		if (testOpts == null) {
			// in case of no guideline tests define 
			// we will mark based on SPEC of the problem
			popts = DClassUtils.getDeclaredOperations(pc);
			if (popts != null) {
				sopts = DClassUtils.getDeclaredOperations(sc);
			}
		} else {
			// get all methods based on guideline or problem spec
			// but must be from the student's program
			popts = DClassUtils.getDeclaredOperations(pc, testOpts);
			if (popts != null) {
				sopts = DClassUtils.getDeclaredOperations(sc, testOpts);
			}
			
		}
		if (popts == null) {
			// error
			report.sectionDesign()
				.subSection(pcName)
				.operations()
				.add("❌ Error", "No suitable methods defined")
				;
			
			return 0.0;
		}

		return markOperations(pcSrc, pc, sc, popts, sopts, codeAnalyser, true);
	}
	
	
	/**
	 * Two equally weighted checks, field count and method count, so the result is 0.0, 0.5 or 1.0;
	 * for example equal field counts but 5 against 4 methods gives 1.0 / 2.0 = 0.5.
	 */
	private double markClassStructure(Class pc, Class sc) {
		MarkReport report = getReport();
		String pcName = pc.getName();
		
		double score = 0.0;
		double weight = 0.0;
		
		// count #fields
		int numPFields = DClassUtils.countDeclaredFields(pc);
		int numSFields = DClassUtils.countDeclaredFields(sc);
		if (numPFields == numSFields) {
			score += 1.0;
		} else {
			report.sectionDesign()
				.subSection(pcName)
				.structure()
				.add("Error(s) ❌", "Number of fields is not as expected")
				;
		}
		weight += 1.0;
		
		// count #operations
		int numPOpts = DClassUtils.countDeclaredMethods(pc);
		int numSOpts = DClassUtils.countDeclaredMethods(sc);
		if (numPOpts == numSOpts) {
			score += 1.0;
		} else {
			// Uses append under the same label as the field-count error, so when both counts
			// differ the two messages end up on one line joined by ", ".
			report.sectionDesign()
				.subSection(pcName)
				.structure()
				.append("Error(s) ❌", "Number of operations is not as expected")
				;
		}
		weight += 1.0;
		
		// final
		score /= weight;
		return score;
	}

	/**
	 * A null result map from the tester leaves the score at 0.0 without consulting the MarkFunc.
	 */
	@Override
	public double markCode(Class pc, Class sc, ClassTester tester) throws NotPossibleException {
		double classScore = 0.0;
		
		Map<Executable, Tuple2<OptType, Double>> optTestResults = tester.run();
		if (optTestResults != null) {
			classScore = this.getMarkFunc()
					.doCodeMarkForClass(pc, optTestResults);
		}
		
		return classScore;
	}
	
	@Override
	protected void markClsHeaderComment(String clsName, JavadocComment cmt, Vector<Double> scoreVector) {
		MarkReport report = getReport();
		
		double oscore = 0.0, ascore = 0.0, jscore = 0.0, pscore = 0.0;
		
		String content = cmt.getContent();
		// get @overview
		// Only the @overview tag is scored here; the other score variables stay 0.0 and unused.
		// Everything after the tag to the end of the comment counts as overview text.
		int idxO = content.indexOf(OVERVIEW);
		if (idxO > -1) {
			int last = content.length();
			try {
				String overview = content.substring(idxO+OVERVIEW.length(), last);
				overview = cleanJavaDocString(overview);
				if (!overview.isEmpty()) {
					oscore += 1.0;
				}
			} catch (IndexOutOfBoundsException e) {
				report.sectionDesign()
					.subSection(clsName)
					.header()
					.add("❌ " + OVERVIEW, "invalid location in the header spec.")
					;
			}
		}
		
		// processing
		report.sectionDesign()
			.subSection(clsName)
			.header()
			.add(OVERVIEW, oscore)
			;
		scoreVector.add(Double.valueOf(oscore));
	}

	/**
	 * Compares parameter lists position by position with matchType and returns a single weighted
	 * score. Both lists empty gives 1.0; sm empty but pm not gives 0.0; equal lengths with every
	 * type matching gives 1.0; different lengths, for example (int) against (int, int), give 0.0
	 * and a "wrong definition" entry under the method's subsection.
	 */
	@Override
	protected double matchOperationParams(String pcName, Executable pm, Executable sm) throws NotImplementedException {
		String smName = DClassUtils.getOperationSimpleName(sm);
		MarkReport report = getReport();
		
		Parameter[] pparams = pm.getParameters();
		Parameter[] sparams = sm.getParameters();
		
		double paramsScore=0.0;
		int countWeights = 0;
		if (sparams.length == 0) {
			if (pparams.length == 0) {
				paramsScore += 1.0;
			}
			countWeights++;
		} else if (sparams.length == pparams.length) {
			// match each parameter
			boolean match = true;
			int idx = 0;
			for (Parameter sparam : sparams) {
				// idx walks pparams in step with sparams; this branch runs only when the lengths
				// are equal, so it cannot run past the end.
				Parameter pparam = pparams[idx++];
				if (!matchType(sparam.getType(), pparam.getType())) {
					match = false;
					break;
				}
			}
			if (match) {
				paramsScore += 1.0;
			}
			countWeights++;
		} else {
			countWeights++;
		}
		paramsScore /= countWeights;
		
		// report and return
		if (paramsScore == 0.0) {
			report.sectionDesign()
				.subSection(pcName)
				.operations()
				.subSection("Method: "+ smName)
				.add("parameters", "❌ (wrong definition)")
				;
		} else {
			report.sectionDesign()
				.subSection(pcName)
				.operations()
				.subSection("Method: "+ smName)
				.add("parameters", (paramsScore == 1.0) ? SymbolConstants.Tick : SymbolConstants.Tick + " (partial)")
				;
		}
		
		return paramsScore;
	}
	
}
