package com.dynatrace.agent.measures.pmi;

import java.util.Arrays;

/**
 * Path of one PMI module, e.g. [server, module, submodule]; two paths with the same segments are
 * equal, so it can key maps and sets.
 */
public final class PmiModulePath {

	private final String[] path;

	public PmiModulePath(String[] path) {
		// The array is stored, not copied. Changing a segment after this path keys a map or set
		// breaks lookups.
		this.path = path;
	}

	public String[] getPath() {
		return path;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(path);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Segments are compared one by one with equals; two null paths are equal.
		return Arrays.equals(path, ((PmiModulePath) obj).path);
	}

	@Override
	public String toString() {
		return Arrays.toString(path);
	}
}
