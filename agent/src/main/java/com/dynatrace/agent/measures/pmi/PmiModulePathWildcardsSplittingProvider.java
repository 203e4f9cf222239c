/*
 * Splits measurements by module path: under a fixed dimension key, the dimension value is the text
 * the query's wildcards matched in the path.
 */
package com.dynatrace.agent.measures.pmi;

import com.dynatrace.agent.measures.core.Dimension;

public final class PmiModulePathWildcardsSplittingProvider implements PmiSplittingProvider {
  
  private final String dimensionKey;
  private final PmiModulePathQuery modulePathQuery;
  
  public PmiModulePathWildcardsSplittingProvider(String dimensionKey, PmiModulePathQuery modulePathQuery) {
    this.dimensionKey = dimensionKey;
    this.modulePathQuery = modulePathQuery;
  }

  public Dimension getDimension(String[] path) {
    return Dimension.from(dimensionKey, modulePathQuery.getWildcardMatches(path));
  }
}
