package vn.edu.dramenix.tools.utils;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * A class for comparing 2 compilation units <em>topologically</em>. A unit with no dependency on the other
 * units has higher priority, represented by a smaller number. When one depends
 * (via field declarations, incl. super/sub-class dependencies) on the other, the depended one is selected
 * before the dependent one. Lexicographical order of the top-level class names is used when neither
 * depends on the other.   
 *
 */
public class CompUnitComparatorByDependency 
	implements Comparator<CompilationUnit> {
	
	private Map<CompilationUnit,FieldDeclaration[]> fieldCache = new HashMap<CompilationUnit,FieldDeclaration[]>();
	
	@Override
	public int compare(CompilationUnit c1, CompilationUnit c2) {
		if (c1 == c2)
			return 0;
		
		// Opposite of ClassComparatorByDependency: the depended unit sorts first, so a dependent
		// unit returns 1.
		if (isSubType(c1, c2) || referenceTo(c1, c2))
			return 1;
		
		if (isSubType(c2, c1) || referenceTo(c2, c1))
			return -1;
		
		// Units with no top-level class get an empty name: equal to each other, before the others.
		return getName(c1).compareTo(getName(c2));
	}
	
	private String getName(CompilationUnit c) {
		ClassOrInterfaceDeclaration cd = ParserToolkit.getTopLevelClass(c);
		if (cd == null)
			return "";
		return cd.getNameAsString();
	}
	
	/**
	 * Determine if t1 is subtype of t2.
	 * @return <code>true</code> if it is, <code>false</code> otherwise.
	 */
	protected boolean isSubType(CompilationUnit t1, CompilationUnit t2) {
		return ParserToolkit.isSubType(t1, t2);
	}
	
	/**
	 * Determine if types declared in t1 have field declarations that refer to t2. 
	 * @return <code>true</code> if it is, <code>false</code> otherwise.
	 */
	protected boolean referenceTo(CompilationUnit t1, CompilationUnit t2) {
		return ParserToolkit.referenceTo(t1, t2);
	}
}
