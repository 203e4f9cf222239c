/*
 * Maps a PMI module path to the dimension used to split measurements.
 */
package com.dynatrace.agent.measures.pmi;

import com.dynatrace.agent.measures.core.Dimension;

public interface PmiSplittingProvider {
  public Dimension getDimension(String[] path);
}
