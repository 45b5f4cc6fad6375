package vn.edu.dramenix.tools.utils;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.CharLiteralExpr;
import com.github.javaparser.ast.expr.DoubleLiteralExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.LiteralExpr;
import com.github.javaparser.ast.expr.LongLiteralExpr;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SingleMemberAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import utils.OptType;

import vn.edu.dramenix.tools.utils.exceptions.UnresolvedPropertyValueException;
import vn.edu.dramenix.tools.utils.parser.statespace.AttribPropertyVisitor;
import vn.edu.dramenix.tools.utils.parser.statespace.DAttrDef;
import vn.edu.dramenix.tools.utils.parser.statespace.FieldDef;

/**
 * Static helpers over JavaParser compilation units: the top-level class, its domain fields
 * (<code>@DomainConstraint</code>), its domain operations (<code>@DOpt</code>, <code>@AttrRef</code>)
 * and the dependencies between units. Annotations are matched by simple name; a lookup that finds
 * nothing returns <code>null</code>.
 */
@SuppressWarnings("rawtypes")
public class ParserToolkit {

	private static final String DOMAIN_CONSTRAINT = "DomainConstraint";
	private static final String DOPT = "DOpt";
	private static final String ATTR_REF = "AttrRef";

	/**
	 * Compared with the constraint's type text. Only wrapper names count, so "int" or "double" are
	 * not numeric here.
	 */
	private static final List<String> NUMERIC_TYPES = Arrays.asList("Integer", "Long", "Short", "Byte", "Float", "Double");

	private ParserToolkit() {
	}

	// Types
	//------

	public static TypeDeclaration<?> getTopLevelTypeDeclaration(CompilationUnit cu) {
		if (cu == null || cu.getTypes().isEmpty())
			return null;
		// This may be an interface, an enum or an annotation type. getTopLevelClass skips types
		// that are not classes or interfaces.
		return cu.getType(0);
	}

	public static ClassOrInterfaceDeclaration getTopLevelClass(CompilationUnit cu) {
		if (cu == null)
			return null;
		for (TypeDeclaration<?> td : cu.getTypes()) {
			// Interfaces count too. An enum declared before the class is skipped.
			if (td instanceof ClassOrInterfaceDeclaration)
				return (ClassOrInterfaceDeclaration) td;
		}
		return null;
	}

	/**
	 * @return true for a class, false for an interface
	 */
	public static boolean isClassOrInterface(ClassOrInterfaceDeclaration cd) {
		return !cd.isInterface();
	}

	public static String getFqnOfType(CompilationUnit cu, TypeDeclaration type) {
		// In the default package the FQN is just the simple name.
		Optional<String> pkg = cu.getPackageDeclaration().map(pd -> pd.getNameAsString());
		if (!pkg.isPresent())
			return type.getNameAsString();
		return new StringBuilder(pkg.get()).append('.').append(type.getNameAsString()).toString();
	}

	public static String getFqnOfClass(CompilationUnit cu) {
		ClassOrInterfaceDeclaration cls = getTopLevelClass(cu);
		return (cls == null) ? null : getFqnOfType(cu, cls);
	}

	/**
	 * @return true if the class of cu1 extends or implements the class of cu2 (by simple name)
	 */
	public static boolean isSubType(CompilationUnit cu1, CompilationUnit cu2) {
		ClassOrInterfaceDeclaration c1 = getTopLevelClass(cu1), c2 = getTopLevelClass(cu2);
		if (c1 == null || c2 == null)
			return false;
		String name = c2.getNameAsString();
		Predicate<ClassOrInterfaceType> named = t -> t.getNameAsString().equals(name);
		// Only direct supertypes count, and only by simple name, so "extends a.Foo" matches a
		// class Foo in any package.
		return c1.getExtendedTypes().stream().anyMatch(named) || c1.getImplementedTypes().stream().anyMatch(named);
	}

	/**
	 * @return true if a field of the class of cu1 is declared with the class name of cu2 as its type
	 */
	public static boolean referenceTo(CompilationUnit cu1, CompilationUnit cu2) {
		ClassOrInterfaceDeclaration c1 = getTopLevelClass(cu1), c2 = getTopLevelClass(cu2);
		if (c1 == null || c2 == null)
			return false;
		String name = c2.getNameAsString();
		for (FieldDeclaration field : c1.getFields()) {
			for (VariableDeclarator var : field.getVariables()) {
				// Only the field's own type counts: List<Foo> has the name List, and Foo[] is not
				// a ClassOrInterfaceType.
				if (var.getType() instanceof ClassOrInterfaceType
						&& ((ClassOrInterfaceType) var.getType()).getNameAsString().equals(name))
					return true;
			}
		}
		return false;
	}

	// Behaviour space
	//----------------

	/**
	 * @return the first method of the class named <code>name</code>, or its first constructor when
	 *         <code>name</code> is the class's simple name; null if none
	 */
	public static CallableDeclaration<?> getOperation(CompilationUnit cu, String name) {
		ClassOrInterfaceDeclaration cls = getTopLevelClass(cu);
		if (cls == null || name == null)
			return null;
		// A class without a constructor falls through to the methods named like the class.
		if (name.equals(cls.getNameAsString()) && !cls.getConstructors().isEmpty())
			return cls.getConstructors().get(0);
		// Among overloads, the first in source order is returned.
		List<MethodDeclaration> methods = cls.getMethodsByName(name);
		return methods.isEmpty() ? null : methods.get(0);
	}

	/**
	 * @return true if the method has some <code>return new T(...)</code> with T's simple name that of
	 *         <code>type</code>
	 */
	public static boolean isReturnStatementTyped(MethodDeclaration method, Class type) {
		if (method == null || type == null)
			return false;
		String name = type.getSimpleName();
		// Only "return new T(...)" counts. Returning a variable holding a T does not.
		return method.findAll(ReturnStmt.class).stream()
				.map(ret -> ret.getExpression().orElse(null))
				.anyMatch(exp -> exp instanceof ObjectCreationExpr
						&& ((ObjectCreationExpr) exp).getType().getNameAsString().equals(name));
	}

	public static Collection<CallableDeclaration> getBehaviourSpace(CompilationUnit cu) {
		ClassOrInterfaceDeclaration cls = getTopLevelClass(cu);
		if (cls == null)
			return null;
		List<CallableDeclaration> ops = new ArrayList<>();
		// Constructors and methods in source order; members of nested types are not included.
		for (BodyDeclaration<?> member : cls.getMembers()) {
			if (member instanceof CallableDeclaration)
				ops.add((CallableDeclaration) member);
		}
		return ops.isEmpty() ? null : ops;
	}

	public static Collection<CallableDeclaration> getDomainConstructors(CompilationUnit cu) {
		ClassOrInterfaceDeclaration cls = getTopLevelClass(cu);
		if (cls == null || cls.getConstructors().isEmpty())
			return null;
		// A copy, so the caller may change it without affecting the AST list.
		return new ArrayList<>(cls.getConstructors());
	}

	/**
	 * @return the methods of the class annotated <code>@DOpt(type=optType)</code>; null when none
	 */
	public static Collection<MethodDeclaration> getDomainMethodsByOptType(CompilationUnit cu, OptType optType) {
		ClassOrInterfaceDeclaration cls = getTopLevelClass(cu);
		if (cls == null || optType == null)
			return null;
		// A @DOpt without a "type" member, or in single-member form, yields null here and is left
		// out.
		List<MethodDeclaration> methods = cls.getMethods().stream().filter(m -> {
			Expression type = getAnnotationMember(m, DOPT, "type");
			// OptType.X or a statically imported X: compare the constant's name
			return type instanceof NodeWithSimpleName
					&& ((NodeWithSimpleName<?>) type).getNameAsString().equals(optType.name());
		}).collect(Collectors.toList());
		return methods.isEmpty() ? null : methods;
	}

	public static Collection<MethodDeclaration> getObserverMethods(CompilationUnit cu) {
		return getDomainMethodsByOptType(cu, OptType.Observer);
	}

	public static Collection<MethodDeclaration> getMutatorMethods(CompilationUnit cu) {
		return getDomainMethodsByOptType(cu, OptType.Mutator);
	}

	/**
	 * @return the value of the <code>@AttrRef</code> of a method or a parameter; null when absent (or
	 *         not a string literal)
	 */
	public static String getAttrRefValue(NodeWithAnnotations<?> node) {
		Expression val = getAnnotationMember(node, ATTR_REF, "value");
		// A concatenation such as "a" + "b" is not a string literal and gives null.
		return (val instanceof StringLiteralExpr) ? ((StringLiteralExpr) val).asString() : null;
	}

	// State space
	//------------

	/**
	 * @return the domain fields (those with <code>@DomainConstraint</code>) of the class; null when none
	 */
	public static Collection<FieldDeclaration> getStateSpace(CompilationUnit cu) {
		ClassOrInterfaceDeclaration cls = getTopLevelClass(cu);
		if (cls == null)
			return null;
		List<FieldDeclaration> fields = cls.getFields().stream()
				.filter(f -> getAnnotation(f, DOMAIN_CONSTRAINT) != null)
				.collect(Collectors.toList());
		return fields.isEmpty() ? null : fields;
	}

	public static Collection<FieldDeclaration> getMutableFields(CompilationUnit cu) {
		Collection<FieldDeclaration> stateSpace = getStateSpace(cu);
		if (stateSpace == null)
			return null;
		List<FieldDeclaration> fields = stateSpace.stream()
				.filter(f -> getDomainFieldDef(f).getAttrDef().mutable())
				.collect(Collectors.toList());
		return fields.isEmpty() ? null : fields;
	}

	/**
	 * @return those of <code>fields</code> whose constraint has <code>optional=false</code>; null when
	 *         none or when <code>fields</code> is null
	 */
	public static Collection<FieldDeclaration> getRequiredFields(Collection<FieldDeclaration> fields) {
		if (fields == null)
			return null;
		List<FieldDeclaration> required = fields.stream().filter(f -> {
			FieldDef fdef = getDomainFieldDef(f);
			return fdef != null && !fdef.getAttrDef().optional();
		}).collect(Collectors.toList());
		return required.isEmpty() ? null : required;
	}

	/**
	 * @return the field's name and its <code>@DomainConstraint</code> read into a {@link DAttrDef};
	 *         null for a field without the annotation
	 */
	public static FieldDef getDomainFieldDef(FieldDeclaration field) {
		AnnotationExpr ano = getAnnotation(field, DOMAIN_CONSTRAINT);
		if (ano == null)
			return null;
		String pkg = null;
		List<String> imports = null;
		Optional<CompilationUnit> cu = field.findCompilationUnit();
		// For a field detached from any unit, the visitor gets null as both package and imports.
		if (cu.isPresent()) {
			pkg = cu.get().getPackageDeclaration().map(pd -> pd.getNameAsString()).orElse(null);
			imports = cu.get().getImports().stream().map(ImportDeclaration::getNameAsString).collect(Collectors.toList());
		}
		DAttrDef attrDef = new DAttrDef();
		ano.accept(new AttribPropertyVisitor(pkg, imports), attrDef);
		return new FieldDef(getFieldName(field), attrDef);
	}

	public static String getFieldName(FieldDeclaration field) {
		// Only the first variable counts: "int a, b;" gives "a".
		return field.getVariable(0).getNameAsString();
	}

	public static boolean isFieldTypeNumeric(FieldDef fdef) {
		return fdef != null && NUMERIC_TYPES.contains(fdef.getAttrDef().type());
	}

	public static boolean isFieldTypeString(FieldDef fdef) {
		return fdef != null && "String".equals(fdef.getAttrDef().type());
	}

	/**
	 * @return true if min or max is set (an unresolved constant name counts as set)
	 */
	public static boolean isFieldMinMaxDefined(FieldDef fdef) {
		if (fdef == null)
			return false;
		try {
			// An unset bound is NaN, so either bound being set is enough.
			return !Double.isNaN(fdef.getAttrDef().min()) || !Double.isNaN(fdef.getAttrDef().max());
		} catch (UnresolvedPropertyValueException e) {
			return true;
		}
	}

	/**
	 * @return true if length is set (an unresolved constant name counts as set)
	 */
	public static boolean isFieldLengthDefined(FieldDef fdef) {
		if (fdef == null)
			return false;
		try {
			// A length below 0 means unset.
			return fdef.getAttrDef().length() > -1;
		} catch (UnresolvedPropertyValueException e) {
			return true;
		}
	}

	/**
	 * @return the Java value of a literal (Integer, Long, Double, Boolean, Character, String); null for
	 *         <code>null</code>
	 */
	public static Object expressionValue(LiteralExpr exp) {
		// Other literals, such as null or a text block, give null.
		if (exp instanceof IntegerLiteralExpr)
			return ((IntegerLiteralExpr) exp).asInt();
		if (exp instanceof LongLiteralExpr)
			return ((LongLiteralExpr) exp).asLong();
		if (exp instanceof DoubleLiteralExpr)
			return ((DoubleLiteralExpr) exp).asDouble();
		if (exp instanceof BooleanLiteralExpr)
			return ((BooleanLiteralExpr) exp).getValue();
		if (exp instanceof CharLiteralExpr)
			return ((CharLiteralExpr) exp).asChar();
		if (exp instanceof StringLiteralExpr)
			return ((StringLiteralExpr) exp).asString();
		return null;
	}

	// Annotation helpers
	//-------------------

	private static AnnotationExpr getAnnotation(NodeWithAnnotations<?> node, String simpleName) {
		for (AnnotationExpr ano : node.getAnnotations()) {
			if (ano.getName().getIdentifier().equals(simpleName))
				return ano;
		}
		return null;
	}

	/**
	 * @return the value of member <code>member</code> of the annotation named <code>simpleName</code>
	 *         on <code>node</code>, or null
	 */
	private static Expression getAnnotationMember(NodeWithAnnotations<?> node, String simpleName, String member) {
		AnnotationExpr ano = getAnnotation(node, simpleName);
		// The single-member form only answers "value"; a marker annotation gives null.
		if (ano instanceof SingleMemberAnnotationExpr && member.equals("value"))
			return ((SingleMemberAnnotationExpr) ano).getMemberValue();
		if (ano instanceof NormalAnnotationExpr) {
			for (MemberValuePair pair : ((NormalAnnotationExpr) ano).getPairs()) {
				// Only members written out are seen. An annotation member's default value is never
				// returned.
				if (pair.getNameAsString().equals(member))
					return pair.getValue();
			}
		}
		return null;
	}
}
