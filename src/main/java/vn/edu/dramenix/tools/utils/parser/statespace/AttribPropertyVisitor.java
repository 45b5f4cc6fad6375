package vn.edu.dramenix.tools.utils.parser.statespace;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.LiteralExpr;
import com.github.javaparser.ast.expr.MemberValuePair;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.util.List;

import vn.edu.dramenix.tools.utils.ParserToolkit;

/**
 * AttribPropertyVisitor defines actions when visiting each attrib property
 * within the array of attrib properties of the attrib definition annotation
 */
public class AttribPropertyVisitor extends VoidVisitorAdapter<MetaAttrDef> {

	private String pkgName;
	private List<String> imports;

	public AttribPropertyVisitor(String pkgName, List<String> imports) {
		this.pkgName = pkgName;
		this.imports = imports;
	}

	public AttribPropertyVisitor() {
		this(null, null);
	}

	/**
	 * Process property-name=property-value pair
	 */
	@Override
	public void visit(MemberValuePair pair, MetaAttrDef attrDef) {
		// A null definition means the annotation is being skipped, so every pair is dropped
		// without recording anything.
		if (attrDef == null) // ignored attrDef
			return;
		String name = pair.getNameAsString();
		Object val = null;
		Node valNode = pair.getValue();
		// Nested annotation values are not recorded at all, so the property keeps whatever default
		// its getter supplies.
		if (valNode instanceof AnnotationExpr) {// no handling annotation expression
			return;
		} else if (valNode instanceof LiteralExpr) {
			val = ParserToolkit.expressionValue((LiteralExpr) valNode);
		} else if (valNode instanceof ArrayInitializerExpr) {
			NodeList<Expression> elements = ((ArrayInitializerExpr) valNode).getValues();
			if (!elements.isEmpty()) {
				// A literal element keeps its value, any other element its source text.
				String valArray[] = new String[elements.size()];
				int idx = 0;
				for (Expression eexpr : elements) {
					if (eexpr instanceof LiteralExpr)
						valArray[idx++] = ParserToolkit.expressionValue((LiteralExpr) eexpr).toString();
					else
						valArray[idx++] = eexpr.toString();
				}
				val = valArray;
			} else
				val = new String[0];
		} else if (valNode instanceof ClassExpr && ((ClassExpr) valNode).getType().isClassOrInterfaceType()) {
			// A primitive or array class literal is kept unresolved, as a name is below.
			ClassOrInterfaceType classType = (ClassOrInterfaceType) ((ClassExpr) valNode).getType();
			String clsName = classType.getNameAsString();
			String fqn = getFQN(clsName);
			Class clazz;
			try {
				// On lookup failure val stays null and null is still recorded for this property.
				clazz = Class.forName(fqn);
				val = clazz;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else { // e.g. NameExpr
			// Unresolved names such as constants are kept as AST nodes; getters in DAttrDef report
			// these as unresolved values.
			val = valNode;
		}
		attrDef.setPropertyValue(name, val);
	}

	/**
	 * The first import whose last name is the simple name wins; the package name, then the bare
	 * name, are fallbacks.
	 */
	private String getFQN(String clsName) {
		if (imports != null) {
			for (String importStm : imports) {
				if (importStm.equals(clsName) || importStm.endsWith("." + clsName))
					return importStm;
			}
		}
		if (pkgName != null) {
			return pkgName + "." + clsName;
		}
		return clsName;
	}

}
