package com.dynatrace.agent.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import sun.misc.Unsafe;

/**
 * Determines the slot offsets associated with the fields of a set of Java classes.
 */
public class ObjectLayouts {
	
	/***
	 * Enumerates the field offsets associated with named classes.
	 * @param classNames an array containing the names of the classes to obtain field offsets for.
	 * @param allClasses an array containing all Java classes.
	 * @return a string describing the field offsets associated with the named classes.
	 */
	public static String getObjectLayouts(String[] classNames, Class<?>[] allClasses) {
		// Unsafe.getUnsafe() only succeeds when this class is loaded by a loader the JVM accepts
		// for it; otherwise it throws SecurityException.
		Unsafe unsafe = Unsafe.getUnsafe();
		
		StringBuilder sb = new StringBuilder();
		
		Set<String> done = new HashSet<String>();
		for (String className: classNames) {
			for (Class<?> clazz: allClasses) {
				// Names are matched in the pretty form, so array entries in classNames must be
				// written like "int[]" rather than "[I".
				if (!className.equals(toPrettyTypeName(clazz)) || clazz.isInterface()) continue;

				if (clazz.isArray()) {
					sb.append(toPrettyTypeName(clazz) + "=" + unsafe.arrayBaseOffset(clazz) + "," + unsafe.arrayIndexScale(clazz) + "\n");
				} else {
					// The done set stops a shared superclass such as java.lang.Object from being
					// printed once per named class.
					while (clazz != null && !done.contains(clazz.getName())) {
						done.add(clazz.getName());
						Class<?> superClass = clazz.getSuperclass();
						// Each line has the form "name,superName=type field offset,..." and the
						// super name is empty for java.lang.Object.
						sb.append(clazz.getName() + "," + (superClass != null ? superClass.getName() : "") + "=");
						for (Field f: clazz.getDeclaredFields()) {
							if ((f.getModifiers() & Modifier.STATIC) == 0) {
								sb.append(toPrettyTypeName(f.getType()) + " " + f.getName() + " " + unsafe.objectFieldOffset(f) + ",");
							}
						}
						sb.append('\n');
						
						clazz = superClass;
					}
				}
				// Only the first class whose name matches is reported, even if several loaders
				// define a class with that name.
				break;
			}
		}
		
		return sb.toString();
	}
	
	private static String toPrettyTypeName(Class<?> clazz) {
		String type = clazz.getName();
		if (clazz.isArray()) {
			int dim = 0;
			// For example "[[I" gives dim 2 and leaves "I", which becomes "int[][]".
			while (type.charAt(0) == '[') {
				dim++;
				type = type.substring(1);
			}
			switch (type.charAt(0)) {
			case 'Z':
				type = "boolean";
				break;
			case 'B':
				type = "byte";
				break;
			case 'S':
				type = "short";
				break;
			case 'C':
				type = "char";
				break;
			case 'I':
				type = "int";
				break;
			case 'J':
				type = "long";
				break;
			case 'F':
				type = "float";
				break;
			case 'D':
				type = "double";
				break;
			case 'L':
				// An object element name such as "Ljava/lang/String;" loses its leading L and
				// trailing semicolon.
				type = type.substring(1, type.length()-1).replace('/', '.');
				break;
			}
			for (int x = 0; x < dim; x++) {
				type = type + "[]";
			}
		}
		return type;
	}

}
