package com.galdafen.coverage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Processor for coverage classes.
 * <p>
 * Coverage classes are plain Java classes annotated with {@link Coverage},
 * which define coverage structure.
 */
public class CoverageProcessor {

	private static Map<Class<?>, ReflectedCoverageStructure> structs 
				= new HashMap<Class<?>, ReflectedCoverageStructure>();

	private static Map<Class<?>, LinkedHashMap<String, Field>> fields
				= new HashMap<Class<?>, LinkedHashMap<String,Field>>();

	private static Map<Class<?>, Boolean> checkedClasses =
				new HashMap<Class<?>, Boolean>();

	/**
	 * Check that class is a valid coverage class.
	 * 
	 * @param clazz class to check.
	 * @param strict Strict condition (no strings fields and no recursions)
	 * 
	 * @throws IllegalArgumentException on validation failure.
	 */
	public static void checkClass(Class<?> clazz, boolean strict) 
					throws IllegalArgumentException {
		if(cacheCheck(clazz, strict)) return;
		checkClass(clazz, strict, new HashSet<Class<?>>());
	}

	private static boolean cacheCheck(Class<?> clazz, boolean strict) {
		// A cached value records whether the class passed the strict check. A non-strict request
		// accepts any entry, while a strict request needs true.
		Boolean cached =  checkedClasses.get(clazz);
		if(cached != null)
			return !strict || cached;
		else
			return false;
	}

	private static void markChecked(Class<?> clazz, boolean strict) {
		Boolean cached =  checkedClasses.get(clazz);
		// Only upgrades from non-strict to strict, and never downgrades.
		if(cached == null || strict && !cached)
			checkedClasses.put(clazz, strict);
	}

	private static void checkClass(Class<?> clazz, boolean strict, HashSet<Class<?>> dejaVu) 
				throws IllegalArgumentException {

		if(cacheCheck(clazz, strict)) return;
		// dejaVu holds the classes on the current nesting path, and recursion is rejected in both
		// modes.
		if(!dejaVu.add(clazz))
			throw new IllegalArgumentException("Recursive coverage " + clazz.getName());

		CoverageCombinator comb = getCombinator(clazz);
		if(comb != CoverageCombinator.PRODUCT && comb != CoverageCombinator.UNION)
			throw new IllegalArgumentException("No combinator defined for " + clazz);

		// Enum constants are the values themselves, so their fields are not inspected.
		if(clazz.isEnum()) {
			if(clazz.getEnumConstants().length == 0)
				throw new IllegalArgumentException("Invalid coverage class: " + clazz
							+ " is empty enum (use CoverageBase instead)");
		} else {
			if(clazz.isArray())
				throw new IllegalArgumentException("Invalid coverage class: " + clazz
							+ " is array");
			if(clazz.isPrimitive())
				throw new IllegalArgumentException("Invalid coverage class: " + clazz
							+ " is non-boolean primitive");

			if(Modifier.isAbstract(clazz.getModifiers()))
				throw new IllegalArgumentException("Invalid coverage class: " + clazz
							+ " is abstract");

			for(Field f : getUsedFields(clazz)) {
				Class<?> t = f.getType();
				if(t == boolean.class) {
					if(comb != CoverageCombinator.PRODUCT)
						throw new IllegalArgumentException("boolean field " 
									+ f.getName()
									+ " in UNION coverage " + clazz);
				} else if(t == String.class) {
					// String values cannot be listed, so they are allowed only in non-strict mode
					// and are never recursed into.
					if(strict)
						throw new IllegalArgumentException("String field " 
									+ f.getName()
									+ " in " + clazz + " prevents exhaustive enumeration");
				} else
					checkClass(f.getType(), strict, dejaVu);
			}
		}
		// Removed on the way out, so a type used by two sibling fields is not taken for recursion.
		dejaVu.remove(clazz);
		markChecked(clazz, strict);
	}

	static Coverage checkAnnotation(Class<?> clazz) throws IllegalArgumentException {
		Coverage c = clazz.getAnnotation(Coverage.class);
		if(c == null)
			throw new IllegalArgumentException("Non-coverage class: " + clazz.getName());
		return c;
	}

	/**
	 * Get target aspect name for class (from {@link Coverage#aspect()}).
	 * Equivalent to finding annotation {@link Coverage} on clazz or any of its superclasses
	 * and reading its {@code aspect} element.
	 * 
	 * @param clazz coverage class.
	 * @return target aspect name.
	 * @throws IllegalArgumentException if annotation is not present.
	 */
	public static String getTargetAspect(Class<?> clazz) throws IllegalArgumentException {
		Coverage ann = checkAnnotation(clazz);
		String aspect;
		// Walks up while superclasses carry @Coverage, returning the first non-empty aspect. For
		// example, a class with an empty aspect extending one with aspect "A" gets "A".
		do {
			aspect = ann.aspect();
			if(aspect.length() > 0) return aspect;
			clazz = clazz.getSuperclass();
			ann = clazz.getAnnotation(Coverage.class);
		} while(ann != null);
		return "";
	}

	/**
	 * Get coverage structure name for class (from {@link Coverage#name()}).
	 * If annotation {@link Coverage} is not present, throws exception;
	 * if its {@code name} element is an empty string, returns class
	 * (<b>simple</b>) name.
	 * 
	 * @param clazz coverage class.
	 * @return structure name.
	 * @throws IllegalArgumentException if annotation is not present.
	 */
	public static String getStructName(Class<?> clazz) throws IllegalArgumentException {
		Coverage c = checkAnnotation(clazz);
		String name = c.name();
		if("".equals(name)) return clazz.getSimpleName();
		return name;
	}

	/**
	 * Convert coverage class to structure and cache the result.
	 * <p>
	 * <em>Note: do not change structures returned by this method</em>:
	 * the same cached instance is returned on subsequent calls.
	 * 
	 * @param clazz coverage class.
	 * @return generated or cached structure.
	 */
	public static CoverageStructure toStructure(Class<?> clazz) throws IllegalArgumentException {
		// The same instance is returned for a class on every call.
		ReflectedCoverageStructure str = structs.get(clazz);
		if(str != null) return str;

		str = new ReflectedCoverageStructure(getTargetAspect(clazz),
					getStructName(clazz),
					clazz);

		structs.put(clazz, str);
		return str;
	}

	/**
	 * Get cached structure corresponding to a coverage class.
	 * 
	 * @param clazz coverage class.
	 * @return cached structure if present and {@code null} otherwise.
	 */
	public static CoverageStructure toExistingStructure(Class<?> clazz) {
		return structs.get(clazz);
	}

	static class ReflectedCoverageStructure extends CoverageStructure {
		Class<?> clazz;

		ReflectedCoverageStructure(String aspect,
					String name,
					Class<?> clazz) 
				throws IllegalArgumentException {
			super(aspect, name);
			this.clazz = clazz;

			addCEs(createRoot(), clazz, checkAnnotation(clazz).flatten());
		}
	}	

	static void addCEs(CoverageElement forParent,
				Class<?> clazz, 
				boolean flatten) 
			throws IllegalArgumentException {
		// The strict check guarantees that no String field reaches the element builder.
		checkClass(clazz, true);

		Collection<Field> fields = getUsedFields(clazz);
		
		ArrayList<CoverageElement> result = new ArrayList<CoverageElement>(fields.size());
		CoverageElement elem;
		for(Field f : fields) {
			elem = new CoverageElement(nameFor(f));
			// Enum constants become leaves. Boolean fields get exactly the two children false and
			// true.
			if(!clazz.isEnum()) {
				if(f.getType() == boolean.class) {
					elem.setChildren(new CoverageElement[] { 
								new CoverageElement("false"),
								new CoverageElement("true")
							});
				} else
					addCEs(elem, f.getType(), flatten || getFlattenField(f));
			}
			result.add(elem);
		}

		switch(getCombinator(clazz)) {
		case UNION:
			break;
		case PRODUCT:
			String[] prefixes = new String[fields.size()];
			int i = 0;
			for(Field f : fields) { prefixes[i] = prefixFor(f); i++; }

			product(result, prefixes);
			break;
		case INHERIT:
		default:
			throw invalidCombinator(clazz);
		}

		// Flattening replaces the subtree with its leaves, named by their name path joined with ",
		// ", for example {"a","b"} becomes "a, b". They become direct children of forParent.
		if(flatten) {
			ArrayList<CoverageElement> leaves = new ArrayList<CoverageElement>();
			for(CoverageElement el : result)
				appendLeaves(leaves, el);
			result = leaves;

			for(CoverageElement el : result) {
				el.name = join(el.getNamePath(), ", ").intern();
				el.parent = null;
			}
		}
		forParent.setChildren(result);
	}

	static String join(String[] array, String separator) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < array.length; i++) {
			if(i > 0) sb.append(separator);
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * Builds the product tree in place. Each element in elems stands for one field, and its
	 * children are that field's alternatives. On return, elems holds the top level, and each
	 * root-to-leaf path picks one value per field. For example, a(x,y) and b(p,q) give x{p,q} and
	 * y{p,q}, which is four leaves.
	 */
	private static void product(ArrayList<CoverageElement> elems, String[] prefixes) {
		if(elems.size() == 0 || elems.size() == 1) return;

		// Leading fields with no alternatives are skipped. The first field that has children
		// supplies the top level, so the skipped fields' prefixes are never applied.
		int first = 0;
		CoverageElement[] res;
		do {
			res = elems.get(first).getChildren();
			if(res.length > 0) break;
			first++;
		} while(first < elems.size());
		if(res.length == 0) {
			elems.clear(); // invalid combination
			return;
		}

		for(int j = 0; j < res.length; j++) {
			// The parent is cleared so that these elements can be reattached to the caller's
			// parent through setChildren.
			res[j].parent = null;
			
			res[j].name = (prefixes[first] + res[j].name).intern();
		}
		List<CoverageElement> currentLeaves = new ArrayList<CoverageElement>();
		CoverageElement leaf;
		CoverageElement newCE;
		CoverageElement [] nextComponent;
		for(int i = first + 1; i < elems.size(); i++) {
			// Leaves are collected again on each pass, because the previous pass hung children
			// under the old leaves and those are now deeper.
			currentLeaves.clear();
			appendLeaves(currentLeaves, elems.get(first));
			nextComponent = elems.get(i).getExtendedChildren();
			for(Iterator<CoverageElement> leafItr = currentLeaves.iterator(); leafItr.hasNext();) {
				leaf = leafItr.next();
				for(CoverageElement ce : nextComponent) {
					// Each leaf gets its own deep clone, because an element can have only one
					// parent.
					newCE = ce.deepClone();
					
					newCE.name = (prefixes[i] + newCE.name).intern();	
					leaf.addChildInternal(newCE);
				}
			}
		}

		elems.clear();
		for(int i = 0; i < res.length; i++)
			elems.add(res[i]);
	}

	private static void appendLeaves(List<CoverageElement> r, CoverageElement elem) {
		if(elem.isLeaf())
			r.add(elem);
		for(CoverageElement ch : elem.getChildren())
			appendLeaves(r, ch);
	}

	/**
	 * Find child of structure specified by dotted path.
	 * <p>
	 * Path elements with object fields are named using
	 * corresponding field names.
	 * 
	 * @param str the structure.
	 * @param dotPath dot-separated path to child element.
	 * @return requested element or {@code null} if not found.
	 */
	public static CoverageElement findElement(CoverageStructure str, String dotPath) {
		if(!(str instanceof ReflectedCoverageStructure))
			return null;
		ReflectedCoverageStructure rcs = (ReflectedCoverageStructure)str;
		try {
			// The path is split on a literal dot. Both a path that cannot be converted and a
			// foreign structure give null.
			String[] cePath = toCEPath(rcs.clazz, dotPath.split("\\."));
			return str.findElement(cePath);
		} catch(IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Same as {@link #findElement(CoverageStructure, String) findElement(toStructure(clazz), dotPath)}
	 * 
	 * @param clazz coverage class.
	 * @param dotPath dot-separated path to child element.
	 * @return requested element or {@code null} if not found.
	 *
	 * @see #findElement(CoverageStructure, String)
	 */
	public static CoverageElement findElement(Class<?> clazz, String dotPath) throws IllegalArgumentException {
		return findElement(toStructure(clazz), dotPath);
	}

	/**
	 * Convert coverage case description to structure element path.
	 * <p>
	 * Path elements with object fields are named using
	 * corresponding field names.
	 * 
	 * @param clazz coverage class.
	 * @param codePath case description path.
	 * @return {@link CoverageStructure#findElement(String...) element} path,
	 * representing the described item.
	 * @throws IllegalArgumentException if {@code codePath} is not a valid path.
	 */
	public static String[] toCEPath(Class<?> clazz, String[] codePath) throws IllegalArgumentException {
		// Non-strict, so String fields can appear in paths.
		checkClass(clazz, false);

		Iterator<String> nameItr = Arrays.asList(codePath).iterator();
		StringBuilder nameBuffer = new StringBuilder();
		List<String> stringPath = new ArrayList<String>();
		traverse(stringPath, clazz, "", checkAnnotation(clazz).flatten(), nameItr, nameBuffer);
		// Leftover parts mean the path is longer than the structure allows.
		if(nameItr.hasNext())
			throw new IllegalArgumentException("Invalid path");
		// Emits any trailing flattened name still in the buffer.
		flushCollector(stringPath, nameBuffer);
		return stringPath.toArray(new String[stringPath.size()]);
	}

	/**
	 * Consumes path parts in the same order that addCEs builds elements. Running out of parts
	 * returns early, so a partial path is accepted.
	 */
	private static void traverse(List<String> collector, Class<?> currentClazz, String prefix, boolean flatten, 
			Iterator<String> nameItr, StringBuilder nameBuffer)
			throws IllegalArgumentException {
		Map<String, Field> fieldMap = getUsedFieldMap(currentClazz);
		if(fieldMap.isEmpty()) return; // unit type

		Field f;
		Class<?> fType;
		switch(getCombinator(currentClazz)) {
		case UNION:
			// A union consumes one part naming the chosen field. In an enum, that field must be a
			// constant.
			if(!nameItr.hasNext()) return;
			f = fieldMap.get(nameItr.next());
			if(f != null && (!currentClazz.isEnum() || f.isEnumConstant())) {
				forward(collector, nameBuffer, prefix + nameFor(f), flatten);
				// For a String alternative, the following part is taken verbatim as the value.
				if(f.getType() == String.class) {
					if(nameItr.hasNext())
						forwardField(collector, nameBuffer, f, prefix, nameItr.next(), flatten);
					else return;
				} else if(!currentClazz.isEnum())
					traverse(collector, f.getType(), "", flatten || getFlattenField(f), nameItr, nameBuffer);
				if(!flatten) flushCollector(collector, nameBuffer);
				break;
			}
			throw new IllegalArgumentException("Invalid path");
		case PRODUCT:
			for(Iterator<Field> itr = fieldMap.values().iterator(); itr.hasNext();) {
				f = itr.next();
				fType = f.getType();
				if(fType == boolean.class || fType == String.class) {
					if(nameItr.hasNext())
						forwardField(collector, nameBuffer, f, prefix, nameItr.next(), flatten);
					else return;
				} else
					traverse(collector, fType, prefix + prefixFor(f), flatten || getFlattenField(f), nameItr, nameBuffer);

				// The incoming prefix applies only to the first component, matching product(),
				// which prefixes the first level of names.
				prefix = "";
				if(!flatten) flushCollector(collector, nameBuffer);
			}
			break;
		case INHERIT:
		default:
			throw invalidCombinator(currentClazz);
		}
	}

	private static void flushCollector(List<String> to, StringBuilder from) {
		if(from.length() > 0) {
			to.add(from.toString());
			from.setLength(0);
		}
	}

	private static void forwardField(List<String> collector, StringBuilder nameBuffer,
			Field f, String prefix, String value, 
			boolean flatten) {
		forward(collector, nameBuffer, prefix + prefixFor(f) + value, flatten || getFlattenField(f));
	}

	private static void forward(List<String> pathCollector, StringBuilder nameBuffer, String nextName, boolean intoBuffer) {
		if(intoBuffer) {
			// In flatten mode, names accumulate with ", ", just as the flattened element names are
			// built in addCEs.
			if(nameBuffer.length() > 0) nameBuffer.append(", ");
			nameBuffer.append(nextName);
		} else {
			if(nameBuffer.length() > 0)
				throw new IllegalStateException("Internal algorithm failure :(");
			pathCollector.add(nextName);
		}
	}

	/**
	 * Enumerate all concrete values of the class.
	 * 
	 * @param clazz class to iterate.
	 * @return value iterable.
	 * 
	 * @throws IllegalArgumentException if class is neither enum nor CoverageBase descendant.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Iterable<T> enumerator(final Class<T> clazz) throws IllegalArgumentException {
		checkClass(clazz, true);
		if(!clazz.isEnum() && !CoverageBase.class.isAssignableFrom(clazz))
			throw new IllegalArgumentException("Cannot enumerate values of " + clazz);
		// Validation runs once, up front. Each call to iterator() starts a fresh sequence.
		return new Iterable<T>() {
				@Override
				public Iterator<T> iterator() {
					return (Iterator<T>)valueIterator(clazz);
				}
			};
	}

	/**
	 * Iterate over all concrete values of the class.
	 * 
	 * @param clazz class to iterate.
	 * @return value iterator.
	 * 
	 * @throws IllegalArgumentException if class is neither enum nor CoverageBase descendant.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Iterator<T> valueIterator(Class<T> clazz) throws IllegalArgumentException {
		checkClass(clazz, true);
		if(clazz.isEnum()) {
			return Arrays.asList(clazz.getEnumConstants()).iterator();
		} else if(CoverageBase.class.isAssignableFrom(clazz)) {
			return (Iterator<T>)new CBIterator(clazz.asSubclass(CoverageBase.class));
		} else
			throw new IllegalArgumentException("Cannot enumerate values of " + clazz);
	}

	/**
	 * Get number of distinct coverage values in class.
	 * 
	 * @param clazz coverage class.
	 * @return number of different cases.
	 * @throws IllegalArgumentException if coverage is invalid.
	 * @throws ClassCastException if a nested field type is not a CoverageBase descendant.
	 */
	public static long countValues(Class<? extends CoverageBase> clazz)
				throws IllegalArgumentException, ClassCastException {
		checkClass(clazz, true);
		Collection<Field> fc = getUsedFields(clazz);
		// A field-less class counts as a single value. UNION sums the field counts and PRODUCT
		// multiplies them; a boolean plus a three-constant enum gives 5 or 6.
		if(fc.isEmpty()) return 1;

		Field f;
		switch(getCombinator(clazz)) {
		case UNION:
			long sum = 0;
			for(Iterator<Field> itr = fc.iterator(); itr.hasNext(); ) {
				f = itr.next();
				sum = sum + count(f.getType());
			}
			return sum;
		case PRODUCT:
			long prod = 1;
			for(Iterator<Field> itr = fc.iterator(); itr.hasNext(); ) {
				f = itr.next();
				prod = prod * count(f.getType());
			}
			return prod;
		default:
			throw invalidCombinator(clazz);
		}
	}

	static class CBIterator implements Iterator<CoverageBase> {
		CoverageBase next;

		public CBIterator(Class<? extends CoverageBase> clazz) throws IllegalArgumentException {
			try {
				next = clazz.newInstance();
				initFields(next);
			} catch(IllegalArgumentException e) {
				next = null;
				throw e;
			} catch(Exception e) {
				next = null;
				throw new IllegalArgumentException(e);
			}
		}
	
		@Override
		public boolean hasNext() { return next != null; }
	
		@Override
		public CoverageBase next() {
			CoverageBase res = next;
			if(res == null) throw new NoSuchElementException();
			try {
				// The clone is incremented rather than the value being returned. Any failure ends
				// the iteration and is rethrown as IllegalArgumentException.
				next = res.clone();
				if(!increment(next))
					next = null;
				return res;
			} catch(IllegalArgumentException e) {
				next = null;
				throw e;
			} catch(Exception e) {
				next = null;
				throw new IllegalArgumentException(e);
			}
		}
	
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Initialize all object [CB-]fields to 'first' values.
	 * @param target object to initialize.
	 * @throws Exception if any CB initialization fails.
	 */
	static void initFields(CoverageBase target) throws Exception {
		Class<? extends CoverageBase> clazz = target.getClass();
		Collection<Field> fields = getUsedFields(clazz);
		if(fields.size() == 0) return;

		Field f;
		switch(getCombinator(clazz)) {
		case UNION:
			// A union starts at its first alternative and leaves the others at their defaults.
			Field[] fs = fields.toArray(new Field[fields.size()]);
			initField(target, fs[0]);
			break;
		case PRODUCT:
			for(Iterator<Field> itr = fields.iterator(); itr.hasNext(); ) {
				f = itr.next();
				initField(target, f);
			}
			break;
		default:
			throw invalidCombinator(clazz);
		}
	}

	/**
	 * Initialize CB field to 'first' value.
	 * @param target object containing the field.
	 * @param f field to initialize.
	 * @throws Exception if initialization fails.
	 */
	static void initField(CoverageBase target, Field f) throws Exception {
		Class<?> t = f.getType();
		if(t == boolean.class)
			f.setBoolean(target, false);
		else if(t.isEnum())
			f.set(target, t.getEnumConstants()[0]);
		else {
			// Needs an accessible no-argument constructor, and the new instance is filled
			// recursively.
			CoverageBase n = (CoverageBase)t.newInstance();
			f.set(target, n);
			initFields(n);
		}
	}

	/**
	 * Increment target value to next case value.
	 * @param target object, value to increment.
	 * @return true if result is valid value of target class.
	 * @throws Exception if increment fails on any child field.
	 */
	static boolean increment(CoverageBase target) throws Exception {
		Class<? extends CoverageBase> clazz = target.getClass();
		Collection<Field> fields = getUsedFields(clazz);
		// A field-less class has exactly one value, so there is never a next one.
		if(fields.size() == 0) return false;

		Field[] fs = fields.toArray(new Field[fields.size()]);
		switch(getCombinator(clazz)) {
		case UNION:
			Object val;
			// In a union, the active alternative is the first non-null field. When it is
			// exhausted, it is nulled and the next field starts at its first value. The union is
			// done only after the last alternative is exhausted.
			for(int i = 0;; i++) {
				if(i >= fs.length) return false;
				val = fs[i].get(target);
				if(val == null) continue;
				if(!incField(target, fs[i])) { // all INCed in union
					if(i == fs.length - 1) return false; // from last element
					// switch the union to the next alternative
					fs[i].set(target, null);
					initField(target, fs[i+1]);
				}
				return true;
			}
		case PRODUCT:
			// Works like an odometer. The last field is incremented; on overflow it is reset and
			// the carry moves one field left, and overflow of field 0 ends the sequence. Two
			// booleans go ff, ft, tf, tt.
			for(int i = fs.length - 1; i >= 0; i--) {
				if(incField(target, fs[i])) return true;
				if(i == 0) return false;
				initField(target, fs[i]);
			}
			return false;
		default:
			throw invalidCombinator(clazz);
		}
	}

	/**
	 * Increment value of one field.
	 * @param target object to increment.
	 * @param f field to increment.
	 * @return true if result is valid value of field class.
	 * @throws Exception if increment fails.
	 */
	static boolean incField(CoverageBase target, Field f) throws Exception {
		Class<?> clazz = f.getType(); 
		if(clazz == boolean.class) {
			boolean b = f.getBoolean(target);
			// true is the last boolean value, so incrementing it overflows.
			if(b) return false;
			f.setBoolean(target, true);
		} else if(!f.getType().isEnum()) {
			return increment((CoverageBase)f.get(target));
		} else {
			int ord = ((Enum<?>)f.get(target)).ordinal();
			Object[] consts = clazz.getEnumConstants();
			// The last constant overflows. Otherwise the field moves to the next constant in
			// declaration order.
			if(ord >= consts.length - 1) return false;
			f.set(target, consts[ord+1]);
		}
		return true;
	}

	private static long count(Class<?> t) {
		if(t == boolean.class) return 2;
		// A non-enum, non-boolean type must be a CoverageBase descendant, or the asSubclass call
		// throws ClassCastException.
		if(t.isEnum()) return t.getEnumConstants().length;
		else return countValues(t.asSubclass(CoverageBase.class));
	}

	static CoverageCombinator getCombinator(Class<?> clazz) throws IllegalArgumentException {
		Class<?> c = clazz;
		Coverage ann = checkAnnotation(c);
		// Enums and field-less classes are always UNION, whatever the annotation says. INHERIT is
		// resolved up the annotated superclasses.
		if(clazz.isEnum() || getUsedFieldMap(clazz).isEmpty()) return CoverageCombinator.UNION;
		CoverageCombinator comb;
		do {
			comb = ann.comb();
			if(comb != CoverageCombinator.INHERIT) return comb;
			c = c.getSuperclass();
			ann = c.getAnnotation(Coverage.class);
		} while(ann != null);
		throw new IllegalArgumentException("No combinator defined for " + clazz + " and its superclasses");
	}

	private static IllegalArgumentException invalidCombinator(Class<?> clazz) throws IllegalArgumentException {
		throw new IllegalArgumentException("Invalid combinator for " + clazz);
	}

	/** Get mapping from field name to field, with no aliases applied.
	 * @param clazz reflected class.
	 * @return mapping of field name to field, in retrieval order.
	 */
	static Map<String, Field> getUsedFieldMap(Class<?> clazz) throws SecurityException {
		LinkedHashMap<String, Field> res = fields.get(clazz);
		if(res != null) return res;

		// getFields returns public fields only, including inherited ones. Caching keeps one field
		// order for structures, paths and iteration alike.
		Field[] fs = clazz.getFields();
		// With a load factor of 1 and a capacity of at least the field count, the map never
		// resizes.
		res = new LinkedHashMap<String, Field>(fs.length, 1.0f);
		for(Field f : fs)
			if(clazz.isEnum() ? f.isEnumConstant() : useField(f))
				res.put(f.getName(), f);

		fields.put(clazz, res);
		return res;
	}

	/** Get fields of clazz in the order used elsewhere in API. */
	static Collection<Field> getUsedFields(Class<?> clazz) {
		return getUsedFieldMap(clazz).values();
	}

	/**
	 * The flatten flag is taken from either the field's annotation or the annotation on the
	 * field's type.
	 */
	private static boolean getFlattenField(Field f) {
		Coverage ann = f.getAnnotation(Coverage.class);
		if(ann != null && ann.flatten()) return true;
		ann = f.getType().getAnnotation(Coverage.class);
		if(ann != null && ann.flatten()) return true;
		return false;
	}

	private static String nameFor(Field elem) {
		Coverage c = elem.getAnnotation(Coverage.class);
		if(c != null) {
			String name = c.name();
			if(!"".equals(name)) return name;
		}
		return elem.getName();
	}

	private static String prefixFor(Field f) {
		Coverage fc = f.getAnnotation(Coverage.class);
		return fc == null ? "" : fc.prefix();
	}

	private static boolean useField(Field f) throws IllegalArgumentException {
		return !Modifier.isStatic(f.getModifiers());
	}
}
