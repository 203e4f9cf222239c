package com.dynatrace.agent.util.reflector.chain;

import com.dynatrace.agent.util.reflector.SignatureUtils;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

/**
 * Utility class for specifying a chain.
 */
public final class Chain {
	
	private static final ArgClosure[] NO_ARGS = new ArgClosure[0];

	/**
	 * Supplies the arguments provided at evaluation time, one after another.
	 */
	private static class ArgSupplier {
		private final Object[] args;
		private int index;

		ArgSupplier(final Object[] args) {
			this.args = args;
		}

		/**
		 * Returns the next argument.
		 * 
		 * @return argument value
		 */
		Object nextArg() {
			// Only checked when assertions are enabled; otherwise running past the end throws
			// ArrayIndexOutOfBoundsException.
			assert index < args.length;
			return args[index++];
		}
	}

	/**
	 * Bit-compatible cast of target which checks against the type to cast to.
	 * Basically ensures no ClassCastExceptions happen at invocation time.
	 *
	 * @param type type to cast to
	 * @param t target to cast
	 * @param defaultValue value to return if the cast isn't possible
	 * @return casted target, or default value if cast wasn't possible
	 */
	private static <T> T cast(final Class<T> type, final T t, final T defaultValue) {
		if (t == null) {
			// null yields the default value
			return defaultValue;
		}
		// Primitive targets are boxed first, because the value arrives boxed. For example, type
		// int.class with an Integer value passes; with a Long value it yields the default instead.
		return getWrapperClass(type).isAssignableFrom(t.getClass()) ? t : defaultValue;
	}

	/**
	 * Returns the boxed class of given type (or the given type itself).
	 * 
	 * @param clazz class to box
	 * @return boxed class, or the given class if it is not primitive
	 */
	private static Class<?> getWrapperClass(final Class<?> clazz) {
		if (clazz.isPrimitive()) {
			if (clazz == void.class) {
				return Void.class;
			} else if (clazz == boolean.class) {
				return Boolean.class;
			} else if (clazz == char.class) {
				return Character.class;
			} else if (clazz == byte.class) {
				return Byte.class;
			} else if (clazz == short.class) {
				return Short.class;
			}	else if (clazz == int.class) {
				return Integer.class;
			} else if (clazz == long.class) {
				return Long.class;
			} else if (clazz == float.class) {
				return Float.class;
			} else if (clazz == double.class) {
				return Double.class;
			}
		}
		return clazz;
	}

	/**
	 * Returns the default value for a given type. Default value for {@link Void#TYPE}
	 * and non-primitive types equals {@code null}. Default value for
	 * {@link Boolean#TYPE} equals {@code false}, {@code 0} for all other primitives.
	 * 
	 * @param clazz type to determine default value for
	 * @return default value for given type
	 */
	private static Object getDefaultValue(final Class<?> clazz) {
		if (clazz.isPrimitive()) {
			if (clazz == void.class) {
				return null;
			} else if (clazz == boolean.class) {
				return false;
			} else if (clazz == char.class) {
				return (char) 0;
			} else if (clazz == byte.class) {
				return (byte) 0;
			} else if (clazz == short.class) {
				return (short) 0;
			} else if (clazz == int.class) {
				return 0;
			} else if (clazz == long.class) {
				return 0L;
			} else if (clazz == float.class) {
				return 0f;
			} else if (clazz == double.class) {
				return 0.0;
			}
		}
		// non-primitive => ensure null is returned
		return null;
	}

	/**
	 * Base class representing one step in the chain traversal.
	 */
	public static abstract class ChainSpec {
		/**
		 * Next spec in chain (all successful operations will be executed).
		 */
		private ChainSpec andThen;
		/**
		 * Alternative spec in chain (will only be executed on null results).
		 */
		private ChainSpec orElse;

		/**
		 * Adds an alternative chain call to be performed on NULL values to chain.
		 * 
		 * @param spec specification to call on null result values
		 * @return this
		 */
		public ChainSpec orElse(final ChainSpec spec) {
			// orElse may be set only once per spec; a further alternative must be attached to the
			// alternative spec itself.
			if (orElse != null) {
				throw new IllegalArgumentException("ifNull already set; orElse() calls should be nested, not chained upon the same object");
			}
			this.orElse = spec;
			// If an andThen step already exists, the same alternative is appended to the end of
			// that step's orElse chain. This way a null result anywhere along the successor path
			// also falls back to spec.
			if (andThen != null) {
				// iterate to end of chain and set spec
				ChainSpec tail = andThen;
				while (tail.orElse != null) {
					tail = tail.orElse;
				}
				tail.orElse = spec;
			}
			return this;
		}

		/**
		 * Adds a successive chain call to be performed on chain.
		 * 
		 * @param spec specification to call
		 * @return this
		 */
		public ChainSpec andThen(final ChainSpec spec) {
			if (andThen != null) {
				throw new IllegalArgumentException("next already set; andThen() calls should be nested, not chained upon the same object");
			}
			this.andThen = spec;
			// This mirrors orElse: the successor is also appended to the end of the existing
			// alternative's andThen chain, so a successful alternative continues with the same
			// next step.
			if (orElse != null) {
				// iterate to end of chain and set spec
				ChainSpec tail = orElse;
				while (tail.andThen != null) {
					tail = tail.andThen;
				}
				tail.andThen = spec;
			}
			return this;
		}

		/**
		 * Helper method: gets the result of this and dependent chain spec calls.
		 * If a result is null and an alternative chain exists, the latter will be invoked.
		 * Otherwise, {@code null} is returned for the spec. If this and the alternative
		 * spec are executed successfully, the next spec is evaluated as well.
		 * 
		 * @param target target of the chain traversal
		 * @param invoker invoker to use for invocations
		 * @param supplier supplier for method invocation arguments
		 * @return result of the chain call(s)
		 */
		protected final Object eval(Object target, final ReflectiveInvoker invoker,
				final ArgSupplier supplier) {
			final Object value = doEval(target, invoker, supplier);
			// A null result goes to the alternative, evaluated on the same target. A non-null
			// result feeds the next step as its target. If neither step exists, the value is
			// returned as is, null included.
			if (value == null) {
				if (orElse != null) {
					return orElse.eval(target, invoker, supplier);
				}
			} else if (andThen != null) {
				return andThen.eval(value, invoker, supplier);
			}
			return value;
		}

		/**
		 * Returns the number of arguments this chain consumes.
		 * 
		 * @return number of consumed arguments
		 */
		protected final int countConsumingArgs() {
			// Both the andThen and the orElse path are counted; the larger of the two is taken, so
			// whichever path is evaluated finds enough provided arguments.
			int next = andThen == null ? 0 : andThen.countConsumingArgs();
			if (orElse != null) {
				next = Math.max(next, orElse.countConsumingArgs());
			}
			return doCountConsumingArgs() + next;
		}

		/**
		 * Returns the result of given target.
		 * 
		 * @param target target of the chain traversal
		 * @param invoker invoker to use for invocations
		 * @param supplier supplier for method invocation arguments
		 * @return result
		 */
		protected abstract Object doEval(Object target, ReflectiveInvoker invoker, ArgSupplier supplier);

		/**
		 * Returns the number of arguments this chain element consumes.
		 * 
		 * @return number of consumed arguments
		 */
		protected abstract int doCountConsumingArgs();

		/**
		 * Checks whether this chain expects no arguments.
		 *
		 * @throws IllegalArgumentException if there are arguments other than 0
		 */
		private void checkNoArgs() {
			if (countConsumingArgs() != 0) {
				throw new IllegalArgumentException("The chain spec consumes " + countConsumingArgs() + " arguments");
			}
		}

		/**
		 * Evaluates given chain specification.
		 * @param clazz class to which the target will be cast
		 * @param invoker invoker to use
		 * @param target starting point for chain traversal
		 * @return target representation, or default value if evaluation or cast was not successful
		 */
		public <T> T eval(final Class<T> clazz, final ReflectiveInvoker invoker, final Object target) {
			checkNoArgs();
			// Null or a value of the wrong type becomes the type's default value, for example 0
			// for int.class or null for String.class. The raw Class cast is needed so a primitive
			// Class can be passed with a boxed value.
			return (T) cast((Class) clazz, eval(target, invoker, NO_ARG_SUPPLIER), getDefaultValue(clazz));
		}

		/**
		 * Evaluates given chain specification to return a default value if something goes wrong or a type cast fails.
		 * 
		 * @param otherwise default return value
		 * @param clazz class to which the target will be cast
		 * @param invoker invoker to use
		 * @param target starting point for chain evaluation
		 * @return target representation, or default value if evaluation or cast was not successful
		 */
		public <T> T evalOrElse(final T otherwise, final Class<T> clazz, final ReflectiveInvoker invoker,
				final Object target) {
			checkNoArgs();
			return (T) cast((Class) clazz, eval(target, invoker, NO_ARG_SUPPLIER), otherwise);
		}

		/**
		 * Checks whether this chain requires the given number of arguments.
		 *
		 * @throws IllegalArgumentException if there are other number of args than expected
		 */
		private void checkArgs(final Object[] args) {
			if (countConsumingArgs() != args.length) {
				throw new IllegalArgumentException("The chain spec consumes " + countConsumingArgs()
						+ " arguments but " + args.length + " were provided");
			}
		}

		/**
		 * Evaluates given chain specification.
		 * @param clazz class to which the target will be cast
		 * @param invoker invoker to use
		 * @param target starting point for chain evaluation
		 * @param args arguments to pass on to calls
		 * @return target representation, or default value if evaluation or cast was not successful
		 */
		public <T> T eval(final Class<T> clazz, final ReflectiveInvoker invoker, final Object target,
				final Object ... args) {
			checkArgs(args);
			// A fresh ArgSupplier is created for every evaluation, because the supplier's index
			// advances as arguments are consumed.
			return (T) cast((Class) clazz, eval(target, invoker, new ArgSupplier(args)), getDefaultValue(clazz));
		}

		/**
		 * Evaluates given chain specification to return a default value if something goes wrong or a type cast fails.
		 * 
		 * @param otherwise default return value
		 * @param clazz class to which the target will be cast
		 * @param invoker invoker to use
		 * @param target starting point for chain traversal
		 * @param args arguments to pass on to calls
		 * @return target representation, or default value if evaluation or cast was not successful
		 */
		public <T> T evalOrElse(final T otherwise, final Class<T> clazz, final ReflectiveInvoker invoker,
				final Object target, final Object ... args) {
			checkArgs(args);
			return (T) cast((Class) clazz, eval(target, invoker, new ArgSupplier(args)), otherwise);
		}

		/**
		 * Returns the chain spec (and all chained elements) for human readable output.
		 * 
		 * @see #getString()
		 */
		@Override
		public final String toString() {
			String result = getString();
			if (andThen != null) {
				// Example output: "a.b()?(c)", where andThen joins with a dot and the alternative
				// appears in "?(...)".
				result += "." + andThen;
			}
			if (orElse != null) {
				result += "?(" + orElse + ")";
			}
			return result;
		}

		/**
		 * Returns the string representation for this chain spec (excluding alternative and successive steps).
		 * 
		 * @return string representation
		 */
		protected abstract String getString();

	}

	/**
	 * Represents a field to traverse to.
	 */
	public static final class FieldSpec extends ChainSpec {

		/**
		 * Name of the field.
		 */
		private final String fieldName;

		/**
		 * Creates new field traverse spec.
		 * 
		 * @param fieldName name of field
		 */
		public FieldSpec(final String fieldName) {
			this.fieldName = fieldName;
		}

		@Override
		protected Object doEval(final Object target, final ReflectiveInvoker invoker, final ArgSupplier supplier) {
			// Looks up the field on the current target and reads its value; a null result passes
			// control to orElse.
			return invoker.getField(Object.class, target, fieldName).get();
		}

		@Override
		protected String getString() {
			return fieldName;
		}

		@Override
		protected int doCountConsumingArgs() {
			return 0;
		}

	}

	/**
	 * Represents a method to invoke.
	 */
	public static final class MethodSpec extends ChainSpec {

		/**
		 * Name of the method.
		 */
		private final String methodName;
		/**
		 * Signature of the method.
		 */
		private final Class<?>[] signature;
		/**
		 * Arguments of method (in respective order).
		 */
		private final ArgClosure[] args;

		/**
		 * Creates new method call spec.
		 * 
		 * @param methodName name of method to call
		 * @param signature method signature to pass to
		 * @param args method arguments
		 */
		public MethodSpec(final String methodName, final Class<?>[] signature, final ArgClosure[] args) {
			this.methodName = methodName;
			this.signature = signature;
			this.args = args;
		}

		@Override
		protected Object doEval(final Object target, final ReflectiveInvoker invoker, final ArgSupplier supplier) {
			// Arguments are projected in declaration order, so provided() closures take values
			// from the supplier left to right.
			return invoker.getMethod(Object.class, target, methodName, signature)
					.invoke(projectArgs(args, supplier));
		}

		@Override
		protected String getString() {
			return methodName + SignatureUtils.format(signature);
		}

		@Override
		protected int doCountConsumingArgs() {
			return countConsumingArgs0(args);
		}

	}

	/**
	 * Represents a method with unspecified arguments.
	 */
	public static final class MethodSignatureSpec {

		/**
		 * Name of the method.
		 */
		private final String methodName;
		/**
		 * Signature of the method.
		 */
		private final Class<?>[] signature;

		/**
		 * Creates new method signature without arguments.
		 * 
		 * @param methodName name of method
		 * @param signature method signature
		 */
		public MethodSignatureSpec(final String methodName, final Class<?>[] signature) {
			this.methodName = methodName;
			this.signature = signature;
		}

		/**
		 * Creates method spec with arguments from given method signature.
		 * 
		 * @param args invocation arguments
		 * @return chain method spec
		 */
		public MethodSpec args(final ArgClosure ... args) {
			return new MethodSpec(methodName, signature, args);
		}

	}

	/**
	 * Returns a field specification.
	 * 
	 * @param field name of field to traverse to
	 * @return closure specification for traversing the field
	 */
	public static FieldSpec field(final String field) {
		return new FieldSpec(field);
	}

	/**
	 * Returns a method specification.
	 * 
	 * @param methodName name of method to invoke
	 * @return closure specification for invoking the method
	 */
	public static MethodSpec method(final String methodName) {
		// Builds a no-argument call in one step. The static EMPTY_SIGNATURE it uses is declared
		// below; that is fine because this runs only after class initialization has completed.
		return new MethodSignatureSpec(methodName, EMPTY_SIGNATURE).args(NO_ARGS);
	}

	/**
	 * Returns a method specification.
	 * 
	 * @param methodName name of method to invoke
	 * @param signature signature for method to invoke
	 * @return closure specification for invoking the method
	 */
	public static MethodSignatureSpec method(final String methodName, final Class<?> ... signature) {
		return new MethodSignatureSpec(methodName, signature);
	}

	private static final Class<?>[] EMPTY_SIGNATURE = new Class[0];
	/**
	 * Must be declared after NO_ARGS. Static initializers run in text order, and NO_ARGS is
	 * declared earlier, so it is already set here. This shared supplier is only used with chains
	 * that consume zero arguments, so its index never advances.
	 */
	private static final ArgSupplier NO_ARG_SUPPLIER = new ArgSupplier(NO_ARGS);

	/**
	 * Projects the arguments to the actual values which shall be passed to an invocation.
	 *
	 * @param args all arguments given for the chain
	 * @param supplier supplier for provided arguments
	 * @return resulting invocation values
	 */
	private static Object[] projectArgs(final ArgClosure[] args, final ArgSupplier supplier) {
		if (args.length == 0) {
			// Returns the shared empty array, typed as ArgClosure[], as the Object[] invocation
			// arguments; this is valid because the array is empty.
			return NO_ARGS;
		}
		final Object[] result = new Object[args.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = args[i].get(supplier);
		}
		return result;
	}

	/**
	 * Helper method: counts all consuming args for given closure.
	 *
	 * @param args array to traverse
	 * @return number of consuming arguments in given array
	 */
	private static int countConsumingArgs0(final ArgClosure[] args) {
		int n = 0;
		for (final ArgClosure arg : args) {
			// Only provided() closures consume an argument; fixed() values are bound when the spec
			// is built.
			if (arg.consumesArg()) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Representation of an argument for methods invoked in a chain.
	 * The interesting part here is that arguments can be fixed or provided, where the former are
	 * already specified when creating the chain spec, whereas the latter are passed when evaluating it.
	 */
	public static interface ArgClosure {
		/**
		 * Extracts the value of the argument for an invocation.
		 * 
		 * @param arguments supplier of the arguments provided at evaluation time
		 * @return argument value
		 */
		Object get(ArgSupplier arguments);

		/**
		 * Indicates whether this argument consumes an argument from the ArgSupplier.
		 * 
		 * @return {@code true} if this argument consumes, otherwise {@code false}
		 */
		boolean consumesArg();
	}

	/**
	 * Returns an argument specification for values specified when creating the chain spec, not when evaluating it.
	 * 
	 * @param value fixed value to pass as argument
	 * @return argument closure for given values
	 */
	public static ArgClosure fixed(final Object value) {
		return new ArgClosure() {
			
			public Object get(final ArgSupplier supplier) {
				return value;
			}

			public boolean consumesArg() {
				return false;
			}
		};
	}

	/**
	 * Returns an argument specification for values passed when evaluating the chain spec.
	 * 
	 * @return argument closure consuming the next provided argument
	 */
	public static ArgClosure provided() {
		return new ArgClosure() {
			
			public Object get(final ArgSupplier supplier) {
				return supplier.nextArg();
			}

			public boolean consumesArg() {
				return true;
			}
		};
	}

}
