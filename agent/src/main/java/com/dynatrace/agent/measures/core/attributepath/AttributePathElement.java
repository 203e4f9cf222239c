/*
 * Models one step of an attribute path, a member name with optional String or int arguments and an
 * optional array or map key, and resolves it to a public Method of a given class. The nested
 * Builder collects the parts and the constructor copies them. findMethod goes through lookupCache,
 * whose initialize hook runs the overload search in findMethodInternal for a class. Equality and
 * hashing cover name, arguments and key, so elements compare by content.
 */
package com.dynatrace.agent.measures.core.attributepath;

import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.classvalue.ClassValue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class AttributePathElement {

	private final String memberName;
	private final List<Object> arguments;
	private final Object arrayOrMapKey;

	/**
	 * Per-instance cache keyed by class; its initialize hook supplies what findMethodInternal
	 * finds, which is null when nothing matches.
	 */
	private ClassValue<Method> lookupCache = new ClassValue<Method>() {
		@Override
		protected Method initialize(Class<?> cls) {
			return findMethodInternal(cls);
		}
	};

	private AttributePathElement(Builder builder) {
		super();
		this.memberName = builder.memberName;
		// The argument list is copied, so reusing the builder does not change this element.
		this.arguments = new ArrayList<Object>(builder.arguments);
		this.arrayOrMapKey = builder.arrayOrMapKey;
	}

	public String getMemberName() {
		return memberName;
	}

	public Object[] getArguments() {
		// toArray returns a new array on each call, so callers cannot change the stored arguments.
		return arguments.toArray();
	}

	public Object getArrayOrMapKey() {
		return arrayOrMapKey;
	}

	/**
	 * Finds a fitting method for this attribute path element on the given class. The result is cached per class.
	 */
	public Method findMethod(Class<?> clazz) {
		return lookupCache.get(clazz);
	}

	private Method findMethodInternal(Class<?> clazz) {
		// Without arguments the choice is left to Reflection.findPublicMethod by name alone.
		if (this.arguments.isEmpty()) {
			return Reflection.findPublicMethod(clazz, memberName);
		}

		Class<?>[] argumentTypes = getArgumentTypes();
		Method firstMatch = null;

		// getMethods lists public methods including inherited ones; only those with the same name
		// and arity are checked. An exact type match returns at once, otherwise the first
		// compatible overload in getMethods order is kept. Example: arguments ("a", 3) have types
		// String and Integer; bar(String,Integer) returns at once, while bar(Object,int) matches
		// but is not exact.
		for (Method m : clazz.getMethods()) {
			if (m.getName().equals(memberName)) {
				Class<?>[] parameterTypes = m.getParameterTypes();

				if (parameterTypes.length == argumentTypes.length) {
					boolean isExactMatch = true;
					boolean isMatch = true;

					for (int i = 0; i < parameterTypes.length; ++i) {
						// Arguments are only boxed Integer or String, so a parameter of type int
						// does not match exactly, but matches since an Integer unboxes to it.
						if (parameterTypes[i] != argumentTypes[i]) {
							isExactMatch = false;

							if (!parameterTypes[i].isAssignableFrom(argumentTypes[i])
									&& !(parameterTypes[i] == int.class && argumentTypes[i] == Integer.class)) {
								isMatch = false;
								break;
							}
						}
					}

					if (isExactMatch)
						return m;
					else if (firstMatch == null && isMatch)
						firstMatch = m;
				}
			}
		}

		// Null when no overload of that name has matching arity and compatible types.
		return firstMatch;
	}

	private Class<?>[] getArgumentTypes() {
		// Uses the runtime class of each argument; the parser only adds String and Integer values.
		Class<?>[] rv = new Class<?>[this.arguments.size()];

		for (int i = 0; i < this.arguments.size(); ++i) {
			rv[i] = this.arguments.get(i).getClass();
		}

		return rv;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((arguments == null) ? 0 : arguments.hashCode());
		result = prime * result + ((arrayOrMapKey == null) ? 0 : arrayOrMapKey.hashCode());
		result = prime * result + ((memberName == null) ? 0 : memberName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AttributePathElement other = (AttributePathElement) obj;
		if (arguments == null) {
			if (other.arguments != null)
				return false;
		} else if (!arguments.equals(other.arguments))
			return false;
		if (arrayOrMapKey == null) {
			if (other.arrayOrMapKey != null)
				return false;
		} else if (!arrayOrMapKey.equals(other.arrayOrMapKey))
			return false;
		if (memberName == null) {
			if (other.memberName != null)
				return false;
		} else if (!memberName.equals(other.memberName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(this.memberName);
		sb.append('(');
		for (int i = 0; i < this.arguments.size(); ++i) {
			sb.append(this.arguments.get(i));
			if (i < this.arguments.size() - 1) {
				sb.append(',');
			}
		}
		sb.append(')');

		if (this.arrayOrMapKey != null) {
			sb.append('[').append(this.arrayOrMapKey).append(']');
		}

		return sb.toString();
	}

	/**
	 * Collects the parts of one element; the parser starts a fresh builder for each element.
	 */
	public static class Builder {
		private String memberName;
		private final List<Object> arguments = new ArrayList<Object>(2);
		private Object arrayOrMapKey;

		public Builder setMemberName(String memberName) {
			this.memberName = memberName;
			return this;
		}

		public Builder addArgument(String argument) {
			arguments.add(argument);
			return this;
		}

		public Builder addArgument(int ival) {
			// The int is autoboxed to Integer, which findMethodInternal also accepts for int
			// parameters.
			arguments.add(ival);
			return this;
		}

		public Builder setArrayOrMapKey(String value) {
			this.arrayOrMapKey = value;
			return this;
		}

		public Builder setArrayOrMapKey(int ival) {
			this.arrayOrMapKey = ival;
			return this;
		}

		public AttributePathElement build() {
			return new AttributePathElement(this);
		}
	}
}
