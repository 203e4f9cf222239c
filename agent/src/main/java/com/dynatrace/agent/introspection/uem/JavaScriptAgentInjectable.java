package com.dynatrace.agent.introspection.uem;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Controls injection of the JavaScript agent into an output stream.
 */
public interface JavaScriptAgentInjectable {

  /**
   * Turns off the agent injection.
   */
  void disableAgentInjection();

  /**
   * @return <code>true</code> if the agent injection was turned off since the last invocation of {@link #flushInternals()}.
   */
  boolean isFresh();

  /**
   * Needs to be called when the {@link OutputStream} has been changed.
   * @param specialOutput
   *            the new output stream
   */
  void setSpecialOutputStream(OutputStream specialOutput);

  /**
   * @return <code>true</code> if the agent injection is currently activated.
   */
  boolean isActive();

  /**
   * Turns the agent injection on or off.
   *
   * @param active
   */
  void activate(boolean active);

  /**
   * Cleans up internal buffers.
   *
   * @throws IOException
   */
  void flushInternals() throws IOException;

  /**
   * Applies the behavior chosen for the current request together with the session state.
   */
  void updateInjectionBehavior(InjectionBehavior injectionBehavior, UemState uemState);

  /**
   * @return the installation depth
   */
  int getInstallationDepth();

}
