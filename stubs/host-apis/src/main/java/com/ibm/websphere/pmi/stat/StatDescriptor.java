/* Stand-in for the PMI (performance monitoring) API of a commercial application server, which no registry serves:
 * only the members that the agent reaches by reflection, plus what a test needs to fill it. Not shipped. */
package com.ibm.websphere.pmi.stat;

import java.util.Arrays;

/** Names a module by its path; a null path is the root of the tree. */
public class StatDescriptor {
    private final String[] path;

    public StatDescriptor(String[] path) { this.path = path; }
    public String[] getPath() { return path; }

    @Override
    public boolean equals(Object o) { return o instanceof StatDescriptor && Arrays.equals(path, ((StatDescriptor) o).path); }
    @Override
    public int hashCode() { return Arrays.hashCode(path); }
    @Override
    public String toString() { return path == null ? "/" : String.join("/", path); }
}
