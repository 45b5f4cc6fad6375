/*
 * Marks sol.Student, the class given to TargetCls, with OOClassMarker's marking, plus one extra
 * entry in the report's design section. Instances come from the static getInstance factory, which
 * passes its arguments unchanged to the protected constructor.
 */
package optasgm;

import com.github.javaparser.ast.CompilationUnit;

import sol.Student;
import vn.edu.dramenix.tools.codeanalysis.CodeAnalyser;
import vn.edu.dramenix.tools.pgmarker.functions.MarkFunc;
import vn.edu.dramenix.tools.pgmarker.oop.OOClassMarker;
import vn.edu.dramenix.tools.pgmarker.report.MarkReport;
import vn.edu.dramenix.tools.utils.TargetCls;

/**
 * The teacher's own marker of Student (-k): OOClassMarker's marking, plus a line naming it.
 */
@TargetCls(Student.class)
public class StudentMarker extends OOClassMarker {
	protected StudentMarker(String psPkg, String pPkg, MarkFunc markFunc, MarkReport report) {
		super(psPkg, pPkg, markFunc, report);
	}

	public static StudentMarker getInstance(String psPkg, String pPkg, MarkFunc markFunc, MarkReport report) {
		return new StudentMarker(psPkg, pPkg, markFunc, report);
	}

	@Override
	public double markDesign(Class pc, Class sc, CompilationUnit pcSrc, CodeAnalyser codeAnalyser, Class testDefClass) {
		// The entry goes under a subsection named after pc, and is added before super.markDesign
		// runs. The design mark that super.markDesign returns is passed back unchanged.
		getReport().sectionDesign().subSection(pc.getName()).add("Marker", getClass().getSimpleName());
		return super.markDesign(pc, sc, pcSrc, codeAnalyser, testDefClass);
	}
}
