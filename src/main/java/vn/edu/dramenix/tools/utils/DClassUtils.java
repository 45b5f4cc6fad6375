package vn.edu.dramenix.tools.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import utils.AttrRef;
import utils.DOpt;
import utils.DomainConstraint;
import utils.NotPossibleException;
import utils.OptType;
import utils.SortOrder;

/**
 * Static reflection helpers over domain classes: their domain constraints and attributes, their
 * operations (constructors and methods) with the {@code @DOpt} / {@code @AttrRef} annotations on them,
 * object creation, method invocation and the conversion of test data strings into typed values.
 * Operations of two classes (a program class and its solution, which live in different packages) are
 * matched by simple name and by the simple names of their parameter types.
 */
public class DClassUtils {
	public static final Class<DomainConstraint> dcClass = DomainConstraint.class;

	/**
	 * Prefix of every NotPossibleException message, e.g. "DClassUtils.convertValue: not a int: x".
	 */
	private static final String thisCls = DClassUtils.class.getSimpleName();
	/**
	 * Test data holding exactly this text, in this case, stands for a null value.
	 */
	private static final String NULL = "null";
	/**
	 * Splitting always uses limit -1, so "1,2," gives three elements, the last one empty.
	 */
	private static final String ELEMENT_SEPARATOR = ",";
	private static final String ARRAY_SUFFIX = "[]";
	/**
	 * Prefixed to bare collection names, so "List<String>" is looked up as java.util.List.
	 */
	private static final String JAVA_UTIL = "java.util.";

	/** The basic types by simple name: the primitives, their wrappers and String. */
	private static final Map<String, Class<?>> basicTypes = new HashMap<>();
	static {
		// Keyed by simple name, so "int" and "Integer" are distinct keys for distinct classes.
		for (Class<?> t : new Class<?>[] {int.class, Integer.class, long.class, Long.class, short.class, Short.class,
				byte.class, Byte.class, double.class, Double.class, float.class, Float.class,
				boolean.class, Boolean.class, char.class, Character.class, String.class})
			basicTypes.put(t.getSimpleName(), t);
	}

	/** The operation types that only a collection domain class has. */
	private static final Set<OptType> collectionOptTypes = EnumSet.of(OptType.MutatorAdd, OptType.MutatorRemove,
			OptType.ObserverContains, OptType.ObserverSize, OptType.ObserverIterator);

	/**
	 * Only static helpers: the class is never instantiated.
	 */
	private DClassUtils() {
	}

	/* ---------------- fields and domain constraints ---------------- */

	public static int getDomainConstraintSize() {
		// Counts the elements declared by the DomainConstraint annotation type.
		return dcClass.getDeclaredMethods().length;
	}

	/**
	 * @return field name -> constraint, superclass fields first when {@code inherited}; null when the
	 *         class is not a domain class
	 */
	public static Map<String, DomainConstraint> getDomainConstraints(Class<?> c, boolean inherited) {
		// Every field here carries the constraint, so no value in the map is null.
		Collection<Field> attribs = getDomainAttributes(c, inherited);
		if (attribs == null)
			return null;
		Map<String, DomainConstraint> dcMap = new LinkedHashMap<>();
		for (Field f : attribs)
			dcMap.put(f.getName(), f.getAnnotation(dcClass));
		return dcMap;
	}

	public static Collection<Field> getDomainAttributes(Class<?> c, boolean inherited) {
		Collection<Field> fields = getFields(c, inherited);
		if (fields == null)
			return null;
		// getFields returns a new list, so removeIf only changes this local copy. An empty result
		// becomes null, never an empty list.
		fields.removeIf(f -> !f.isAnnotationPresent(dcClass));
		return fields.isEmpty() ? null : fields;
	}

	public static Collection<Field> getFields(Class<?> c, boolean inherited) {
		List<Field> fields = new ArrayList<>();
		// Superclass fields come first. Synthetic fields are kept, unlike in countDeclaredFields.
		for (Class<?> k : getHierarchy(c, inherited))
			fields.addAll(Arrays.asList(k.getDeclaredFields()));
		return fields.isEmpty() ? null : fields;
	}

	public static Field getField(Class<?> c, String name, boolean inherited) {
		List<Class<?>> classes = getHierarchy(c, inherited);
		// the class itself first, then up its superclasses
		for (int i = classes.size() - 1; i >= 0; i--) {
			// The first declaration found wins, so a field hides a superclass field of the same
			// name.
			try {
				return classes.get(i).getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// not declared here
			}
		}
		return null;
	}

	public static int countDeclaredFields(Class<?> c) {
		int count = 0;
		// Synthetic fields, such as an inner class's reference to its enclosing instance, are not
		// counted.
		for (Field f : c.getDeclaredFields())
			if (!f.isSynthetic())
				count++;
		return count;
	}

	public static int countDeclaredMethods(Class<?> c) {
		int count = 0;
		for (Method m : c.getDeclaredMethods())
			if (!m.isSynthetic())
				count++;
		return count;
	}

	/* ---------------- operations ---------------- */

	/** @return a method's name; a constructor's class simple name */
	public static String getOperationSimpleName(Executable op) {
		if (op == null)
			return null;
		// Constructor.getName is fully qualified. The simple name lets operations of classes in
		// different packages match.
		return (op instanceof Constructor) ? op.getDeclaringClass().getSimpleName() : op.getName();
	}

	/** @return a method's return type; null for a constructor */
	public static Class<?> getOperationReturnType(Executable op) {
		return (op instanceof Method) ? ((Method) op).getReturnType() : null;
	}

	public static Collection<Executable> getDeclaredOperations(Class<?> c) {
		// A mask of 0 keeps every non-synthetic operation, since x & 0 == 0 always.
		return getDeclaredOperationsWithFilter(c, 0);
	}

	public static Collection<Executable> getDeclaredOperations(Class<?> c, String[] names) {
		// Null names give an empty set, so nothing matches and the result is null.
		return getDeclaredOperationsNamed(c, (names == null) ? new HashSet<>() : new HashSet<>(Arrays.asList(names)));
	}

	/**
	 * @return the declared operations of {@code c} whose simple name is that of one of {@code ops}
	 *         (whatever their parameters, so that a wrongly typed operation is still found); null when none
	 */
	public static Collection<Executable> getDeclaredOperations(Class<?> c, Collection<Executable> ops) {
		Set<String> names = new HashSet<>();
		if (ops != null)
			for (Executable op : ops)
				names.add(getOperationSimpleName(op));
		return getDeclaredOperationsNamed(c, names);
	}

	/** @return the non-synthetic declared operations having all the {@code modifiers} bits; null when none */
	public static Collection<Executable> getDeclaredOperationsWithFilter(Class<?> c, int modifiers) {
		if (c == null)
			return null;
		List<Executable> opts = new ArrayList<>(Arrays.asList(c.getDeclaredConstructors()));
		opts.addAll(Arrays.asList(c.getDeclaredMethods()));
		// Every bit must be set: Modifier.PUBLIC | Modifier.STATIC keeps only public static
		// operations. The list is new and mutable, which callers rely on for removeIf.
		opts.removeIf(op -> op.isSynthetic() || (op.getModifiers() & modifiers) != modifiers);
		return opts.isEmpty() ? null : opts;
	}

	/**
	 * @return the operation of {@code c} (declared, or inherited public) matching {@code op} by simple
	 *         name and parameter types' simple names; null when none
	 */
	public static Executable getOperation(Class<?> c, Executable op) {
		if (c == null || op == null)
			return null;
		List<Executable> candidates = new ArrayList<>();
		if (op instanceof Constructor) {
			candidates.addAll(Arrays.asList(c.getDeclaredConstructors()));
		} else {
			candidates.addAll(Arrays.asList(c.getDeclaredMethods()));
			// getMethods adds inherited public methods after the declared ones, so a declaration
			// of c itself is matched first.
			candidates.addAll(Arrays.asList(c.getMethods()));
		}
		String name = getOperationSimpleName(op);
		for (Executable e : candidates) {
			// A constructor only matches when both classes have the same simple name, since that
			// is its operation name.
			if (!e.isSynthetic() && name.equals(getOperationSimpleName(e)) && matchParamTypes(e, op))
				return e;
		}
		return null;
	}

	/** @return the operations of {@code c} that match those of {@code ops}; an empty list when none */
	public static Collection<Executable> getOperations(Class<?> c, Collection<Executable> ops) {
		// Operations with no match are skipped, so the result may be shorter than ops and is never
		// null.
		List<Executable> found = new ArrayList<>();
		if (ops != null) {
			for (Executable op : ops) {
				Executable e = getOperation(c, op);
				if (e != null)
					found.add(e);
			}
		}
		return found;
	}

	public static Collection<Executable> getAnnotatedOperations(Class<?> c, Class<? extends Annotation> annoType) {
		Collection<Executable> opts = getDeclaredOperations(c);
		if (opts == null)
			return null;
		opts.removeIf(op -> !op.isAnnotationPresent(annoType));
		return opts.isEmpty() ? null : opts;
	}

	public static boolean hasAnnotatedFields(Class<?> c, Class<? extends Annotation> annoType) {
		// Inherited fields count here, while hasAnnotatedOpts looks only at operations that c
		// declares.
		Collection<Field> fields = getFields(c, true);
		if (fields != null)
			for (Field f : fields)
				if (f.isAnnotationPresent(annoType))
					return true;
		return false;
	}

	public static boolean hasAnnotatedOpts(Class<?> c, Class<? extends Annotation> annoType) {
		return getAnnotatedOperations(c, annoType) != null;
	}

	/* ---------------- methods by @DOpt, @AttrRef or name ---------------- */

	public static Method getAnnotatedMethodFor(Class<?> c, OptType type) {
		return getDOptMethod(c, type, null);
	}

	public static Method getObserverFor(Class<?> c, String attr) {
		return getDOptMethod(c, OptType.Observer, attr);
	}

	public static Method getMutatorFor(Class<?> c, String attr) {
		return getDOptMethod(c, OptType.Mutator, attr);
	}

	/** @return the method of that name declared by the class itself, the parameterless one if overloaded; null */
	public static Method getMethod(Class<?> c, String name) {
		// Only methods declared by c itself are searched. Among overloads without a parameterless
		// one, the first in getDeclaredMethods order is taken, and that order is unspecified.
		Method found = null;
		for (Method m : c.getDeclaredMethods()) {
			if (m.isSynthetic() || !m.getName().equals(name))
				continue;
			if (m.getParameterCount() == 0)
				return m;
			if (found == null)
				found = m;
		}
		return found;
	}

	/** @return the one-parameter method of {@code @DOpt} type named {@code s}, else the method named {@code s}; null */
	public static Method getMethodByTypeOrName(Class<?> c, String s) {
		// A one-parameter @DOpt match returns at once. A match by name is only a fallback, kept
		// until the loop ends.
		Method named = null;
		for (Method m : getAllMethods(c)) {
			DOpt opt = m.getAnnotation(DOpt.class);
			if (m.getParameterCount() == 1 && opt != null && opt.type().name().equals(s))
				return m;
			// among the methods named s, prefer one with a single parameter
			if (m.getName().equals(s) && (named == null || (named.getParameterCount() != 1 && m.getParameterCount() == 1)))
				named = m;
		}
		return named;
	}

	public static Method getRepOkMethod(Class<?> c) {
		// Both spellings are accepted. The methods of c itself are searched before those of its
		// superclasses.
		for (Method m : getAllMethods(c))
			if (m.getParameterCount() == 0 && (m.getName().equals("repOK") || m.getName().equals("repOk")))
				return m;
		return null;
	}

	public static boolean isRetTypeCheckExcl(Executable op) {
		DOpt opt = op.getAnnotation(DOpt.class);
		// This is true only for a @DOpt of type Mutator, and false for an unannotated operation.
		return opt != null && opt.type() == OptType.Mutator;
	}

	/** @return the annotations of {@code op} from the course library package (DOpt, AttrRef); null when none */
	public static List<Annotation> getDomainMethodAnnotations(Executable op) {
		List<Annotation> anos = new ArrayList<>();
		// Any annotation from the package of DOpt counts, not only DOpt and AttrRef.
		for (Annotation a : op.getAnnotations())
			if (a.annotationType().getPackageName().equals(DOpt.class.getPackageName()))
				anos.add(a);
		return anos.isEmpty() ? null : anos;
	}

	public static Collection<Annotation> getAssessableAnnotations(Field field) {
		Annotation[] anos = field.getAnnotations();
		// All annotations of the field are returned, unfiltered, in a new list.
		return (anos.length == 0) ? null : new ArrayList<>(Arrays.asList(anos));
	}

	/* ---------------- constructors and objects ---------------- */

	/**
	 * @return the public constructor whose parameters all carry {@code @AttrRef} and name exactly the
	 *         non-optional attributes of {@code dcMap}; null
	 */
	public static Constructor<?> getRequiredConstructor(Class<?> c, Map<String, DomainConstraint> dcMap) {
		// With dcMap null or without required attributes, the set is empty and the public
		// no-argument constructor matches, since its refs list is empty.
		Set<String> required = new HashSet<>();
		if (dcMap != null)
			for (Map.Entry<String, DomainConstraint> e : dcMap.entrySet())
				if (!e.getValue().optional())
					required.add(e.getKey());
		// Only public constructors are searched, in unspecified order. The first match wins.
		for (Constructor<?> cons : c.getConstructors()) {
			List<String> refs = getAttrRefs(cons);
			// The order of the @AttrRef names is irrelevant. The size check rejects a repeated
			// name: refs [a, a] do not match required {a}.
			if (refs != null && refs.size() == required.size() && required.equals(new HashSet<>(refs)))
				return cons;
		}
		return null;
	}

	public static Constructor<?> getRequiredConstructor(Class<?> c) {
		return getRequiredConstructor(c, getDomainConstraints(c, true));
	}

	/** @return the public constructor with most parameters, at least one, each referring to one of {@code attrs}; null */
	public static Constructor<?> getConstructor(Class<?> c, Collection<String> attrs) {
		Constructor<?> best = null;
		for (Constructor<?> cons : c.getConstructors()) {
			List<String> refs = getAttrRefs(cons);
			// On equal parameter counts the constructor found first is kept, since the comparison
			// is strict.
			if (refs != null && !refs.isEmpty() && attrs.containsAll(refs)
					&& (best == null || cons.getParameterCount() > best.getParameterCount()))
				best = cons;
		}
		return best;
	}

	public static Constructor<?> getDefaultConstructor(Class<?> c) {
		try {
			// Only a public no-argument constructor is found here, unlike createObject, which also
			// takes a non-public one.
			return c.getConstructor();
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	public static Object createObject(Class<?> c) throws NotPossibleException {
		return createObject(c, null);
	}

	/**
	 * Create an object of {@code c} by the constructor whose {@code @AttrRef} names are exactly the keys of
	 * {@code vals}, passing the values in parameter order (the no-argument constructor for no values).
	 */
	public static Object createObject(Class<?> c, Map<String, Object> vals) throws NotPossibleException {
		Constructor<?> cons = null;
		Object[] args = new Object[0];
		if (vals == null || vals.isEmpty()) {
			try {
				// Any visibility is accepted; trySetAccessible below opens a non-public
				// constructor.
				cons = c.getDeclaredConstructor();
			} catch (NoSuchMethodException e) {
				// reported below
			}
		} else {
			// The first declared constructor whose @AttrRef names equal the keys of vals is used.
			for (Constructor<?> k : c.getDeclaredConstructors()) {
				List<String> refs = getAttrRefs(k);
				if (refs != null && refs.size() == vals.size() && vals.keySet().equals(new HashSet<>(refs))) {
					cons = k;
					// Values follow the parameter order: for (@AttrRef("name") String,
					// @AttrRef("age") int) and vals {age=3, name="A"}, args are ["A", 3].
					args = refs.stream().map(vals::get).toArray();
					break;
				}
			}
		}
		if (cons == null)
			throw notPossible("createObject", "no constructor of ", c.getName(), " for attributes ",
					(vals == null) ? "{}" : vals.keySet());
		try {
			// The result is ignored. When access stays denied, newInstance throws
			// IllegalAccessException, which is reported below.
			cons.trySetAccessible();
			return cons.newInstance(args);
		} catch (InvocationTargetException e) {
			// The message reports the constructor's own exception, not its reflective wrapper.
			throw notPossible("createObject", "constructor of ", c.getName(), " threw ", e.getCause(), " for ", vals);
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw notPossible("createObject", "failed to create object of ", c.getName(), ": ", e);
		}
	}

	/**
	 * Invoke {@code m} on {@code obj}. One datum for a method of several parameters is the
	 * {@code Object[]} of its arguments.
	 * 
	 * @return the method's result or, when the call throws, the thrown exception (the method's own, not
	 *         the reflective wrapper), which callers score as the actual result
	 */
	public static Object invokeMethod(Object obj, Method m, Object... args) {
		Object[] callArgs = args;
		// A single Object[] argument for a method of several parameters is spread: wrapping {1, 2}
		// calls m(1, 2). A one-parameter method gets the array itself.
		if (args != null && args.length == 1 && args[0] instanceof Object[] && m.getParameterCount() > 1)
			callArgs = (Object[]) args[0];
		m.trySetAccessible();
		try {
			return m.invoke(obj, callArgs);
		} catch (InvocationTargetException e) {
			return e.getCause();
		} catch (IllegalAccessException | IllegalArgumentException | NullPointerException e) {
			// the call itself failed (e.g. arguments not fitting the parameters): that is the result too
			return e;
		}
	}

	/* ---------------- classes ---------------- */

	public static Class<?> loadClass(ClassLoader loader, String name) {
		if (name == null)
			return null;
		try {
			// Static initialisers run here. LinkageError also covers a failed initialiser, so such
			// a class yields null.
			return Class.forName(name, true, (loader != null) ? loader : DClassUtils.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	/** @return the name of {@code c} without the {@code pkg.} prefix, e.g. {@code model.Person} */
	public static String getRelativeClassName(String pkg, Class<?> c) {
		String name = c.getName();
		// The dot must follow the package: "a.b" does not strip "a.bc.X".
		if (pkg == null || pkg.isEmpty() || !name.startsWith(pkg + "."))
			return name;
		return name.substring(pkg.length() + 1);
	}

	public static boolean isArrayType(Class<?> c) {
		return c != null && c.isArray();
	}

	public static boolean isGenericType(Field field) {
		return field.getGenericType() instanceof ParameterizedType;
	}

	/** @return whether {@code simpleName} is String, Object or a primitive wrapper of java.lang */
	public static boolean isBasicJavaType(String simpleName) {
		Class<?> t = basicTypes.get(simpleName);
		// Primitives are excluded: "int" gives false, while "Integer", "String" and "Object" give
		// true.
		return "Object".equals(simpleName) || (t != null && !t.isPrimitive());
	}

	/** @return whether the constraint type (generic arguments ignored) names a java.util Collection */
	public static boolean isCollectionType(String type) {
		if (type == null)
			return false;
		int genIdx = type.indexOf('<');
		// Generic arguments are dropped: "java.util.Set<T>" becomes "java.util.Set" and
		// "List<String>" becomes "List".
		String name = ((genIdx > -1) ? type.substring(0, genIdx) : type).trim();
		if (!name.startsWith(JAVA_UTIL))
			name = JAVA_UTIL + name;
		// A null loader means the class loader of DClassUtils.
		Class<?> c = loadClass(null, name);
		return c != null && Collection.class.isAssignableFrom(c);
	}

	public static boolean isCollectionDomainClass(Class<?> c) {
		Collection<Executable> opts = getDeclaredOperations(c);
		if (opts != null) {
			for (Executable op : opts) {
				DOpt opt = op.getAnnotation(DOpt.class);
				// One operation of a collection type is enough.
				if (opt != null && collectionOptTypes.contains(opt.type()))
					return true;
			}
		}
		return false;
	}

	/** @return Asc for a collection domain class whose domain attribute is a SortedSet; otherwise null */
	public static SortOrder getIfCollectionSortOrder(Class<?> c) {
		if (!isCollectionDomainClass(c))
			return null;
		// Only Asc is ever returned, and only for a SortedSet attribute. A plain Set or List gives
		// null.
		Collection<Field> attribs = getDomainAttributes(c, true);
		if (attribs != null)
			for (Field f : attribs)
				if (SortedSet.class.isAssignableFrom(f.getType()))
					return SortOrder.Asc;
		return null;
	}

	public static boolean hasInnerClassTyped(Class<?> c, Class<?> type) {
		return getInnerClassTyped(c, type) != null;
	}

	/** @return a nested class of {@code c} assignable to {@code type} (e.g. the generator of an iteration abstraction); null */
	public static Class<?> getInnerClassTyped(Class<?> c, Class<?> type) {
		// Only member classes are searched; anonymous and local classes are not among
		// getDeclaredClasses.
		for (Class<?> inner : c.getDeclaredClasses())
			if (type.isAssignableFrom(inner))
				return inner;
		return null;
	}

	/* ---------------- conversion of test data ---------------- */

	/**
	 * Convert {@code s} to a value of the basic type named {@code typeName}: a primitive or its wrapper,
	 * String, or an array of these (elements separated by ',').
	 */
	public static Object convertToBasicTypeValue(String s, String typeName) throws NotPossibleException {
		Class<?> type = getBasicType(typeName);
		// A name such as "Person" is unknown. "int[]" and "String[]" are accepted.
		if (type == null)
			throw notPossible("convertToBasicTypeValue", "unknown type: ", typeName);
		return convertValue(s, type);
	}

	/** As {@link #convertToBasicTypeValue(String, String)} by class, plus enums (by constant name). */
	public static Object convertToTypeValue(String s, Class<?> type) throws NotPossibleException {
		return convertValue(s, type);
	}

	/**
	 * Convert {@code val} by the declared type of {@code field}; a collection with a generic element type
	 * is made of the ','-separated elements.
	 */
	public static Object convertToAttribValue(String val, Field field, DomainConstraint dc) throws NotPossibleException {
		Class<?> type = field.getType();
		if (Collection.class.isAssignableFrom(type) && isGenericType(field)) {
			// "null" gives a null collection, whereas "" gives an empty one.
			if (val == null || val.equals(NULL))
				return null;
			Type elType = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
			// A type variable or a nested generic such as List<List<String>> is rejected.
			if (!(elType instanceof Class))
				throw notPossible("convertToAttribValue", "unsupported element type of ", field, ": ", elType);
			Collection<Object> col = newCollection(type);
			// "a,,b" gives three elements, the middle one "".
			if (!val.isEmpty())
				for (String el : val.split(ELEMENT_SEPARATOR, -1))
					col.add(convertValue(el, (Class<?>) elType));
			return col;
		}
		// an untyped field takes the basic type that its constraint names
		if (type == Object.class && dc != null && getBasicType(dc.type()) != null)
			return convertToBasicTypeValue(val, dc.type());
		// An Object field whose constraint names an unknown type reaches convertValue, which
		// throws "unsupported type".
		return convertValue(val, type);
	}

	/* ---------------- helpers ---------------- */

	/** @return {@code c} and, when {@code inherited}, its superclasses below Object, topmost first */
	private static List<Class<?>> getHierarchy(Class<?> c, boolean inherited) {
		// A LinkedList supports addFirst, so the topmost superclass ends up first. Object and
		// interfaces are never included.
		LinkedList<Class<?>> classes = new LinkedList<>();
		if (c == null)
			return classes;
		classes.add(c);
		if (inherited)
			for (Class<?> k = c.getSuperclass(); k != null && k != Object.class; k = k.getSuperclass())
				classes.addFirst(k);
		return classes;
	}

	/** @return the non-synthetic methods declared by {@code c}, then by its superclasses */
	private static List<Method> getAllMethods(Class<?> c) {
		List<Class<?>> classes = getHierarchy(c, true);
		List<Method> methods = new ArrayList<>();
		// Walks backwards so that c's own methods come first. An overriding method then precedes
		// the one it overrides in first-match lookups.
		for (int i = classes.size() - 1; i >= 0; i--)
			for (Method m : classes.get(i).getDeclaredMethods())
				if (!m.isSynthetic())
					methods.add(m);
		return methods;
	}

	/** @return the first method of {@code @DOpt} type {@code type} and, if {@code attr} is given, {@code @AttrRef(attr)}; null */
	private static Method getDOptMethod(Class<?> c, OptType type, String attr) {
		for (Method m : getAllMethods(c)) {
			DOpt opt = m.getAnnotation(DOpt.class);
			AttrRef ref = m.getAnnotation(AttrRef.class);
			// With attr null, any @AttrRef, or none at all, is accepted.
			if (opt != null && opt.type() == type && (attr == null || (ref != null && ref.value().equals(attr))))
				return m;
		}
		return null;
	}

	private static Collection<Executable> getDeclaredOperationsNamed(Class<?> c, Set<String> names) {
		Collection<Executable> opts = getDeclaredOperations(c);
		if (opts == null)
			return null;
		// Constructors are kept under their class's simple name.
		opts.removeIf(op -> !names.contains(getOperationSimpleName(op)));
		return opts.isEmpty() ? null : opts;
	}

	private static boolean matchParamTypes(Executable op1, Executable op2) {
		Class<?>[] types1 = op1.getParameterTypes();
		Class<?>[] types2 = op2.getParameterTypes();
		if (types1.length != types2.length)
			return false;
		// Simple names only: a.Person matches b.Person, while int and Integer never match.
		for (int i = 0; i < types1.length; i++)
			if (!types1[i].getSimpleName().equals(types2[i].getSimpleName()))
				return false;
		return true;
	}

	/** @return the {@code @AttrRef} values of the parameters of {@code op} in order; null when one has none */
	private static List<String> getAttrRefs(Executable op) {
		List<String> refs = new ArrayList<>();
		for (Parameter p : op.getParameters()) {
			AttrRef ref = p.getAnnotation(AttrRef.class);
			// One parameter without @AttrRef makes the whole operation unusable. Zero parameters
			// give an empty list, not null.
			if (ref == null)
				return null;
			refs.add(ref.value());
		}
		return refs;
	}

	/** @return the basic type (or array of one) of that simple name; null when unknown */
	private static Class<?> getBasicType(String name) {
		if (name == null)
			return null;
		name = name.trim();
		if (name.endsWith(ARRAY_SUFFIX)) {
			Class<?> component = getBasicType(name.substring(0, name.length() - ARRAY_SUFFIX.length()));
			// The recursion handles any depth: "int[][]" gives int[][].class.
			return (component == null) ? null : component.arrayType();
		}
		return basicTypes.get(name);
	}

	private static Object convertValue(String s, Class<?> type) throws NotPossibleException {
		if (s == null || s.equals(NULL)) {
			// Within arrays too: "1,null" fails for int[] but gives a null element for Integer[].
			if (type.isPrimitive())
				throw notPossible("convertValue", "null for primitive type ", type);
			return null;
		}
		if (type.isArray()) {
			Class<?> component = type.getComponentType();
			// An empty string gives a zero-length array, not one empty element.
			String[] els = s.isEmpty() ? new String[0] : s.split(ELEMENT_SEPARATOR, -1);
			Object arr = Array.newInstance(component, els.length);
			for (int i = 0; i < els.length; i++)
				Array.set(arr, i, convertValue(els[i], component));
			return arr;
		}
		// Strings are kept untrimmed. Every other type is trimmed, so " 5" gives 5.
		if (type == String.class)
			return s;
		String v = s.trim();
		if (type.isEnum()) {
			// Matching is by exact, case-sensitive constant name.
			for (Object k : type.getEnumConstants())
				if (((Enum<?>) k).name().equals(v))
					return k;
			throw notPossible("convertValue", "no constant ", v, " in enum ", type.getName());
		}
		// A value out of range, such as "128" for byte, or a fraction such as "1.5" for int,
		// throws NumberFormatException and is reported.
		try {
			if (type == int.class || type == Integer.class)
				return Integer.valueOf(v);
			if (type == long.class || type == Long.class)
				return Long.valueOf(v);
			if (type == short.class || type == Short.class)
				return Short.valueOf(v);
			if (type == byte.class || type == Byte.class)
				return Byte.valueOf(v);
			if (type == double.class || type == Double.class)
				return Double.valueOf(v);
			if (type == float.class || type == Float.class)
				return Float.valueOf(v);
		} catch (NumberFormatException e) {
			throw notPossible("convertValue", "not a ", type.getSimpleName(), ": ", s);
		}
		if (type == boolean.class || type == Boolean.class) {
			// Only "true" or "false", in any case, are accepted. Boolean.valueOf alone would turn
			// "yes" into false.
			if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false"))
				return Boolean.valueOf(v);
		} else if (type == char.class || type == Character.class) {
			// The raw string is tried first: " " gives a space, while " a " gives 'a' after
			// trimming.
			if (s.length() == 1 || v.length() == 1)
				return (s.length() == 1) ? s.charAt(0) : v.charAt(0);
		} else {
			throw notPossible("convertValue", "unsupported type: ", type.getName());
		}
		throw notPossible("convertValue", "not a ", type.getSimpleName(), ": ", s);
	}

	/** @return a new empty collection of {@code type}, or of a standard implementation of it */
	@SuppressWarnings("unchecked")
	private static Collection<Object> newCollection(Class<?> type) throws NotPossibleException {
		try {
			// A concrete class needs a no-argument constructor. Without one, NoSuchMethodException
			// is reported as not possible.
			if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers()))
				return (Collection<Object>) type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw notPossible("newCollection", "failed to create collection of ", type.getName(), ": ", e);
		}
		// The first instance of type wins: Collection and List give ArrayList, Set gives
		// LinkedHashSet, SortedSet gives TreeSet, and Queue or Deque gives ArrayDeque.
		for (Collection<Object> col : Arrays.<Collection<Object>>asList(new ArrayList<>(), new LinkedHashSet<>(),
				new TreeSet<>(), new ArrayDeque<>()))
			if (type.isInstance(col))
				return col;
		throw notPossible("newCollection", "unsupported collection type: ", type.getName());
	}

	private static NotPossibleException notPossible(String method, Object... parts) {
		StringBuilder msg = new StringBuilder(thisCls).append('.').append(method).append(": ");
		for (Object p : parts)
			msg.append(p);
		return new NotPossibleException(msg.toString());
	}
}
