package com.dynatrace.agent.util.reflector;

import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSupplierInterface;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

/**
 * A cache wrapper for a {@linkplain ReflectorInterface}.
 * <p>
 * The {@linkplain CachingReflector} caches failed lookups and no lock is needed on cache hits.
 */
public class CachingReflector implements ReflectorInterface {

    /**
     * Key class for reflective members.
     */
    static class MemberKey {
        /**
         * The name alone is the key, so a field lookup and a no-argument method lookup by the same
         * name land on equal keys; they stay apart only because each kind has its own map.
         */
        private final String memberName;

        MemberKey(String memberName) {
            this.memberName = memberName;
        }

        @Override
        public int hashCode() {
            return this.memberName.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if (obj == null)
                return false;

            // Exact class match keeps a plain name key from equalling a signature key of the same
            // name, even though the hash codes can collide.
            if (getClass() != obj.getClass())
                return false;

            MemberKey other = (MemberKey) obj;
            return this.memberName.equals(other.memberName);
        }
    }

    /**
     * Abstract base class for calculation and check equality for key classes for reflective members with signature i.e.
     * methods and constructors.
     */
    private abstract static class AbstractSignatureMemberKey extends MemberKey {

        /**
         * Holds either Class objects or class names; the two kinds never compare equal because
         * equals also requires the same concrete key class.
         */
        private final Object[] signature;

        AbstractSignatureMemberKey(String memberName, Object[] signature) {
            super(memberName);
            // The array is stored as passed, so a caller that changes its varargs array after the
            // lookup changes the key already inside the map.
            this.signature = signature;
        }

        @Override
        public final int hashCode() {
            // Example: the hash is 31 times the name hash plus Arrays.hashCode of the signature,
            // so "run" with no arguments and "run" with one int differ.
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + Arrays.hashCode(signature);
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj)
                return true;
            // The base check runs first; it already rejects null, other classes and different
            // names before the arrays are compared.
            if (!super.equals(obj))
                return false;
            if (getClass() != obj.getClass())
                return false;
            AbstractSignatureMemberKey other = (AbstractSignatureMemberKey) obj;
            if (!Arrays.equals(signature, other.signature))
                return false;
            return true;
        }
    }

    /**
     * Key class for reflective members with signature i.e. methods and constructors based on class instances.
     */
    private static final class ClassSignatureMemberKey extends AbstractSignatureMemberKey {
        ClassSignatureMemberKey(String memberName, Class<?>[] signature) {
            super(memberName, signature);
        }
    }

    /**
     * Key class for reflective members with signature i.e. methods and constructors based on class names.
     */
    private static final class StringSignatureMemberKey extends AbstractSignatureMemberKey {
        StringSignatureMemberKey(String memberName, String[] signature) {
            super(memberName, signature);
        }
    }

    /**
     * Value for cache misses i.e. null values.
     */
    private static final Object NULL_SENTINEL = new Object() {
        @Override
        public String toString() {
            return "<NULL>";
        }
    };

    private final ReflectorSupplierInterface reflector;
    /**
     * Each map is kept per looked-up class, so keys only need the member name and signature, not
     * the class.
     */
    private final ClassValue<Map<MemberKey, Object>> methodClassValue;
    private final ClassValue<Map<MemberKey, Object>> fieldClassValue;
    private final ClassValue<Map<MemberKey, Object>> constructorClassValue;

    /**
     * Creates an instance of the caching reflector based on an non caching {@link ReflectorInterface} implementation.
     * 
     * @param reflector non caching reflector implementation
     */
    public CachingReflector(ReflectorInterface reflector) {
        this(ReflectorSuppliers.supply(reflector));
    }

    /**
     * Creates an instance of the caching reflector based on an non caching {@link ReflectorSupplierInterface}
     * implementation.
     * 
     * @param reflectorSupplier non caching reflector implementation
     */
    public CachingReflector(ReflectorSupplierInterface reflectorSupplier) {
        this(reflectorSupplier, MemberMapClassValues.METHOD, MemberMapClassValues.FIELD, MemberMapClassValues.CONSTRUCTOR);
    }

    /**
     * Creates an instance of the caching reflector based on an non caching {@link ReflectorSupplierInterface}
     * implementation.
     * 
     * @param reflectorSupplier non caching reflector implementation
     * @param methodClassValue class value for method storage
     * @param fieldClassValue class value for field storage
     * @param constructorClassValue class value for constructor storage
     */
    CachingReflector(ReflectorSupplierInterface reflectorSupplier, ClassValue<Map<MemberKey, Object>> methodClassValue,
            ClassValue<Map<MemberKey, Object>> fieldClassValue, ClassValue<Map<MemberKey, Object>> constructorClassValue) {
        this.reflector = reflectorSupplier;
        this.methodClassValue = methodClassValue;
        this.fieldClassValue = fieldClassValue;
        this.constructorClassValue = constructorClassValue;
    }

    private interface Accessor<T, S> {
        T retrieve(Class<?> cls, String name, S signature);
    }

    private abstract static class MethodAccessor<S> implements Accessor<Method, S> {
    }

    private final MethodAccessor<Void> methodNoArg = new MethodAccessor<Void>() {

        @Override
        public Method retrieve(Class<?> cls, String name, Void signature) {
            // The supplier is resolved on every lookup rather than once in the constructor.
            return reflector.get().getMethod(cls, name);
        }
    };

    private final MethodAccessor<Class<?>[]> methodClass = new MethodAccessor<Class<?>[]>() {

        @Override
        public Method retrieve(Class<?> cls, String name, Class<?>[] signature) {
            return reflector.get().getMethod(cls, name, signature);
        }
    };

    private final MethodAccessor<String[]> methodString = new MethodAccessor<String[]>() {

        @Override
        public Method retrieve(Class<?> cls, String name, String[] signature) {
            return reflector.get().getMethod(cls, name, signature);
        }
    };

    private abstract static class FieldAccessor implements Accessor<Field, Void> {
    }

    private final FieldAccessor field = new FieldAccessor() {

        @Override
        public Field retrieve(Class<?> cls, String name, Void signature) {
            return reflector.get().getField(cls, name);
        }
    };

    private abstract static class ConstructorAccessor implements Accessor<Constructor<?>, Class<?>[]> {

    }

    private final ConstructorAccessor constructorClass = new ConstructorAccessor() {

        @Override
        public Constructor<?> retrieve(Class<?> cls, String name, Class<?>[] signature) {
            // The name is ignored; constructors are keyed under the fixed name "<init>".
            return reflector.get().getConstructor(cls, signature);
        }
    };

    /**
     * Created lazily without locking; two threads may each build one, which only costs a duplicate
     * wrapper because the public maps are shared statics.
     */
    private PublicOnlyCachingReflector publicOnlyReflector;

    @Override
    public Method getMethod(Class<?> cls, String name) {
        Map<MemberKey, Object> map = this.methodClassValue.get(cls);
        MemberKey key = new MemberKey(name);

        return retrieve(methodNoArg, map, cls, key, null);
    }

    @Override
    public Method getMethod(Class<?> cls, String name, Class<?>... params) {
        Map<MemberKey, Object> map = this.methodClassValue.get(cls);
        MemberKey key = new ClassSignatureMemberKey(name, params);

        return retrieve(methodClass, map, cls, key, params);
    }

    @Override
    public Method getMethod(Class<?> cls, String name, String... params) {
        Map<MemberKey, Object> map = this.methodClassValue.get(cls);
        MemberKey key = new StringSignatureMemberKey(name, params);

        return retrieve(methodString, map, cls, key, params);
    }

    @Override
    public Field getField(Class<?> cls, String name) {
        Map<MemberKey, Object> map = this.fieldClassValue.get(cls);
        MemberKey key = new MemberKey(name);

        return retrieve(field, map, cls, key, null);
    }

    private static <T, S> T retrieve(Accessor<T, S> accessor, Map<MemberKey, Object> map, Class<?> cls, MemberKey key, S signature) {
        // The map is read without a lock; two threads missing at once may both reflect and both
        // store, and the later write wins.
        Object cachedObject = map.get(key);

        // caches null
        if (cachedObject == NULL_SENTINEL)
            return null;

        // Unchecked cast holds because each map only ever receives members of one kind from the
        // matching accessor.
        @SuppressWarnings("unchecked")
        T cached = (T) cachedObject;
        if (cached != null)
            return cached;

        // actual reflective retrieval, caches a failed lookup if an exception is thrown
        try {
            T member = accessor.retrieve(cls, key.memberName, signature);
            if (member == null)
                map.put(key, NULL_SENTINEL);
            else
                map.put(key, member);

            return member;

        } catch (ReflectorException e) {
            // After an exception the key is cached as missing, so the next identical call returns
            // null instead of throwing again.
            map.put(key, NULL_SENTINEL);
            throw e;
        }
    }

    @Override
    public ReflectorInterface publicOnly() {
        PublicOnlyCachingReflector p = publicOnlyReflector;
        if (p == null) {
            p = new PublicOnlyCachingReflector(ReflectorSuppliers.projectPublic(this.reflector));
            publicOnlyReflector = p;
        }

        return p;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Constructor<?> getConstructor(Class<?> cls) {
        return getConstructor(cls, SignatureUtils.EMPTY_SIGNATURE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Constructor<?> getConstructor(Class<?> cls, Class<?>... params) {
        Map<MemberKey, Object> map = this.constructorClassValue.get(cls);
        // "<init>" is the JVM name for constructors, so constructor keys cannot collide with a
        // method called "init".
        MemberKey key = new ClassSignatureMemberKey("<init>", params);

        return retrieve(constructorClass, map, cls, key, params);
    }
}
