package com.dynatrace.agent.introspection.casp.flawfinder.attacks;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderCmdSinkSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSink;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSinkArgument;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtoSinkArgumentRange;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.statistics.StatisticsIntrospectionWrapper;
import com.dynatrace.agent.introspection.casp.flawfinder.store.Range;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfoAccessor;
import com.dynatrace.agent.util.PrimitiveUtils;
import com.dynatrace.agent.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Detector for potential attacks on command line sinks.
 */
public class CmdAttackDetector {

    /**
     * Shell names are matched in lower case after any ".exe" suffix and directory are stripped, so
     * "C:\\Windows\\CMD.EXE" and "/bin/bash" both match.
     */
    private static final Set<String> SHELLS = new HashSet<String>(Arrays.asList("sh",
                                                                                "bash", "csh", "scsh", "zsh", "ksh",
                                                                                "rc", "fish", "ion", "dash", "tclsh",
                                                                                "tcsh", "powershell", "cmd"));

    //Windows only
    private static final Set<String> EXTENSIONS = Collections.singleton(".exe");

    /**
     * Orders ranges by start, then end, then precision with imprecise first; maliciousness and
     * vulnerability are ignored, so a TreeMap keyed by this comparator holds one entry per
     * position and precision.
     */
    private static final Comparator<ProtoSinkArgumentRange> ignoreMaliciousComparator =
        new Comparator<ProtoSinkArgumentRange>() {
            @Override public int compare(ProtoSinkArgumentRange first, ProtoSinkArgumentRange second) {
                int order = PrimitiveUtils.compareInt(first.getStart(), second.getStart());
                if (order != 0) return order;

                order = PrimitiveUtils.compareInt(first.getEnd(), second.getEnd());
                if (order != 0) return order;

                if (first.isPrecise() != second.isPrecise()) {
                    return (first.isPrecise() ? 1 : -1);
                } else {
                    return 0;
                }
            }
        };

    private final TaintInfoAccessor taintInfoAccessor;

    public CmdAttackDetector(TaintInfoAccessor taintInfoAccessor) {
        this.taintInfoAccessor = taintInfoAccessor;
    }

    /**
     * Find end position for a command string - finds next white space character from current search cursor.
     *
     * @return end position
     */
    private static int findEndPosition(String cmd, int position) {
        int i;
        for (i = position; i < cmd.length(); i++) {
            // Only tab, LF, FF, CR and space split arguments here; quotes and escapes are not
            // interpreted.
            if (isDelimiter(cmd.codePointAt(i))) {
                break;
            }
        }
        return i;
    }

    /**
     * Skip next white space characters and return new cursor position.
     *
     * @param cmd command
     * @param position current position
     * @return new cursor position
     */
    private static int skipDelimiter(final String cmd, final int position) {
        // Clamped so that a position past the end returns the length instead of an index out of
        // range.
        int i = Math.min(position, cmd.length());
        for (; i < cmd.length(); i++) {
            if (!isDelimiter(cmd.codePointAt(i))) {
                break;
            }
        }
        return i;
    }

    private static boolean isDelimiter(int codePoint) {
        switch (codePoint) {
            case 0x0009:
                return true;
            case 0x000A:
                return true;
            case 0x0020:
                return true;
            case 0x000C:
                return true;
            case 0x000D:
                return true;
            default:
                return false;
        }
    }

    /**
     * The map key equals the value under the position comparator, so re-putting replaces the
     * stored range while keeping its slot.
     */
    private static void addRangeWithHigherMaliciousness(
        Map<ProtoSinkArgumentRange, ProtoSinkArgumentRange> map,
        ProtoSinkArgumentRange protoRange
    ) {
        final ProtoSinkArgumentRange existingRange = map.get(protoRange);
        if (existingRange == null) {
            // if we don't have a range right now, add it unconditionally
            map.put(protoRange, protoRange);
        } else if (
            // we only replace it with something that is more malicious:
            (protoRange.isMalicious() && !existingRange.isMalicious())
                || (!existingRange.isMalicious()
                && protoRange.isVulnerable()
                && !existingRange.isVulnerable())
        ) {
            // of course, this could still be maliciousness/vulnerability of the same severity, but that doesn't hurt.
            map.put(protoRange, protoRange);
        }
    }

    /**
     * Check if a TaintInfo has malicious taint ranges
     *
     * @param methodId        Reference to the cmd sink execute method
     * @param possibleCommand String to evaluate as a command line
     * @param envp            optional environment, can be null
     * @return protobuf object containing sink data and the command string or {@code null}
     */
    public ProtoSink detectAttack(long methodId, String possibleCommand, String[] envp) {
        // Returns null when detection is off, the command is null or empty, or the string carries
        // no taint info, so callers must handle null as meaning no sink report.
        if (!FlawFinderCmdSinkSensor.get().isAttackOrVulnerabilityDetectionEnabled()) {
            return null;
        }

        if (StringUtils.isNullOrEmpty(possibleCommand)) {
            return null;
        }

        TaintInfo taintInfo = taintInfoAccessor.getTaintInfo(possibleCommand);
        if (taintInfo == null) {
            return null;
        }

        if (DebugFlags.debugFlawFinderAttackDetectionJava) {
            Logger.logDebugF("flawfinder",
                             "Evaluate %s sink data for '%s' with the taints: %s",
                             ProtobufEnums.SINK_TYPE.CMD,
                             possibleCommand,
                             taintInfo);
        }

        // sorted map keyed by range position (ignoring maliciousness), so ranges at the same position are merged
        Map<ProtoSinkArgumentRange, ProtoSinkArgumentRange> map = new TreeMap<ProtoSinkArgumentRange,
            ProtoSinkArgumentRange>(ignoreMaliciousComparator);

        // Statistics are counted before any parsing, so every tainted command is recorded even if
        // no argument turns out malicious.
        if (AgentOptions.optionCaptureStatisticsForFlawFinderNative) {
            StatisticsIntrospectionWrapper.CountSinkWithRanges(
                methodId,
                "sink(cmd)",
                AttackDetectorHelper.hasPreciseRanges(taintInfo)
            );
        }

        boolean isShellCommand = false;
        int index = 0;
        // Arguments are found by splitting on whitespace; index 0 is the executable, and its kind
        // decides how every later argument is judged.
        int i = skipDelimiter(possibleCommand, 0);    // we will ignore leading delimiters...

        // detect malicious arguments
        while (i < possibleCommand.length()) {
            final int startOfArg = i;
            final int endOfArg = findEndPosition(possibleCommand, startOfArg);

            if (index == 0) {
                // first argument is always the command - detect if it is a shell program
                isShellCommand = isShell(possibleCommand.substring(startOfArg, endOfArg));

                // we still need to collect ranges for the sink, but we can save the scan of the rest of the command
                // for malicious command-line
                final List<Range> rangeList = taintInfo.matchingRanges(startOfArg, endOfArg);
                // Ranges on the executable are put in unconditionally; being first, they cannot
                // collide with an earlier entry.
                for (final ProtoSinkArgumentRange protoRange : getArgumentRangesFromTaintRanges(rangeList)) {
                    map.put(protoRange, protoRange);
                }
            } else {
                // other argument
                for (final ProtoSinkArgumentRange protoRange : detectArgumentFromCommand(possibleCommand,
                                                                                         startOfArg,
                                                                                         endOfArg,
                                                                                         isShellCommand)) {
                    addRangeWithHigherMaliciousness(map, protoRange);
                }
            }

            index++;
            i = skipDelimiter(possibleCommand, endOfArg);
        }

        // TreeMap values come out sorted by position, so the sent ranges are ordered by start
        // offset.
        final List<ProtoSinkArgumentRange> rangeList = new ArrayList<ProtoSinkArgumentRange>(map.values());
        final ProtoSinkArgument arg = new ProtoSinkArgument("cmd", possibleCommand, rangeList);
        return AttackDetectorHelper.buildProtoSink(ProtobufEnums.SINK_TYPE.CMD, methodId, Collections.singletonList(arg));
    }

    /**
     * Check if a TaintInfo has malicious taint ranges
     *
     * @param methodId Reference to the cmd sink execute method
     * @param cmdarray An array of the program and its arguments
     * @param envp     optional environment, can be null
     * @return protobuf object containing sink data and the command string or {@code null}
     */
    public ProtoSink detectAttack(long methodId, List<String> cmdarray, String[] envp) {
        if (!FlawFinderCmdSinkSensor.get().isAttackOrVulnerabilityDetectionEnabled()) {
            return null;
        }

        if (cmdarray == null || cmdarray.isEmpty()) {
            return null;
        }

        // Returns early unless at least one element has taint info, so untainted command arrays
        // produce no sink.
        if (!isTainted(cmdarray)) {
            return null;
        }

        // The elements are joined with single spaces to form one command line, and each argument's
        // ranges are shifted to its offset in that line.
        final StringBuilder command = new StringBuilder(cmdarray.get(0));
        final String executable = cmdarray.get(0);

        final List<ProtoSinkArgumentRange> arguments = new LinkedList<ProtoSinkArgumentRange>(detectExecutable(executable));

        if (cmdarray.size() > 1) {
            final boolean shell = isShell(executable);
            for (int i = 1; i < cmdarray.size(); ++i) {
                command.append(' ');
                // The offset is taken before the argument is appended, which is where that
                // argument begins: for ["sh","-c","x"], "x" starts at 6.
                arguments.addAll(detectArgument(cmdarray.get(i), command.length(), shell));
                command.append(cmdarray.get(i));
            }
        }

        final String commandLine = command.toString();

        if (DebugFlags.debugFlawFinderAttackDetectionJava) {
            Logger.logDebugF("flawfinder",
                             "Evaluate %s sink data for '%s' with the arguments: %s",
                             ProtobufEnums.SINK_TYPE.CMD,
                             commandLine,
                             arguments);
        }

        final ProtoSinkArgument arg = new ProtoSinkArgument("cmd", commandLine, arguments);
        return AttackDetectorHelper.buildProtoSink(ProtobufEnums.SINK_TYPE.CMD, methodId, Collections.singletonList(arg));
    }

    public ProtoSink detectAttack(long methodId, String[] cmdarray, String[] envp) {
        if (cmdarray == null) {
            return null;
        }

        return detectAttack(methodId, Arrays.asList(cmdarray), envp);
    }

    private boolean isShell(String executable) {
        String cmd = executable.toLowerCase();
        for (final String ext : EXTENSIONS) {
            if (cmd.endsWith(ext)) {
                cmd = cmd.substring(0, cmd.length() - ext.length());
                break;
            }
        }

        // strip the directory part for both '/' and '\' path separators
        int sepIndex = cmd.lastIndexOf('/');
        // Both separators are stripped one after the other so that forward and backward slash
        // paths reduce to the bare program name.
        cmd = (sepIndex == -1 ? cmd : cmd.substring(sepIndex + 1));

        sepIndex = cmd.lastIndexOf('\\');
        cmd = (sepIndex == -1 ? cmd : cmd.substring(sepIndex + 1));

        return SHELLS.contains(cmd);
    }

    private List<ProtoSinkArgumentRange> detectExecutable(String executable) {
        TaintInfo taintInfo = taintInfoAccessor.getTaintInfo(executable);

        if (taintInfo == null) {
            return Collections.emptyList();
        }

        // Executable ranges count as vulnerable always and as malicious exactly when they are
        // precise, whatever their content.
        return getArgumentRangesFromTaintRanges(taintInfo.getRanges());
    }

    private List<ProtoSinkArgumentRange> getArgumentRangesFromTaintRanges(List<Range> taintRanges) {
        if (taintRanges.isEmpty()) {
            // no ranges -> not tainted
            return Collections.emptyList();
        } else {
            final ArrayList<ProtoSinkArgumentRange> result = new ArrayList<ProtoSinkArgumentRange>(taintRanges.size());

            for (final Range range : taintRanges) {
                result.add(AttackDetectorHelper.convertRange(range, range.isPrecise(), true));
            }

            return result;
        }
    }

    private List<ProtoSinkArgumentRange> detectArgumentFromCommand(String command,
                                                                   int startInclusive,
                                                                   int endExclusive,
                                                                   boolean isShell) {
        return detectArgument0(command, startInclusive, endExclusive, 0, isShell);
    }

    private List<ProtoSinkArgumentRange> detectArgument(String argument, int argumentPosition, boolean isShell) {
        return detectArgument0(argument, 0, argument.length(), argumentPosition, isShell);
    }

    private List<ProtoSinkArgumentRange> detectArgument0(String command,
                                                         int startInclusive,
                                                         int endExclusive,
                                                         int argumentOffset,
                                                         boolean isShell) {
        TaintInfo taintInfo = taintInfoAccessor.getTaintInfo(command);

        if (taintInfo == null) {
            return Collections.emptyList();
        }

        // When the span is the whole string, all of its ranges are used; otherwise only those
        // overlapping the span.
        boolean argumentMatchesRange = startInclusive == 0 && endExclusive == command.length();
        List<Range> taintedUserInputs = argumentMatchesRange ?
            taintInfo.getRanges() :
            taintInfo.matchingRanges(startInclusive, endExclusive);
        if (taintedUserInputs.isEmpty()) {
            // no ranges -> not tainted
            return Collections.emptyList();
        } else {
            final ArrayList<ProtoSinkArgumentRange> argumentRanges =
                new ArrayList<ProtoSinkArgumentRange>(taintedUserInputs.size());

            for (final Range taintedUserInput : taintedUserInputs) {
                argumentRanges.add(createProtoArgumentRangeForSingleRange(command,
                                                                          startInclusive,
                                                                          endExclusive,
                                                                          argumentOffset,
                                                                          isShell,
                                                                          taintedUserInput));
            }

            return argumentRanges;
        }
    }

    private static ProtoSinkArgumentRange createProtoArgumentRangeForSingleRange(
        final String command,
        final int startInclusive,
        final int endExclusive,
        final int argumentOffset,
        final boolean isShell,
        final Range range) {

        // The range is flagged when the tainted input starts at or before the argument, so user
        // input controls the start of that argument.
        final boolean beginningOfTaintRangeReached = range.getStart() <= startInclusive;
        final boolean containsSpecialCharacters = containsCommandSeparatingCharacters(range,
                                                                                      command,
                                                                                      startInclusive,
                                                                                      endExclusive);
        // Malicious only needs three things together: a precise range, a shell executable, and
        // either the input controlling the argument's start or holding a command separator. A
        // non-shell argument is reported as neither malicious nor vulnerable.
        final boolean isMalicious = range.isPrecise()
            && isShell
            && (beginningOfTaintRangeReached || containsSpecialCharacters);

        Range finalRange = range;
        // An offset of 0 means the positions are already absolute in the command string, so no
        // shift is needed.
        if (argumentOffset > 0) {
            finalRange = finalRange.offset(argumentOffset);
        }
        return AttackDetectorHelper.convertRange(finalRange, isMalicious, isShell);
    }

    private boolean isTainted(List<String> cmdarray) {
        for (String s : cmdarray) {
            final TaintInfo taintInfo = taintInfoAccessor.getTaintInfo(s);
            if (taintInfo != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the overlap between {@code range} and [{@code startInclusive}, {@code endExclusive}) has elements that could lead to
     * command instance splits. These are <code>;|&`</code> and <code>$(</code>.
     *
     * @param range          the range to check
     * @param command        The command itself, used for determining whether something is malicious
     * @param startInclusive The (absolute) start position of the argument from the command to check whether it is malicious
     * @param endExclusive   the (absolute) endExclusive position of the argument from the command to check whether it is malicious
     * @return whether the overlap between {@code range} and [{@code startInclusive}, {@code endExclusive}) has elements that could lead
     * to command instance splits
     */
    private static boolean containsCommandSeparatingCharacters(Range range,
                                                               String command,
                                                               int startInclusive,
                                                               int endExclusive) {
        // The check is limited to the overlap of the taint range with the argument, so separators
        // outside the user input are ignored.
        final int s = Math.max(startInclusive, range.getStart());
        final int e = Math.min(endExclusive, range.getEnd());

        // the overlap might be non-existent if the argument is at the very beginning of the command and the range is a long way from the end
        if (s >= e) {
            return false;
        }

        for (int i = s; i < e; i++) {
            switch (command.charAt(i)) {
                case '&':
                case '|':
                case '`':
                case ';':
                    return true;
                case '$':
                    // The '(' must also fall inside the taint range, though it may lie just past
                    // the argument's end; a '$' with no following '(' falls through without a
                    // match.
                    if (i + 1 < range.getEnd() && command.charAt(i + 1) == '(') {
                        return true;
                    }
            }
        }
        return false;
    }
}
