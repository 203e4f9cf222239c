package com.dynatrace.agent.casp.thirdparty;

import com.dynatrace.agent.casp.thirdparty.codesource.CodeSourceException;
import com.dynatrace.agent.util.ArgUtils;
import com.dynatrace.agent.util.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides functionality to check whether/which exceptions that got thrown during {@link SoftwareComponentExtractor#extract} needs to get reported.<br>
 * The increase/adaptation of exceptions is normally done by adding an {@link IgnoredExceptionRule} object into the {@link #ignoredExceptions} list but
 * other {@link Predicate}s can be used too.<br>
 * This class only acts upon {@link Exception}s thrown during the <b>initialization</b> (<code>SoftwareComponentExtractor()</code>) and the <b>extraction</b> (<code>extract</code>)
 * of software components.
 */
public final class SoftwareComponentExtractionExceptionFilter {
    /**
     * Rules are checked in list order and the first match suppresses reporting, so order only
     * affects speed, not the result.
     */
    private static final ArrayList<IgnoredExceptionRule> ignoredExceptions;

    static {
        ignoredExceptions = new ArrayList<>();

        // Exceptions of any type whose application stack frames (above the first agent frame)
        // contain a class starting with "mockit.internal." are never reported; this is the only
        // rule that also covers subclasses.
        ignoredExceptions.add(new IgnoredExceptionRule(Exception.class,
                new IgnoredApplicationStackFrameClassNamePrefixRule("mockit.internal."))
                .ignoreSubclasses());
        // All four predicates must hold: exact NullPointerException type, exact message, the
        // Inflater frame above the agent frames, and both agent frames anywhere in the trace.
        ignoredExceptions.add(new IgnoredExceptionRule(NullPointerException.class,
                new IgnoreExceptionMessageRule("Inflater has been closed"),
                new IgnoredApplicationStackFrameRule("java.util.zip.Inflater", "ensureOpen"),
                new IgnoredStackFrameRule("com.dynatrace.agent.util.xml.nanoxml.XMLElement", "readChar"),
                new IgnoredStackFrameRule("com.dynatrace.agent.casp.thirdparty.io.jboss.JBossVFSArchive", "visitEntries")));
        ignoredExceptions.add(new IgnoredExceptionRule(
                IndexOutOfBoundsException.class,
                new IgnoredStackFrameRule("java.util.Formatter", "format"),
                new IgnoredStackFrameRule("com.dynatrace.agent.casp.thirdparty.model.commons.Evidence", "toString")));
        // The heights pin the frames: definePackage must be the top frame (0) and getPackage the
        // one right below it (1); both must sit above the first agent frame.
        ignoredExceptions.add(new IgnoredExceptionRule(
                IllegalArgumentException.class,
                new IgnoredApplicationStackFrameRule("java.lang.ClassLoader", "definePackage", 0),
                new IgnoredApplicationStackFrameRule("datadog.trace.bootstrap.DatadogClassLoader", "getPackage", 1)));
        ignoredExceptions.add(new IgnoredExceptionRule(
                NullPointerException.class,
                new IgnoredApplicationStackFrameRule("java.lang.Class", "getPackage"),
                new IgnoredStackFrameRule("com.dynatrace.agent.casp.thirdparty.wrapper.ClassWrapper", "getPackage")));
        ignoredExceptions.add(new IgnoredExceptionRule(
                ArrayIndexOutOfBoundsException.class,
                new IgnoredApplicationStackFrameRule("java.lang.Class", "getPackage"),
                new IgnoredStackFrameRule("com.dynatrace.agent.casp.thirdparty.evidencecollector.JavaPackageEvidenceCollector", "getEvidenceFromPackage")));
        // Matches a NullPointerException raised inside String decoding while JarFile.getManifest
        // is on the stack.
        ignoredExceptions.add(new IgnoredExceptionRule(
                NullPointerException.class,
                new IgnoredApplicationStackFrameRule("java.lang.StringCoding", "decodeUTF8"),
                new IgnoredApplicationStackFrameRule("java.lang.StringCoding", "decode"),
                new IgnoredApplicationStackFrameRule("java.lang.String", "<init>"),
                new IgnoredStackFrameRule("java.util.jar.JarFile", "getManifest")));
        ignoredExceptions.add(new IgnoredExceptionRule(
                NullPointerException.class,
                new IgnoredApplicationStackFrameRule("java.io.File", "exists"),
                new IgnoredStackFrameRule("com.dynatrace.agent.casp.thirdparty.io.FileFactory", "from")));
    }

    private SoftwareComponentExtractionExceptionFilter() {
        // prevents instance creation
    }

    /**
     * Checks whether the given <code>exception</code> needs to be get reported.
     *
     * @param e The exception that should be checked whether it should get reported.
     * @return <code>true</code> in case the given <code>exception</code> needs to get reported, otherwise <code>false</code>.
     */
    public static boolean shouldReportException(Exception e) {
        // CodeSourceException is never reported, whatever the configured rules say.
        if (e instanceof CodeSourceException) {
            return false;
        }

        for (IgnoredExceptionRule rule : ignoredExceptions) {
            if (rule.matches(e)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A rule that ignores/filters {@link Exception}s based on instances of {@link Predicate} classes.
     */
    private static class IgnoredExceptionRule implements Predicate<Exception> {
        private final Class<?> exceptionClass;
        private final List<Predicate<Exception>> rules;
        private boolean ignoreExceptionSubclasses = false;

        /**
         * At least one predicate is required; with none, matches would return true for every
         * exception of the given type.
         */
        IgnoredExceptionRule(Class<?> exceptionClass, Predicate<Exception>... rules) {
            ArgUtils.requireNonNull(exceptionClass, "exceptionClass");
            ArgUtils.requireNonNull(rules, "rules");

            this.exceptionClass = exceptionClass;
            if (rules.length == 0) {
                throw new IllegalArgumentException("rules.length must be bigger than 0");
            }
            this.rules = Arrays.asList(rules);
        }

        public IgnoredExceptionRule ignoreSubclasses() {
            ignoreExceptionSubclasses = true;
            return this;
        }

        @Override
        public boolean matches(Exception e) {
            // Without ignoreSubclasses the type must match exactly, so a subclass such as
            // ArrayIndexOutOfBoundsException does not match an IndexOutOfBoundsException rule.
            if (e == null || !isTypeApplicable(e.getClass())) {
                return false;
            }

            // Predicates are combined with AND; the first failing one ends the check.
            for (Predicate<Exception> rule : rules) {
                if (!rule.matches(e)) {
                    return false;
                }
            }

            return true;
        }

        private boolean isTypeApplicable(Class<?> clazz) {
            return ignoreExceptionSubclasses ? exceptionClass.isAssignableFrom(clazz) : exceptionClass == clazz;
        }
    }

    /**
     * A {@link Predicate} that matches stack traces containing a {@link StackTraceElement} with the given class name and method name.
     * <br><ul>
     * <li> The class name is compared after skipping an optional leading module name (everything up to the first '/').
     * <li> {@link #height} (optional) : defines the position in the stack trace, the default value is -1 and means any height.
     * </ul>
     */
    private static class IgnoredStackFrameRule implements Predicate<Exception> {
        private final String className;
        private final String methodName;
        private final int height;

        /**
         * A height of -1 (any negative value) lets the frame match at any stack position.
         */
        IgnoredStackFrameRule(String className, String methodName) {
            this(className, methodName, -1);
        }

        IgnoredStackFrameRule(String className, String methodName, int height) {
            this.className = ArgUtils.requireNonNull(className, "className");
            this.methodName = ArgUtils.requireNonNull(methodName, "methodName");
            this.height = height;
        }

        @Override
        public boolean matches(Exception e) {
            final StackTraceElement[] frames = e.getStackTrace();
            for (int currentHeight = 0; currentHeight < frames.length; currentHeight++) {
                if (evaluateStackFrame(frames, currentHeight)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Evaluates the {@link StackTraceElement} of the given <code>height</code>.
         *
         * @param elements The stack trace to evaluate.
         * @param currentHeight The height of the {@link StackTraceElement} that shall be evaluated.
         * @return <code>true</code> in case this rule should get a positive result, otherwise <code>false</code>.
         */
        protected boolean evaluateStackFrame(StackTraceElement[] elements, int currentHeight) {
            // indexOf returns -1 when there is no '/', giving offset 0; for
            // "java.base/java.lang.Class" the offset is 10, so the comparison starts at
            // "java.lang.Class".
            int classNameOffset = elements[currentHeight].getClassName().indexOf('/') + 1;

            // regionMatches only checks the first className.length() characters, so the frame
            // class name only has to start with className: "java.lang.Class" also matches
            // "java.lang.ClassLoader".
            return elements[currentHeight].getClassName().regionMatches(classNameOffset, className, 0, className.length())
                    && elements[currentHeight].getMethodName().equals(methodName)
                    && (height < 0 || height == currentHeight);
        }
    }

    /**
     * An {@link IgnoredStackFrameRule} that only considers the stack frames above the first frame of a class belonging to the Dynatrace Agent.
     */
    private static class IgnoredApplicationStackFrameRule extends IgnoredStackFrameRule {
        IgnoredApplicationStackFrameRule(String className, String methodName) {
            super(className, methodName);
        }

        IgnoredApplicationStackFrameRule(String className, String methodName, int height) {
            super(className, methodName, height);
        }

        @Override
        public boolean matches(Exception e) {
            final StackTraceElement[] frames = e.getStackTrace();
            for (int currentHeight = 0; currentHeight < frames.length; currentHeight++) {
                // Frames are scanned from the top of the stack; the first agent frame stops the
                // search, so only frames thrown above agent code count.
                if (frames[currentHeight].getClassName().startsWith("com.dynatrace.agent")) {
                    return false;
                }
                if (evaluateStackFrame(frames, currentHeight)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * An {@link IgnoredApplicationStackFrameRule} that matches stack traces containing a {@link StackTraceElement} whose class name starts with
     * the given {@link #classNamePrefix}.
     */
    private static class IgnoredApplicationStackFrameClassNamePrefixRule extends IgnoredApplicationStackFrameRule {

        private final String classNamePrefix;

        IgnoredApplicationStackFrameClassNamePrefixRule(String classNamePrefix) {
            // Empty class and method names are never compared because evaluateStackFrame is
            // overridden below.
            super("", "");
            this.classNamePrefix = classNamePrefix;
        }

        @Override
        protected boolean evaluateStackFrame(StackTraceElement[] elements, int currentHeight) {
            // Height and method name are ignored here; any application frame whose class has the
            // prefix matches.
            return elements[currentHeight].getClassName().startsWith(classNamePrefix);
        }
    }

    public static class IgnoreExceptionMessageRule implements Predicate<Exception> {
        protected final String message;

        IgnoreExceptionMessageRule(String message) {
            ArgUtils.requireNonNull(message, "message");
            this.message = message;
        }

        @Override
        public boolean matches(Exception e) {
            // An exception without a message never matches.
            if (e.getMessage() == null) {
                return false;
            }
            return e.getMessage().equals(message);
        }
    }
}
