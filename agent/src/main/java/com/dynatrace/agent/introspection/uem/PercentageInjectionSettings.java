/*
 * Decides injection by a Percentage. Each decideInjection call asks the percentage whether this
 * request passes, ignores its parameter, and logs the verdict when debug is on. The other methods
 * expose the percentage and its state. Equality and hashing depend only on the percentage.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.throttling.Percentage;
import com.dynatrace.agent.introspection.uem.throttling.PercentageUtils;

public final class PercentageInjectionSettings extends AbstractInjectionSettings<Object> {
  private final Percentage percentage;
  
  public PercentageInjectionSettings(final int injectionPercentage) {
    super(false);
    percentage = PercentageUtils.newPercentage(injectionPercentage);
  }
  
  @Override
  protected boolean decideInjection(final boolean isDebug, final Object param) {
    boolean shouldPass = percentage.shouldPass();
    if (isDebug) {
      Logger.logDebug("uem       ", "Percentage decision: " + (shouldPass ? "pass" : "block"));
    }
    return shouldPass;
  }
  
  public int getInjectionPercentage() {
    return percentage.getPercentageMilliperc();
  }
  
  @Override
  protected String getLoggingDescription(final Object param) {
    return percentage.toString();
  }
  
  public boolean isPercentageActive() {
    return percentage.isPercentageActive();
  }
  
  public Percentage getPercentage() {
    return percentage;
  }
  
  /**
   * hashCode and equals both look only at percentage, so they agree with each other.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (percentage == null ? 0 : percentage.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    PercentageInjectionSettings other = (PercentageInjectionSettings) obj;
    if (percentage == null) {
      if (other.percentage != null) {
        return false;
      }
    } else if (!percentage.equals(other.percentage)) {
      return false;
    }
    return true;
  }
}
