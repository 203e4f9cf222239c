package com.dynatrace.agent.casp.thirdparty.pom.lookuptable;

import com.dynatrace.agent.util.ArgUtils;

import java.util.List;

/**
 * This exception is used if the lookup for a PomXml-object returns a Pom list rather than a single PomXml.
 * The list of possible Poms can be retrieved by {@link MultiplePomMatchesException#getPomLocations()}.
 * This exception is used if multiple poms will be found:
 * <li> in a jar starting from a certain path
 * <li> starting from a certain path of a {@link PomLookupTable}
 */
public class MultiplePomMatchesException extends Exception {
    private static final long serialVersionUID = -3930553966031917034L;
    private final List<String> pomLocations;

    public MultiplePomMatchesException(String message, List<String> pomLocations) {
        super(message);
        this.pomLocations = ArgUtils.requireNonNull(pomLocations, "pomLocations");
    }

    /**
     * @return all possible Poms location
     */
    public List<String> getPomLocations() {
        return pomLocations;
    }
}
