/*
 * Answers the DomainConstraint accessors from the values put into propValMap through
 * setPropertyValue, using a fixed default when a property was never set. The numeric accessors
 * accept any Number and throw UnresolvedPropertyValueException when the stored value is a
 * NameExpr, a name kept as source rather than a value.
 */
package vn.edu.dramenix.tools.utils.parser.statespace;

import com.github.javaparser.ast.expr.NameExpr;

import java.lang.annotation.Annotation;

import utils.DomainConstraint;

import vn.edu.dramenix.tools.utils.exceptions.UnresolvedPropertyValueException;

/**
 * DAttrDef represent a default version of the DomainConstraint annotation
 */
public class DAttrDef extends MetaAttrDef
									  implements DomainConstraint {

	private static final String toStringFormat = "%s: length=%d, max=%f, min=%f, mutable=%b, optional=%b, type=%s";

	@Override 
	public String toString() {
		// Calls length, max and min, so it throws the same exception when any of them holds an
		// unresolved name.
		return String.format(toStringFormat, 
				this.getClass().getSimpleName(), length(), max(), min(), mutable(), optional(), type()); 
	}

	@Override
	public Class<? extends Annotation> annotationType() {
		return DomainConstraint.class;
	}

	@Override
	public int length() throws UnresolvedPropertyValueException {
		int defaultVal = -1;
		// An absent property and a stored value that is neither a Number nor a NameExpr both give
		// -1.
		Object lenObj = propValMap.getOrDefault("length", defaultVal);
		if (lenObj instanceof Number)
			return ((Number)lenObj).intValue();
		else if (lenObj instanceof NameExpr) {
			String val = ((NameExpr)lenObj).getNameAsString();
			throw new UnresolvedPropertyValueException("length", val);
		} else
			return defaultVal;
	}

	@Override
	public double max() throws UnresolvedPropertyValueException {
		Double defaultVal = Double.NaN;
		Object maxObj = propValMap.getOrDefault("max", defaultVal);
		// Any Number is widened, e.g. an Integer 10 gives 10.0; an absent property gives NaN.
		if (maxObj instanceof Number)
			return ((Number)maxObj).doubleValue();
		else if (maxObj instanceof NameExpr) {
			String val = ((NameExpr)maxObj).getNameAsString();
			throw new UnresolvedPropertyValueException("max", val);
		} else
			return defaultVal;
	}

	@Override
	public double min() throws UnresolvedPropertyValueException{
		Double defaultVal = Double.NaN;
		Object minObj = propValMap.getOrDefault("min", defaultVal);
		if (minObj instanceof Number)
			return ((Number)minObj).doubleValue();
		else if (minObj instanceof NameExpr) {
			String val = ((NameExpr)minObj).getNameAsString();
			throw new UnresolvedPropertyValueException("min", val);
		} else
			return defaultVal;
	}

	@Override
	public boolean mutable() {
		// A value stored under mutable must be a Boolean; an absent one gives true.
		return (Boolean)propValMap.getOrDefault("mutable", true);
	}

	@Override
	public boolean optional() {
		return (Boolean)propValMap.getOrDefault("optional", Boolean.TRUE);
	}

	@Override
	public String type() {
		// Null when type was never set.
		return (String)propValMap.get("type");
	}

}
