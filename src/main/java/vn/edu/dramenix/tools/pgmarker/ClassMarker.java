/*
 * Abstract marker that scores class pc against class sc, where sc supplies the expected
 * annotations, interfaces and operations. markClassHeader averages the annotation, interface and
 * header comment sub-scores. markOperations matches each operation of sc to the first
 * signature-compatible operation of pc and its parsed source. It scores the behaviour description,
 * parameters, annotations and iterator return, then combines them through the MarkFunc and
 * optionally a CodeAnalyser. Sub-scores lie in 0..1, and -1 means "does not apply". Findings go
 * into the report's design section under the class name. Subclasses supply parameter and header
 * comment marking, plus a static getInstance used by the reflective factory.
 */
package vn.edu.dramenix.tools.pgmarker;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.expr.AnnotationExpr;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;

import utils.AttrRef;
import utils.DOpt;
import utils.NotImplementedException;
import utils.NotPossibleException;

import vn.edu.dramenix.tools.codeanalysis.CodeAnalyser;
import vn.edu.dramenix.tools.pgmarker.functions.MarkFunc;
import vn.edu.dramenix.tools.pgmarker.report.MarkReport;
import vn.edu.dramenix.tools.testing.ClassTester;
import vn.edu.dramenix.tools.utils.DClassUtils;
import vn.edu.dramenix.tools.utils.ParserToolkit;
import vn.edu.dramenix.tools.utils.SymbolConstants;
import vn.edu.dramenix.tools.utils.exceptions.InvalidClassHeaderException;

public abstract class ClassMarker {
	/**
	 * Keys used for the header entries in the report.
	 */
	protected static final String CLASSANNOTATIONS = "ClassAnnotation(s)";
	protected static final String CLASSINTF = "ClassInterface(s)";
	protected static final String OVERVIEW = "@overview";
	/**
	 * Javadoc tag whose following text must be non-empty for an operation to earn its behaviour
	 * description mark.
	 */
	protected static final String EFFECTS = "@effects";
	
	private MarkFunc markFunc;
	private MarkReport report;

	private String psPkg;
	private String pPkg;
	
	/**
	 * Maps each primitive type name to its wrapper name so that matchType treats, for example, int
	 * and Integer as the same type.
	 */
	private static final Map<String, String> primTypeMap;
	static {
		primTypeMap = new HashMap<>();
		primTypeMap.put(int.class.getSimpleName(), Integer.class.getSimpleName());
		primTypeMap.put(long.class.getSimpleName(), Long.class.getSimpleName());
		primTypeMap.put(short.class.getSimpleName(), Short.class.getSimpleName());
		primTypeMap.put(float.class.getSimpleName(), Float.class.getSimpleName());
		primTypeMap.put(double.class.getSimpleName(), Double.class.getSimpleName());
		primTypeMap.put(boolean.class.getSimpleName(), Boolean.class.getSimpleName());
		primTypeMap.put(byte.class.getSimpleName(), Byte.class.getSimpleName());
		primTypeMap.put(char.class.getSimpleName(), Character.class.getSimpleName());
	}
	
	protected ClassMarker(String psPkg, String pPkg, MarkFunc markFunc, MarkReport report) {
		this.psPkg = psPkg;
		this.pPkg = pPkg;
		this.markFunc = markFunc;
		this.report = report;
	}
	
	public abstract double markDesign(Class pc, Class sc, CompilationUnit pcSrc, CodeAnalyser codeAnalyser, Class cls);
	
	public abstract double markCode(Class pc, Class sc, ClassTester tester) throws NotPossibleException;
	
	/**
	 * Same reflective pattern as CodeAnalyser.getInstance: markerType must declare a static
	 * getInstance(String, String, MarkFunc, MarkReport).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ClassMarker> ClassMarker getInstance(Class<T> markerType, String psPkg, String pPkg, MarkFunc markFunc, MarkReport report) throws NotPossibleException {
		Method m;
		try {
			m = markerType.getDeclaredMethod("getInstance", String.class, String.class, MarkFunc.class, MarkReport.class);
		} catch (NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
			throw new NotPossibleException(ClassMarker.class.getSimpleName() + ".getInstance: method (getInstance) not found or cannot be accessed in class: " + markerType);
		} 
		try {
			return (T) m.invoke(null, psPkg, pPkg, markFunc, report);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			throw new NotPossibleException(ClassMarker.class.getSimpleName() + ".getInstance: failed to invoke method (getInstance) in class: " + markerType);
		}
	}
	
	protected void setState(String psPkg, String pPkg, MarkFunc markFunc, MarkReport report) {
		this.psPkg = psPkg;
		this.pPkg = pPkg;
		this.markFunc = markFunc;
		this.report = report;
	}

	public final String getPsPkg() {
		return psPkg;
	}

	public final String getPPkg() {
		return pPkg;
	}
	
	public final void setPPkg(String pPkg) {
		this.pPkg = pPkg;
	}

	public final void setPsPkg(String psPkg) {
		this.psPkg = psPkg;
	}

	protected final void setReport(MarkReport report) {
		this.report = report;
	}

	protected final void setMarkFunc(MarkFunc markFunc) {
		this.markFunc = markFunc;
	}

	public final MarkFunc getMarkFunc() {
		return markFunc;
	}

	public final MarkReport getReport() {
		return report;
	}

	/**
	 * Averages whichever sub-scores apply: annotations, interfaces and header comment; a missing
	 * header comment scores 0 on each of its parts.
	 */
	protected double markClassHeader(CompilationUnit srcPc, Class pc, Class sc) throws InvalidClassHeaderException {
		String clsName = pc.getName();
		ClassOrInterfaceDeclaration cls = ParserToolkit.getTopLevelClass(srcPc);
		Vector<Double> scoreVector = new Vector<>();
		
		// Annotation score is the number of equal (pc, sc) annotation pairs divided by sc's
		// annotation count. For example, if sc has 2 annotations and pc repeats 1 of them, the
		// score is 0.5. This step is skipped when sc has none, which also avoids dividing by zero.
		Annotation[] sanos = sc.getAnnotations();
		int numAnos = sanos.length;
		boolean hasClassAnos =  numAnos > 0;
		if (hasClassAnos) {
			double anoScore = 0.0;
			
			Annotation[] panos = pc.getAnnotations();
			for (Annotation pano: panos) {
				for (Annotation sano: sanos) {
					if (pano.equals(sano)) {
						anoScore++;
					}
				}
			}
			
			anoScore = anoScore /numAnos;
			scoreVector.add(anoScore);
			if (anoScore == 0) report.sectionDesign().subSection(clsName).header().add(CLASSANNOTATIONS, anoScore + " (" + SymbolConstants.Cross + " incorrect or missing)");
			else report.sectionDesign().subSection(clsName).header().add(CLASSANNOTATIONS, anoScore);
		}
		
		// A result of -1 from matchClassHeaderInterfaces is what keeps the interface check out of
		// the average.
		double headerScore = matchClassHeader(pc, sc);
		// a score of -1 means the interface check does not apply
		if (headerScore > -1.0) {
			scoreVector.add(headerScore);
			if (headerScore < 1.0) report.sectionDesign().subSection(clsName).header().add(CLASSINTF, headerScore  + " (" + SymbolConstants.Cross + " some interface(s) header are incorrect)");
			else report.sectionDesign().subSection(clsName).header().add(CLASSINTF, headerScore);
		}
		
		Optional<JavadocComment> headComment = cls.getJavadocComment();
		if (headComment.isPresent()) {
			JavadocComment cmt = headComment.get();
			markClsHeaderComment(clsName, cmt, scoreVector);
		} else {
			// An empty comment is passed so that markClsHeaderComment still runs and adds its
			// entries to scoreVector.
			markClsHeaderComment(clsName, new JavadocComment(""), scoreVector);
		}
		
		// Plain mean of every entry added above. For example, entries [0.5, 1.0, 1.0] give 2.5 / 3
		// ≈ 0.83. An empty vector gives 0.
		double score = 0.0D;
		if (!scoreVector.isEmpty()) {
			for (Double c: scoreVector) {
				score += c;
			}
			score = score/scoreVector.size();
			return score;
		} else return score;
	}
	
	protected abstract void markClsHeaderComment(String clsName, JavadocComment cmt, Vector<Double> scoreVector);
	
	protected double matchClassHeader(Class pc, Class sc) throws InvalidClassHeaderException {
		return matchClassHeaderInterfaces(pc, sc);
	}
	
	/**
	 * Each interface of sc adds 1 to the weight, and adds 1 to the score if pc has an interface
	 * with the same simple name. For example, if sc implements Comparable and Iterable but pc only
	 * Comparable, the result is 1 / 2 = 0.5. When neither class has interfaces the result is -1.
	 * When only one side has any, it is 0 / 1 = 0.
	 */
	protected double matchClassHeaderInterfaces(Class pc, Class sc) throws InvalidClassHeaderException {
		double score = 0.0D, weight = 0.0D;
		
		Class[] sintfs = sc.getInterfaces();
		Class[] pintfs = pc.getInterfaces();
		
		int numIntfs = sintfs.length;
		if ((numIntfs > 0) && (pintfs.length > 0)) {
			for (Class intf: sintfs) {
				for (Class pintf: pintfs) {
					if (pintf.getSimpleName().equals(intf.getSimpleName())) {
						score++;
						break;
					}
				}
				weight++;
			}
		} else if ((numIntfs == 0) && (pintfs.length == 0)) {
			score = -1.0D;
		} else {
			score = 0.0D;
			weight = 1.0D;
		}
		
		if (score > -1) return score / weight;
		else return score;
	}
	
	/**
	 * Returns the mean operation mark over sOpts, so sOpts is expected to be non-empty. An
	 * operation of sc with no usable match in pc adds 0.
	 */
	protected double markOperations(CompilationUnit pcSrc, Class pc, Class sc, Collection<Executable> pOpts, Collection<Executable> sOpts, CodeAnalyser codeAnalyser, boolean withModifier) {
		String pcName = pc.getName();
		double score = 0.0;
		
		int numMethods = sOpts.size();
		
		// Operation annotations are scored only for collection domain classes. Otherwise -1 tells
		// the mark function that this part does not apply.
		boolean optAnoIsRequired = DClassUtils.isCollectionDomainClass(sc);
		
		for (Executable sm: sOpts) {
			String sName = DClassUtils.getOperationSimpleName(sm);
			
			report.sectionDesign().subSection(pcName).operations().subSection("Method: " + sName);
			
			double mscore = 0.0D;
			boolean found = false;
			CallableDeclaration matchSpm = null;
			// Only the first pc operation whose signature matches is considered.
			for (Executable pm: pOpts) {
				if (matchOperationSigIds(pm, sm, withModifier)) {
					String pName = DClassUtils.getOperationSimpleName(pm);
					CallableDeclaration srcPm = ParserToolkit.getOperation(pcSrc, pName);
					// signature matched but the operation is not in the class source
					if (srcPm == null) {
						found = false;
					} else {
						double bscore = matchBehaviourDesc(pcName, srcPm, sm);
						double paramsScore = matchOperationParams(pcName, pm, sm);
						double refTypeScore = matchOperationRefType(pcName, pm, srcPm, pc, sm, sc);
						
						double manoscore;
						// matchOperationRefType and matchOperationAnos may return -1, and they
						// pass that value on unchanged to the mark function as "not applicable".
						if (optAnoIsRequired) manoscore = matchOperationAnos(pcName, pm, sm);
						else manoscore = -1.0D;
						
						mscore = markFunc.doOperationDesignMark(bscore, paramsScore, manoscore, refTypeScore);
						found = true;
						matchSpm = srcPm;
					}
					// The loop stops at the first signature match even when its source lookup
					// failed, so later pc operations are never tried for this sm.
					break;
				}
			}
			
			if (!found) {
				report.sectionDesign().subSection(pcName).operations().subSection("Method: " + sName).add("score", mscore + " (" + SymbolConstants.Cross + " incorrectly defined or missing)");
			} else {
				double analScore = 0.0;
				// The analyser runs only for matched operations, on the parsed pc operation, and
				// its score is folded in only when it is above -1.
				if (codeAnalyser != null) {
					analScore = codeAnalyser.analyseOpt(pcName, sName, matchSpm);
					if (analScore > -1) {
						mscore = markFunc.doOperationMark(mscore, analScore);
					}
				}
				report.sectionDesign().subSection(pcName).operations().subSection("Method: " + sName).add("score", mscore);
			}
			
			score += mscore;
		}
		
		// For example, three operations of sc marked 1.0, 0.5 and 0 (unmatched) give 1.5 / 3 =
		// 0.5.
		score = score / numMethods;
		return score;
	}
	
	/**
	 * Checks in order: modifiers (exact int equality, only when withModifier is set), then return
	 * types, then names. If both return types are null the operations match without any name
	 * check. If exactly one is null they never match.
	 */
	protected boolean matchOperationSigIds(Executable pm, Executable sm, boolean withModifier) {
		Class ptype = DClassUtils.getOperationReturnType(pm);
		Class stype = DClassUtils.getOperationReturnType(sm);
		
		boolean match = false;
		//check modifiers
		if (withModifier) {
			if (pm.getModifiers() == sm.getModifiers()) match = true;
		} else match = true;
		if (!match) return false;
		
		//check return types
		match = false;
		if ((ptype == null) && (stype == null)) match = true;
		else if ((ptype != null) && (stype != null)) {
			// When the names differ, both operations carry DOpt annotations with the same type,
			// which counts as a name match. If sm also has an AttrRef, pm needs an AttrRef with
			// the same value. For example, pm "count" and sm "size" with equal DOpt types match,
			// unless sm refers to attribute "x" and pm does not.
			if (DClassUtils.isRetTypeCheckExcl(sm) || matchType(ptype, stype)) {
				//check method names
				String pname = DClassUtils.getOperationSimpleName(pm);
				String sname = DClassUtils.getOperationSimpleName(sm);
				if (matchOperationNames(pname, sname)) match = true;
				else {
					//if names not match then compare operation types; if they match then consider the names match
					DOpt popt = pm.getAnnotation(DOpt.class);
					DOpt sopt = sm.getAnnotation(DOpt.class);
					AttrRef pref = pm.getAnnotation(AttrRef.class);
					AttrRef sref = sm.getAnnotation(AttrRef.class);
					if (sopt != null && popt != null) {
						if (sopt.type().equals(popt.type())) {
							//even if same opt type, if sm refers to an attr (via sref) then pm must also 
							//refer to an attr (via pref) and refer to the same attr (refName)
							if (sref == null || (pref != null && sref.value().equals(pref.value()))) match = true;
						}
					}
				}
			}
		}
		
		return match;
	}
	
	/**
	 * Names match when they are equal. The one exception: sname equal to "repOK" ignoring case
	 * (such as "repok") also accepts pname exactly "repOk".
	 */
	protected boolean matchOperationNames(String pname, String sname) {
		if (pname == null || sname == null) return false;
		else if (pname.equals(sname)) return true;
		else if (sname.equalsIgnoreCase("repOK") && pname.equals("repOk")) return true;
		else return false;
	}
	
	protected abstract double matchOperationParams(String pcName, Executable pm, Executable sm) throws NotImplementedException;
	
	/**
	 * Compares simple names only, so same-named classes from different packages match. A primitive
	 * and its wrapper match in either order, such as int with Integer, but int with Long does not.
	 */
	protected boolean matchType(Class<?> type1, Class<?> type2) {
		String t1Name = type1.getSimpleName(), t2Name = type2.getSimpleName();
		boolean match = t1Name.equals(t2Name);
		if (!match) {
			match = (primTypeMap.containsKey(t1Name) && primTypeMap.get(t1Name).equals(t2Name)) || (primTypeMap.containsKey(t2Name) && primTypeMap.get(t2Name).equals(t1Name));
		}
		
		return match;
	}
	
	protected double matchBehaviourDesc(String pcName, CallableDeclaration pm, Executable sm) {
		double mscore = 0.0D;
		
		String sName = DClassUtils.getOperationSimpleName(sm);
		
		Optional<JavadocComment> headComment = pm.getJavadocComment();
		Optional<AnnotationExpr> overrideAno = pm.getAnnotationByClass(Override.class);
		//consider that @Override on a method override implicitly all the requirements related to java doc (all the statements in its superclass' counterpart)
		mscore = 0.0;
		if (overrideAno.isPresent()) mscore = 1.0D;
		else if (!headComment.isPresent()) {
			mscore = 0.0D;
		} else {
			JavadocComment cmt = headComment.get();
			String content = cmt.getContent();
			// Everything after the first @effects is kept, including any later tags. So "@effects"
			// with nothing after it scores 0, while "@effects @requires x" scores 1.
			int effectIndx = content.indexOf(EFFECTS);
			String effects = "";
			if (effectIndx > -1) effects = content.substring(content.indexOf(EFFECTS) + EFFECTS.length());
			
			effects = cleanJavaDocString(effects);
			
			if (effects.isEmpty()) mscore = 0.0D;
			else mscore = 1.0D;
		}
		
		if (mscore == 0) report.sectionDesign().subSection(pcName).operations().subSection("Method: " + sName).add("behaviour desc", "❌ (missing or incomplete)");
		else report.sectionDesign().subSection(pcName).operations().subSection("Method: " + sName).add("behaviour desc", mscore == 1? SymbolConstants.Tick : SymbolConstants.Tick + " (partial)");
		
		return mscore;
	}
	
	/**
	 * Returns -1 when sm has no domain annotation list. Otherwise it counts equal (pm, sm)
	 * annotation pairs divided by sm's count. For example, 1 of 2 gives 0.5 and is reported as
	 * partial.
	 */
	protected double matchOperationAnos(String pcName, Executable pm, Executable sm) {
		String sName = DClassUtils.getOperationSimpleName(sm);
		
		List<Annotation> sanos = DClassUtils.getDomainMethodAnnotations(sm);
		double anoScore;
		
		if (sanos != null) {
			int numAnos = sanos.size();
			anoScore = 0.0D;
			Annotation[] panos = pm.getAnnotations();
			for (Annotation pano: panos) {
				for (Annotation sano: sanos) {
					// Annotation.equals compares the annotation type and every member value, so
					// the same annotation with different values does not count.
					if (pano.equals(sano)) {
						anoScore++;
					}
				}
			}
			
			anoScore = anoScore /numAnos;
			
			if (anoScore == 0) {
				report.sectionDesign().subSection(pcName).operations().subSection("Method: " + sName).add("annotations", "❌ (missing or wrong definition)");
			} else report.sectionDesign().subSection(pcName).operations().subSection("Method: " + sName).add("annotations", anoScore == 1? SymbolConstants.Tick : SymbolConstants.Tick + " (partial)");
			
		} else {
			anoScore = -1.0D;
		} 
		
		return anoScore;
	}
	
	/**
	 * Stays -1 unless sm returns an Iterator subtype and sc is a collection domain class with an
	 * inner Iterator-typed class. It is then 1 if pc defines such an inner class and the parsed
	 * method returns that type, or 0 otherwise.
	 */
	protected double matchOperationRefType(String pcName, Executable pm, CallableDeclaration srcPm, Class pc, Executable sm, Class sc) {
		//check return type
		Class stype = DClassUtils.getOperationReturnType(sm);
		
		double refTypeScore = -1.0;
		
		if (stype != null) {
			if (Iterator.class.isAssignableFrom(stype)) {
				//check that a generator (inner Iterator class) is defined and returned
				if (DClassUtils.isCollectionDomainClass(sc) && DClassUtils.hasInnerClassTyped(sc, Iterator.class)) {
					Class genType = DClassUtils.getInnerClassTyped(pc, Iterator.class);
					String sName = DClassUtils.getOperationSimpleName(sm);
					if (genType != null) {
						if (ParserToolkit.isReturnStatementTyped((MethodDeclaration) srcPm, genType)) {
							refTypeScore = 1;
							report.sectionDesign().subSection(pcName).operations().subSection("Method: " + sName).add("iteration abstraction", SymbolConstants.Tick);
						}
						else {
							refTypeScore = 0;
							report.sectionDesign().subSection(pcName).operations().subSection("Method: " + sName).add("iteration abstraction", "❌ (generator defined but not used)");
						}
					} else {
						refTypeScore = 0;
						report.sectionDesign().subSection(pcName).operations().subSection("Method: " + sName).add("iteration abstraction", "❌ (generator missing)");
					}
				}
			}
		}
		
		return refTypeScore;
	}
	
	/**
	 * Removes every asterisk and newline character, then trims the ends. A null or empty string is
	 * returned as is.
	 */
	protected String cleanJavaDocString(String str) {
		if (str == null || str.isEmpty()) return str;
		
		str = str.replaceAll("\\*", "");
		str = str.replaceAll("\\n", "");
		str = str.trim();
		
		return str;
	}
}
