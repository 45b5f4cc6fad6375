/*
 * Base class for analysers that score one parsed operation of a class. Each analyser holds a
 * parsed compilation unit and a mark report, which setState can swap so that one instance is
 * reused. The static getInstance finds and calls a static getInstance(CompilationUnit, MarkReport)
 * declared on the concrete analyser class, so every subclass needs one.
 */
package vn.edu.dramenix.tools.codeanalysis;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.CallableDeclaration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import utils.NotPossibleException;

import vn.edu.dramenix.tools.pgmarker.report.MarkReport;

public abstract class CodeAnalyser {
	private CompilationUnit clsSrc;
	private MarkReport report;
	
	protected CodeAnalyser(CompilationUnit clsSrc, MarkReport report) {
		this.clsSrc = clsSrc;
		this.report = report;
	}
	
	/**
	 * In ClassMarker.markOperations, a result above -1 is combined into the operation's mark, and
	 * -1 or lower is ignored.
	 */
	public abstract double analyseOpt(String pcName, String sName, CallableDeclaration spm);
	
	@SuppressWarnings("unchecked")
	public static <T extends CodeAnalyser> CodeAnalyser getInstance(Class<T> analyserType, CompilationUnit clsSrc, MarkReport report) throws NotPossibleException {
		Method m;
		try {
			// getDeclaredMethod only sees methods declared on analyserType itself, not inherited
			// ones, so each subclass must declare its own getInstance.
			m = analyserType.getDeclaredMethod("getInstance", CompilationUnit.class, MarkReport.class);
		} catch (NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
			throw new NotPossibleException(CodeAnalyser.class.getSimpleName() + ".getInstance: method (getInstance) not found or cannot be accessed in class: " + analyserType);
		} 
		try {
			// The method is invoked with a null receiver, so it has to be static.
			return (T) m.invoke(null, clsSrc, report);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
			throw new NotPossibleException(CodeAnalyser.class.getSimpleName() + ".getInstance: failed to invoke method (getInstance) in class: " + analyserType);
		}
	}

	public final CompilationUnit getClsSrc() {
		return clsSrc;
	}
	
	public final MarkReport getReport() {
		return report;
	}
	
	public void setState(CompilationUnit clsSrc, MarkReport report) {
		this.clsSrc = clsSrc;
		this.report = report;
	}
}
