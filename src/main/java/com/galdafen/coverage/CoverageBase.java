package com.galdafen.coverage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base class for all classes representing coverage groups.
 */
@Coverage
public class CoverageBase implements Cloneable {
    /**
     * Checks the concrete class of the object being constructed.
     * @throws IllegalArgumentException if derived class is invalid
     */
    public CoverageBase() throws IllegalArgumentException {
        // Runs for every subclass instance, including the shared empty instance below, so an
        // invalid coverage class fails at construction rather than on first use.
        CoverageProcessor.checkClass(getClass(), false);
    }
    
    //================================================================================================================
    // Instance querying routines
    //================================================================================================================    
    private static final CoverageBase instance = new CoverageBase();

    /**
     * One shared instance is returned on every call; callers must not modify it.
     */
    public static CoverageBase getEmpty() {
        return instance;
    }

    /**
     * Returns target aspect name specified for this class (@Coverage aspect optional parameter)
     * @return target aspect name
     * @throws IllegalArgumentException if class inheritance hierarchy is invalid
     */
    public final String getTargetAspect() {
        return CoverageProcessor.getTargetAspect(getClass());
    }

    /**
     * Returns structure name specified for this class
     * @return structure name
     */
    public final String getStructName() {
        return CoverageProcessor.getStructName(getClass());
    }

    /**
     * Returns CoverageStructure object compiled from the current coverage class.
     * @return structure object
     * @throws IllegalArgumentException if class inheritance hierarchy is invalid
     */
    public final CoverageStructure getStructure() throws IllegalArgumentException {
        return CoverageProcessor.toStructure(getClass());
    }

    /**
     * Returns element associated with this object within the coverage structure of its class.
     * @return associated ce, or null
     * @throws IllegalArgumentException if class inheritance hierarchy is invalid
     */
    public final CoverageElement getElement() throws IllegalArgumentException {
        // The result is null when the computed path has no matching element in the structure.
        return getStructure().findElement(getCEPath());
    }

    /**
     * Returns coverage element '.'-notation path leading to this object
     * @return string representation
     * @throws IllegalArgumentException if class inheritance hierarchy is invalid
     */
    public final String getDotPath() throws IllegalArgumentException {
        return CoverageProcessor.join(getCodePath(), ".");
    }

    /**
     * Returns individual path segments leading to this coverage item
     * @return array of subelement names
     * @throws IllegalArgumentException if class inheritance hierarchy is invalid
     */
    public final String[] getCodePath() throws IllegalArgumentException {
        List<String> collector = new ArrayList<>();
        appendPath(collector);
        return collector.toArray(new String[collector.size()]);
    }

    /**
     * Returns coverage element path built from the class and getCodePath()
     * @return array of subelement names with aspect prefix
     * @throws IllegalArgumentException if class inheritance hierarchy is invalid
     */
    public final String[] getCEPath() throws IllegalArgumentException {
        return CoverageProcessor.toCEPath(getClass(), getCodePath());
    }

    //================================================================================================================    
    // Sample creation
    //================================================================================================================
    
    // Appends path segments of this object to the collector
    private void appendPath(List<String> collector) throws IllegalArgumentException {
        // Empty used-field map means this object contributes no segments, which ends the recursion
        // for leaf groups.
        Class<? extends CoverageBase> clazz = getClass();
        Map<String, Field> fieldMap = CoverageProcessor.getUsedFieldMap(clazz);
        if (fieldMap.isEmpty())
            return;
        switch (CoverageProcessor.getCombinator(clazz)) {
            // Only the first non-null field is recorded, as its name followed by its value's path.
            // Example: a field "mode" holding enum value FAST adds "mode", "FAST".
            case UNION:
                for (Map.Entry<String, Field> me : fieldMap.entrySet()) {
                    Field f = me.getValue();
                    Object v = queryField(f);
                    if (v == null)
                        continue;
                    // Append code and path
                    collector.add(me.getKey());
                    Class<?> fType = f.getType();
                    // A String or enum ends the path here; any other type is taken to be a nested
                    // coverage object and recursed into.
                    if (fType == String.class)
                        collector.add((String) v);
                    else if (fType.isEnum())
                        collector.add(((Enum) v).name());
                    else
                        ((CoverageBase) v).appendPath(collector);
                    return;
                }
                // Reached only when every member is null, meaning no alternative of the union is
                // selected.
                throw new IllegalArgumentException("Only nulls in UNION");
            // Every field must be non-null and contributes its value without the field name, in
            // getUsedFields order. Example: true and "x" give "true", "x".
            case PRODUCT:
                for (Field f : fieldMap.values()) {
                    Object v = queryField(f);
                    if (null == v)
                        throw new IllegalArgumentException("null in PRODUCT: field " + f);
                    // Append code and path
                    Class<?> vClass = v.getClass();
                    // The check uses the runtime value class, so a boxed primitive other than
                    // Boolean falls through to the coverage-object cast.
                    if (vClass == Boolean.class || vClass == String.class)
                        collector.add(v.toString());
                    else if (vClass.isEnum())
                        collector.add(((Enum) v).name());
                    else
                        ((CoverageBase) v).appendPath(collector);
                }
                return;
        }
        // Reached for INHERIT or any combinator not resolved to UNION or PRODUCT.
        throw new IllegalArgumentException("Unknown combinator");
    }

    /**
     * Creates new coverage object with specified member values.
     * @param <T> coverage class
     * @param clazz coverage class
     * @param params coverage member values (in order of getUsedFields(clazz))
     * @throws IllegalArgumentException if specified class is invalid coverage class or unsuitable for invocation
     */
    public static <T extends CoverageBase> T create(Class<T> clazz, Object ... params)
            throws IllegalArgumentException {
        Collection<Field> fields = CoverageProcessor.getUsedFields(clazz);
        // Values are matched to fields by position, so the count must equal the number of used
        // fields exactly.
        if (params.length != fields.size())
            throw new IllegalArgumentException("Wrong number of data parameters: need " + fields.size()  + ", got " +
                    params.length);
        int i = 0;
        try {
            T res = clazz.newInstance();
            for (Field f : fields) {
                f.set(res, params[i]);
                i++;
            }
            return res;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates new coverage object with specified member values.
     * @param <T> coverage class
     * @param clazz coverage class
     * @param params coverage member values, by member name
     * @throws IllegalArgumentException if specified class is invalid coverage class or unsuitable for invocation
     */
    public static <T extends CoverageBase> T create(Class<T> clazz, Map<String, Object> params)
            throws IllegalArgumentException {
        Map<String, Field> fieldMap = CoverageProcessor.getUsedFieldMap(clazz);
        switch (CoverageProcessor.getCombinator(clazz)) {
            case UNION:
                // A union object selects exactly one member, so the map must hold one entry. For a
                // product, every member needs a value.
                if (params.size() != 1)
                    throw new IllegalArgumentException(
                            "Exactly 1 field mapping required for UNION coverage");
                break;
            case PRODUCT:
                if (fieldMap.size() != params.size())
                    throw new IllegalArgumentException("Wrong number of mappings for PRODUCT coverage: need " + 
                            fieldMap.size() + ", got " + params.size());
                break;
            default:
                throw new IllegalArgumentException("Invalid combinator for " + clazz);
        }
        T result;
        try {
            result = clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        for (Map.Entry<String, Object> me : params.entrySet()) {
            String key = me.getKey();
            Field f = fieldMap.get(key);
            // Keys are checked only here, after size validation, so a map of the right size with
            // an unknown key still fails.
            if (f == null)
                throw new IllegalArgumentException("No such field: " + key);
            Object v = me.getValue();
            if (v == null)
                throw new IllegalArgumentException("null value for field " + key);
            // Init field
            result.setField(f, v);
        }
        return result;
    }

    /**
     * Creates new UNION coverage object with the member field selected by the first 'true' flag initialized.
     *
     * Compared to create(Class<T> clazz, Map<String, Object>) version, this method doesn't require indication
     * of member name as the latter is determined by the position of the first flag set to true.
     *
     * @param <T> coverage class
     * @param clazz coverage class
     * @param flags coverage member flags (in order of getUsedFields(clazz))
     * @throws IllegalArgumentException if specified class is invalid union coverage class or unsuitable for invocation,
     *                                  or all flags are false
     */
    public static <T extends CoverageBase> T create(Class<T> clazz, boolean ... flags)throws IllegalArgumentException {
        if (CoverageProcessor.getCombinator(clazz) != CoverageCombinator.UNION)
            throw new IllegalArgumentException(
                "Only UNION coverage class allowed for this factory method");
        Collection<Field> fieldSet = CoverageProcessor.getUsedFields(clazz);
        if (flags.length != fieldSet.size())
            throw new IllegalArgumentException("Wrong number of data parameters: need " + fieldSet.size()  +
                    ", got " + flags.length);
        // Index i in flags pairs with the i-th used field; only the first true flag is applied and
        // the rest are ignored.
        Field[] fields = fieldSet.toArray(new Field[flags.length]);
        try {
            T r = clazz.newInstance();
            for (int i = 0; i < flags.length; i++) {
                if (flags[i]) {
                    CoverageProcessor.initField(r, fields[i]);
                    return r;
                }
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
        // Reached only when no flag is true; the object built in the loop is discarded.
        throw new IllegalArgumentException("All flags are false");
    }

    /**
     * Creates new UNION coverage object with the single, named member field initialized.
     *
     * Compared to create(Class<T> clazz, Map<String, Object>) version, this method doesn't require indication
     * of member value.
     *
     * @param <T> coverage class
     * @param clazz coverage class
     * @param fieldName name of field in specified class
     * @throws IllegalArgumentException if specified class is invalid coverage class or unsuitable for invocation,
     *                                  or field is not found
     */
    public static <T extends CoverageBase> T create(Class<T> clazz, String fieldName) throws IllegalArgumentException {
        if (CoverageProcessor.getCombinator(clazz) != CoverageCombinator.UNION)
            throw new IllegalArgumentException(
                "Only UNION coverage class allowed for this factory method");
        Map<String, Field> fieldMap = CoverageProcessor.getUsedFieldMap(clazz);
        Field f = fieldMap.get(fieldName);
        if (f == null)
            throw new IllegalArgumentException("Field " + fieldName + " not found in " + clazz);
        try {
            T r = clazz.newInstance();
            CoverageProcessor.initField(r, f);
            return r;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Creates new coverage object, initializing all of it's fields.
     * @param <T> coverage class
     * @param clazz coverage class
     * @throws IllegalArgumentException if specified class is invalid coverage class or unsuitable for invocation
     */
    @SuppressWarnings("unchecked")
    public static <T extends CoverageBase> T createInit(Class<T> clazz) throws IllegalArgumentException {
        // Passing true here applies the stricter check used for full initialisation and increment.
        CoverageProcessor.checkClass(clazz, true);
        try {
            T r = clazz.newInstance();
            CoverageProcessor.initFields(r);
            return r;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ================================================================================================================
    // Increment support
    // ================================================================================================================

    /**
     * Increments this coverage object by one step. See CoverageProcessor.increment(CoverageBase obj) for details.
     * @return result of CoverageProcessor.increment(this)
     * @throws IllegalArgumentException if class is invalid or increment fails
     */
    public final boolean increment() {
        // The class is checked on each call before incrementing; checked exceptions from the step
        // are wrapped as IllegalArgumentException.
        CoverageProcessor.checkClass(getClass(), true);
        try {
            return CoverageProcessor.increment(this);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ================================================================================================================
    // Utility methods
    // ================================================================================================================

    // Throws an exception on any error
    private Object queryField(Field f) throws IllegalArgumentException {
        try {
            Object v = f.get(this);
            if (v == null)
                return v;
            // Check, if exact type match, primitive or enum
            Class<?> type = f.getType();
            Class<?> vClass = v.getClass();
            // A subclass value in a non-primitive, non-enum field is rejected, because path
            // building and cloning rely on the exact declared type.
            if (type != vClass && !type.isPrimitive() && !type.isEnum())
                throw new IllegalArgumentException("Field " + f + " has value of " + vClass +
                        ", exact type match required.");     
            return v;
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Field access error: " + f, e);
        }
    }

    /**
     * Null skips the type check and is written directly.
     */
    protected void setField(Field f, Object v) throws IllegalArgumentException {
        if (v != null) {
            // Check, if exact type match, primitive or enum
            Class<?> type = f.getType();
            Class<?> vClass = v.getClass();
            if (type != vClass && !type.isPrimitive() && !type.isEnum())
                throw new IllegalArgumentException("Attempt to set value of " + vClass + " for field " + f +
                        ", exact type match required.");     
        }
        try {
            f.set(this, v);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Field access error: " + f, e);
        }
    }

    /**
     * Compares this coverage object to another for equality
     * @param obj object to compare with
     * @return true if given object has the same class and all of used fields are equal to the corresponding ones
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null)
            return false;
        Class<? extends CoverageBase> clazz = getClass();
        // Exact class match is required, so a subclass instance is never equal to its parent class
        // instance.
        if (obj.getClass() != clazz)
            return false;
        for (Field f : CoverageProcessor.getUsedFields(clazz)) {
            try {
                Object v1 = f.get(this);
                Object v2 = f.get(obj);
                if (v1 == null) {
                    if (v2 != null)
                        return false;
                } else if (!v1.equals(v2)) {
                    return false;
                }
            } catch (Exception e) {
                // Any reflection failure counts as inequality instead of being thrown.
                return false;
            }
        }
        return true;
    }

    /**
     * Returns hash code of this object computed as hashcode = 31 * hashcode + memberhash for each used field, where
     * memberhash is 0 or actual hashcode of non-null member value.
     * @throws IllegalArgumentException if a field cannot be accessed
     */
    @Override
    public final int hashCode() throws IllegalArgumentException {
        // Uses the same used fields and null handling as equals, so equal objects hash equally.
        // Example: fields 1 and null give (0*31+1)*31+0 = 31.
        int res = 0;
        for (Field f : CoverageProcessor.getUsedFields(getClass())) {
            try {
                Object v = f.get(this);
                res = res * 31 + (v == null ? 0 : v.hashCode());
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return res;
    }

    /**
     * Creates a copy of this coverage instance, deep-copying coverage class members
     */
    @Override
    public CoverageBase clone() {
        CoverageBase r;
        try {
            r = (CoverageBase) super.clone();
        } catch (CloneNotSupportedException e) {
            // Null is returned on failure instead of throwing, so callers must check the result.
            return null;
        }
        // Clone all reference values
        for (Field f : CoverageProcessor.getUsedFields(getClass())) {
            Class<?> t = f.getType();
            // Fields declared as plain CoverageBase are excluded and stay shared with the copy;
            // only subclass-typed members are cloned recursively.
            if (t != CoverageBase.class && CoverageBase.class.isAssignableFrom(t)) {
                // coverage class member, clone it if non-null.
                try {
                    Object old = f.get(r);
                    if (old != null)
                        f.set(r, ((CoverageBase) old).clone());
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return r;
    }
}
