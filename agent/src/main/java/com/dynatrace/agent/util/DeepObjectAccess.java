package com.dynatrace.agent.util;

import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvokerInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class implements a very simple expression language for evaluating method call chains.
 * 
 * Method parameters are not supported.
 * 
 * The following methods are tried in order for find an accessor (method or getter) for a name:
 * 
 * 1) Method with name
 * 2) Method with generated getter name
 * 3) Field 
 * 
 * If an accessor does not exist, the subsequent clause is tried. If all
 * fail, {@link #STRING_ACCESSOR_FAILED} is returned.
 *
 */
public final class DeepObjectAccess {
	
	/**
	 * This class represents a parsed/evaluatable expression.
	 * 
	 * An instance of this class is NOT necessarily bound to a particular instrumentation call. It should be 
	 * possible to call {@link #eval(Object, ReflectiveInvokerInterface)}/{@link #getInputString()} from different threads.
	 */
	public static final class Expression {
		
		private final String expression;
		private final List<Accessor> accessors;
		
		private Expression(String expression, List<Accessor> accessors) {
			this.expression = expression;
			this.accessors = accessors;
		}
		
		/**
		 * Evaluates the expression.
		 * 
		 * @param root the root object used for evaluation.
		 * @param reflectiveInvoker the invoker to use for method/field access
		 * @return the result; this can also be {@link DeepObjectAccess#STRING_ACCESSOR_FAILED}, which means 
		 * 		a failure occurred
		 */
		public Object eval(Object root, ReflectiveInvokerInterface<Object> reflectiveInvoker) {
			Object object = root;
			for (Accessor accessor : accessors) {
				// A null in the middle of the chain ends evaluation with null rather than a
				// failure.
				if (object == null) {
					return null;
				}
				// The marker is checked by identity; a result equal to "accessor failed" but not
				// this instance is treated as an ordinary value.
				if (object == STRING_ACCESSOR_FAILED) {
					return STRING_ACCESSOR_FAILED;
				}
				object = accessor.eval(reflectiveInvoker, object);
			}
			return object;
		}
		
		/**
		 * Returns the input string used to parse this expression.
		 * @return the input string
		 */
		public String getInputString() {
			return expression;
		}
	}
	
	
	private abstract static class Accessor {
		
		final String name;
		
		Accessor(String name) {
			this.name = name;
		}
		
		abstract Object eval(ReflectiveInvokerInterface<Object> reflectiveInvoker, Object object);
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	private static class MethodAccessor extends Accessor {
		
		MethodAccessor(String name) {
			super(name);
		}
		
		@Override
		Object eval(ReflectiveInvokerInterface<Object> reflectiveInvoker, Object object) {
			// Parenthesised names are resolved only as methods, without getter or field fallback.
			MethodAccessorInterface<Object> method = reflectiveInvoker.getMethod(Object.class, object, name);
			return method.invokeOrError(DeepObjectAccess.STRING_ACCESSOR_FAILED);
		}
	}
	
	private static class LenientAccessor extends Accessor {
		
		private final String getterName;
		
		LenientAccessor(String name) {
			super(name);
			this.getterName = getGetterName(name);
		}
		
		@Override
		Object eval(ReflectiveInvokerInterface<Object> reflectiveInvoker, Object object) {
			assert object != null;
			MethodAccessorInterface<Object> method = reflectiveInvoker.getMethod(Object.class, object, name);
			if (method.exists()) {
				return method.invokeOrError(DeepObjectAccess.STRING_ACCESSOR_FAILED);
			}
			MethodAccessorInterface<Object> getterMethod = reflectiveInvoker.getMethod(Object.class, object, getterName);
			if (getterMethod.exists()) {
				return getterMethod.invokeOrError(DeepObjectAccess.STRING_ACCESSOR_FAILED);
			}
			FieldAccessorInterface<Object> field = reflectiveInvoker.getField(Object.class, object, name);
			if (field.exists()) {
				return field.getOrError(DeepObjectAccess.STRING_ACCESSOR_FAILED);
			}
			return DeepObjectAccess.STRING_ACCESSOR_FAILED;
		}
	}
	
	private static String getGetterName(String methodName) {
		// Names are non-empty here because accessors are created only from non-empty buffers; e.g.
		// "name" gives "getName".
		return "get" + methodName.substring(0, 1).toUpperCase() + methodName.substring(1);
	}
	
	/**
	 * Created with new String so identity comparison cannot confuse it with an interned literal.
	 */
	public static final String STRING_ACCESSOR_FAILED = new String("accessor failed");
	
	/**
	 * Decomposes the given {@code expression} into individual accessors.
	 * 
	 * @param expression the expression to decompose
	 * @return the decomposed {@link Expression} object
	 */
	public static Expression parseExpression(String expression) {
		return new Expression(expression, buildAccessors(expression));
	}
	
	/**
	 * Builds the list of accessors from the given expression.
	 * 
	 * @param expression the input expression
	 * @return the list of accessors
	 */
	private static List<Accessor> buildAccessors(final String expression) {
		if (expression == null) {
			return Collections.<Accessor>emptyList();
		}
		List<Accessor> result = new ArrayList<Accessor>();
		StringBuilder nameBuf = new StringBuilder();
		boolean isMethod = false;
		int depth = 0;
		
		for (int i = 0; i < expression.length(); ++i) {
			char ch = expression.charAt(i);
			switch (ch) {
				case '(':
					// Anything inside parentheses is skipped, so arguments are ignored and
					// "a(x).b" yields accessors "a" and "b".
					depth++;
					isMethod = true;
					break;
				case ')': {
					// An unbalanced ')' is ignored instead of making depth negative.
					if (depth > 0) {
						depth--;
					}
					break;
				}
				case ' ':
				case ',':
					// ignore
					break;
				case '.':
					// Leading or repeated dots, as in ".a..b", produce no empty accessors.
					if (depth == 0 && nameBuf.length() > 0) {
						// field end
						if (isMethod) {
							result.add(new MethodAccessor(nameBuf.toString()));
						} else {
							result.add(new LenientAccessor(nameBuf.toString()));
						}
						nameBuf.setLength(0);
						isMethod = false;
					}					
					break;
					
				default:
					if (depth == 0) {
						nameBuf.append(ch);
					}
			}
		}
		// Unclosed parentheses at the end drop the last name.
		if (depth == 0 && nameBuf.length() > 0) {
			if (isMethod) {
				result.add(new MethodAccessor(nameBuf.toString()));
			} else {
				result.add(new LenientAccessor(nameBuf.toString()));
			}
		}
		return result;
	}
}
