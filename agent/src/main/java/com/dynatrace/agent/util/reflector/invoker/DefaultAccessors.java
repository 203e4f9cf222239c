/*
 * Supplies the fallback accessors and default values that the reflective invoker hands out when a
 * member is missing or has the wrong type. One abstract accessor implements the method, field and
 * constructor interfaces together, so one shared singleton per primitive type, plus one for null,
 * serves all three roles. getDefaultAccessor and getDefaultValue map void and any reference type
 * to null, and each other primitive to its zero or false. getWrapperClass gives the boxed class
 * used by the assignability check.
 */
package com.dynatrace.agent.util.reflector.invoker;

final class DefaultAccessors {

	/**
	 * The plain reads get, invoke and newInstance return the subclass's doGet value. The OrDefault
	 * and OrError variants return the caller's value unchanged, and exists, set and invokeVoid
	 * always report false. Because these methods are final, a subclass chooses only the value.
	 */
	abstract static class DefaultAccessor<T>
			implements MethodAccessorInterface<T>, FieldAccessorInterface<T>, ConstructorAccessorInterface<T> {

		public final boolean exists() {
			return false;
		}

		public final boolean set(T value) {
			return false;
		}

		public final T get() {
			return doGet();
		}

		public final T getOrDefault(T defaultValue) {
			return defaultValue;
		}

		public final T getOrError(T errorValue) {
			return errorValue;
		}

		public final T invoke() {
			return doGet();
		}

		public final T invoke(Object... args) {
			return doGet();
		}

		public final T invokeOrDefault(T defaultValue) {
			return defaultValue;
		}

		public final T invokeOrError(T errorValue) {
			return errorValue;
		}

		public final T invokeOrDefault(T defaultValue, Object... args) {
			return defaultValue;
		}

		public final T invokeOrError(T errorValue, Object... args) {
			return errorValue;
		}

		public final boolean invokeVoid() {
			return false;
		}

		public final boolean invokeVoid(Object... args) {
			return false;
		}

		public final T newInstance() {
			return doGet();
		}

		public final T newInstance(Object... args) {
			return doGet();
		}

		protected abstract T doGet();
	}

	/**
	 * Fallback for void, for reference types and for constructor lookups on reference types; every
	 * read yields null.
	 */
	private static class ForNull extends DefaultAccessor<Object> {
		static final ForNull INSTANCE = new ForNull();

		protected Object doGet() {
			return null;
		}
	}

	private static class ForBoolean extends DefaultAccessor<Boolean> {
		static final ForBoolean INSTANCE = new ForBoolean();
		static final boolean VALUE = false;

		protected Boolean doGet() {
			return VALUE;
		}
	}

	private static class ForChar extends DefaultAccessor<Character> {
		static final ForChar INSTANCE = new ForChar();
		/**
		 * The char with code zero, the language default for char.
		 */
		static final char VALUE = 0;

		protected Character doGet() {
			return VALUE;
		}
	}

	private static class ForByte extends DefaultAccessor<Byte> {
		static final ForByte INSTANCE = new ForByte();
		static final byte VALUE = 0;

		protected Byte doGet() {
			return VALUE;
		}
	}

	private static class ForShort extends DefaultAccessor<Short> {
		static final ForShort INSTANCE = new ForShort();
		static final short VALUE = 0;

		protected Short doGet() {
			return VALUE;
		}
	}

	private static class ForInt extends DefaultAccessor<Integer> {
		static final ForInt INSTANCE = new ForInt();
		static final int VALUE = 0;

		protected Integer doGet() {
			return VALUE;
		}
	}

	private static class ForLong extends DefaultAccessor<Long> {
		static final ForLong INSTANCE = new ForLong();
		static final long VALUE = 0;

		protected Long doGet() {
			return VALUE;
		}
	}

	private static class ForFloat extends DefaultAccessor<Float> {
		static final ForFloat INSTANCE = new ForFloat();
		static final float VALUE = 0;

		protected Float doGet() {
			return VALUE;
		}
	}

	private static class ForDouble extends DefaultAccessor<Double> {
		static final ForDouble INSTANCE = new ForDouble();
		static final double VALUE = 0;

		protected Double doGet() {
			return VALUE;
		}
	}

	/**
	 * Unlisted types fall through to ForNull, so String.class yields an accessor whose invoke()
	 * returns null, while int.class yields one returning 0.
	 */
	static DefaultAccessor<?> getDefaultAccessor(Class<?> type) {
		if (type.isPrimitive()) {
			if (type == Void.TYPE) {
				return ForNull.INSTANCE;
			} else if (type == Boolean.TYPE) {
				return ForBoolean.INSTANCE;
			} else if (type == Character.TYPE) {
				return ForChar.INSTANCE;
			} else if (type == Byte.TYPE) {
				return ForByte.INSTANCE;
			} else if (type == Short.TYPE) {
				return ForShort.INSTANCE;
			} else if (type == Integer.TYPE) {
				return ForInt.INSTANCE;
			} else if (type == Long.TYPE) {
				return ForLong.INSTANCE;
			} else if (type == Float.TYPE) {
				return ForFloat.INSTANCE;
			} else if (type == Double.TYPE) {
				return ForDouble.INSTANCE;
			}
		}
		return ForNull.INSTANCE;
	}

	/**
	 * Boxes the same constants the fallback singletons return, through the (T) (Object) casts, so
	 * a live accessor for long.class defaults to 0L. Void and reference types give null.
	 */
	@SuppressWarnings("unchecked") // ForXXX types are checked
	static <T> T getDefaultValue(Class<?> type) {
		if (type.isPrimitive()) {
			if (type == Void.TYPE) {
				return null;
			} else if (type == Boolean.TYPE) {
				return ((T) (Object) ForBoolean.VALUE);
			} else if (type == Character.TYPE) {
				return ((T) (Object) ForChar.VALUE);
			} else if (type == Byte.TYPE) {
				return ((T) (Object) ForByte.VALUE);
			} else if (type == Short.TYPE) {
				return ((T) (Object) ForShort.VALUE);
			} else if (type == Integer.TYPE) {
				return ((T) (Object) ForInt.VALUE);
			} else if (type == Long.TYPE) {
				return ((T) (Object) ForLong.VALUE);
			} else if (type == Float.TYPE) {
				return ((T) (Object) ForFloat.VALUE);
			} else if (type == Double.TYPE) {
				return ((T) (Object) ForDouble.VALUE);
			}
		}
		return null;
	}

	/**
	 * Returns null for reference types, but isAssignable calls it only for primitives. void maps
	 * to Void.class.
	 */
	static Class<?> getWrapperClass(Class<?> type) {
		if (type.isPrimitive()) {
			if (type == Void.TYPE) {
				return Void.class;
			} else if (type == Boolean.TYPE) {
				return Boolean.class;
			} else if (type == Character.TYPE) {
				return Character.class;
			} else if (type == Byte.TYPE) {
				return Byte.class;
			} else if (type == Short.TYPE) {
				return Short.class;
			} else if (type == Integer.TYPE) {
				return Integer.class;
			} else if (type == Long.TYPE) {
				return Long.class;
			} else if (type == Float.TYPE) {
				return Float.class;
			} else if (type == Double.TYPE) {
				return Double.class;
			}
		}
		return null;
	}

	/**
	 * Constructor fallbacks reuse the shared singletons, so a reference type gets ForNull and
	 * newInstance returns null.
	 */
	static ConstructorAccessorInterface<?> getDefaultConstructor(Class<?> returnType) {
		return getDefaultAccessor(returnType);
	}
}
