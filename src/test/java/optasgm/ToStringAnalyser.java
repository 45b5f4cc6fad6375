/*
 * Scores one parsed operation of Student by inspecting its source tree. The analyser is bound to
 * Student through @TargetCls and is built only through the static factory. analyseOpt rates
 * toString alone and returns -1 for every other name.
 */
package optasgm;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.expr.ObjectCreationExpr;

import sol.Student;
import vn.edu.dramenix.tools.codeanalysis.CodeAnalyser;
import vn.edu.dramenix.tools.pgmarker.report.MarkReport;
import vn.edu.dramenix.tools.utils.TargetCls;

/**
 * The teacher's analyser of Student (-a): toString must build its string with a StringBuilder
 * (1, else 0); other operations are not analysed (-1).
 */
@TargetCls(Student.class)
public class ToStringAnalyser extends CodeAnalyser {
	private ToStringAnalyser(CompilationUnit clsSrc, MarkReport report) {
		super(clsSrc, report);
	}

	public static ToStringAnalyser getInstance(CompilationUnit clsSrc, MarkReport report) {
		return new ToStringAnalyser(clsSrc, report);
	}

	@Override
	public double analyseOpt(String pcName, String sName, CallableDeclaration spm) {
		// The check is by simple name only, so any operation not named toString falls through to
		// -1.
		if (!sName.equals("toString"))
			return -1;
		// findAll walks the whole body, including nested blocks and lambdas. It compares simple
		// type names, so new java.lang.StringBuilder() also counts, but a StringBuffer does not.
		boolean usesBuilder = spm.findAll(ObjectCreationExpr.class).stream()
				.anyMatch(e -> e.getType().getNameAsString().equals("StringBuilder"));
		return usesBuilder ? 1 : 0;
	}
}
