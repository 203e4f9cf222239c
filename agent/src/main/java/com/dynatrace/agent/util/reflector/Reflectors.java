package com.dynatrace.agent.util.reflector;

/**
 * Utility class providing access to commonly used reflectors.
 */
public final class Reflectors {

	/**
	 * Reflector that iterates over the members of a class.
	 */
	public static final ReflectorInterface MEMBER_ITERATING = createReflectorChain(new Reflector());
	/**
	 * Reflector based on the exception-throwing lookup methods.
	 */
	public static final ReflectorInterface EXCEPTION_BASED = createReflectorChain(new ExceptionBasedReflector());

	/**
	 * Decorates the given reflector so that access is retried privileged and results are made accessible.
	 * 
	 * @param backend reflector performing the actual lookups
	 * @return reflector
	 */
	private static ReflectorInterface createReflectorChain(final ReflectorInterface backend) {
		// The order matters: the privileged retry sits inside, so the accessible-marking layer is
		// applied to whatever the retry path returns.
		return new MakeAccessibleReflector(new RetryPrivilegedReflector(backend));
	}

}
