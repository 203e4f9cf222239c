#!/usr/bin/env python3
# Stand-in for the native host: generator of its JNI functions (not part of the real host).
# Reads the `native` method declarations of the agent's *Native classes from the Java sources and
# writes one JNI function per method that records the call (see src/host.h) and answers it:
#   void: nothing; boolean: true; int/short/...: 0; long: a new handle (1, 2, 3, ...);
#   objects: null; except where ANSWERS below says otherwise.
# usage: gen_natives.py OUT.c SOURCE_ROOT...
import os
import re
import sys

# Class.method -> C expression for the result (parameters are named a_<java name>), or
# (expression, extra statement) where the statement adds to the recorded line.
ANSWERS = {
    'AgentNative.getNativeProperty': 'hs_cfg_string(env, a_key)',
    'AgentNative.getProcessCommandLine': 'hs_command_line(env)',
    'AgentNative.getClusterTimeMillis': 'hs_time_millis()',
    'AgentNative.getStackTrace': 'hs_stack_trace(env, a_maxDepth, a_skipFrames, a_truncateTopFrames, a_includeLineNumbers)',
    'AgentNative.resolveMethodId': 'hs_resolve_method(env, a_methodId)',
    'AgentNative.resolveLocation': 'hs_resolve_location(env, a_methodId, a_location)',
    'AgentNative.registerSyntheticMethod': 'hs_handle()',
    'JvmNative.lookupMethodId': 'hs_lookup_method_id(env, a_clazz, a_methodName, a_signature)',
    'JvmNative.callNonVirtualMethod': 'hs_call_nonvirtual(env, a_obj, a_clazz, a_methodId)',
    'ConfigInterfaceNative.getValueBool': 'hs_cfg_bool(env, a_valuePath)',
    'ConfigInterfaceNative.getValueNumber': 'hs_cfg_number(env, a_valuePath)',
    'ConfigInterfaceNative.getValueString': 'hs_cfg_string(env, a_valuePath)',
    'ConfigInterfaceNative.getChildCount': 'hs_cfg_child_count(env, a_valuePath)',
    'ConfigInterfaceNative.getChildName': 'hs_cfg_child_name(env, a_valuePath, a_childIndex)',
    'ConfigInterfaceNative.mapNumberWithDefault': ('', 'char d[32]; snprintf(d, sizeof d, "%lld", (long long) a_defaultValue); hs_cfg_map(env, a_name, a_path, d);'),
    'ConfigInterfaceNative.mapBoolWithDefault': ('', 'hs_cfg_map(env, a_name, a_path, a_defaultValue ? "true" : "false");'),
    'ConfigInterfaceNative.mapStringWithDefault': ('', 'hs_cfg_map_str(env, a_name, a_path, a_defaultValue);'),
    'UemNative.getJavaScriptAgentMulti': 'hs_js_agent(env)',
    'UemNative.getJavaScriptAgentModuleMulti': 'hs_js_agent(env)',
    'ServerIdLogicNative.getAnyServerId': '1',
    'ServerIdLogicNative.getServerIdForRegularRequest': 'a_defaultServerId',
    'ServerIdLogicNative.getServerIdForBeacon': 'a_fallBackServerId',
    'CorrelationNative.isIgnoredPath': 'JNI_FALSE',
    'CorrelationNative.getTraceIdAndSpanId': 'hs_link_ids(env, a_linkHandle, a_traceId, a_spanId)',
    'CorrelationNative.getTraceIdAndSpanIdOfPath': 'hs_path_ids(env, a_pathHandle, a_traceId, a_spanId)',
    'CorrelationNative.getCurrentNodeContextInW3cTraceParentFormat': 'hs_path_traceparent(env, a_pathHandle)',
    'CorrelationNative.methodEnter': 'hs_node_enter(a_pathHandle)',
    'CorrelationNative.methodExit': 'hs_node_exit(a_pathHandle)',
    'CorrelationNative.methodException': 'hs_node_exit(a_pathHandle)',
    'CorrelationNative.createLink': 'hs_link_new(a_pathHandle)',
    'CorrelationNative.getPathTagId': '(jint) a_pathHandle',
    'CorrelationNative.getLinkVersion': 'a_handle ? 4 : 0',
    'CorrelationNative.getTlsString': 'hs_tls_end()',
    'CorrelationNative.streamTlsString': ('hs_tls_stream(a_buffer, a_numCharsToStream, a_params0Str, a_params1Str, a_params2Str, a_params3Str)', None),
    'CorrelationNative.setTlsStringAttachmentField': ('JNI_TRUE', '@rec_tls(&r);'),
    'CorrelationNative.setTlsSqlStringAttachmentField': ('JNI_TRUE', '@rec_tls(&r);'),
    'CorrelationNative.addLinkAndGetString': 'hs_link_string(env, hs_link_new(a_linkSource))',
    'CorrelationNative.addLinkAndGetBlob': 'hs_link_blob(env, hs_link_new(a_linkSource))',
    'CorrelationNative.addLinkAndGetDistributedTracingHeaders': 'hs_fill_link_headers(env, hs_link_new(a_linkSource), a_headerNames)',
    # the Java side passes the tag first (the declaration names it traceparent)
    'CorrelationNative.deserializeLinkFromString': 'hs_link_parse(env, a_linkString)',
    'CorrelationNative.deserializeLinkFromHeaders': 'hs_link_parse(env, a_traceparent)',
    'CorrelationNative.deserializeLinkFromBlob': 'hs_link_parse_blob(env, a_blob)',
    'CorrelationNative.serializeLinkToString': 'a_linkHandle ? hs_link_string(env, a_linkHandle) : NULL',
    'CorrelationNative.serializeLinkToBlob': 'a_linkHandle ? hs_link_blob(env, a_linkHandle) : NULL',
    'CorrelationNative.serializeLinkToDistributedTracingHeaders': 'a_linkHandle ? hs_fill_link_headers(env, a_linkHandle, a_headerNames) : JNI_FALSE',
    'CloudEventsNative.createConfig': 'hs_ce_create_config()',
    'CloudEventsNative.addDataSource': 'hs_ce_add_source(env, a_configPtr, a_stageBit, a_dataSourceName)',
    'CloudEventsNative.finishConfig': 'hs_ce_finish_config(a_configPtr)',
    'CloudEventsNative.createBuilder': 'hs_ce_create_builder(a_eventFactoryPtr)',
    'CloudEventsNative.releaseBuilder': ('', 'hs_ce_release_builder(a_eventBuilderPtr);'),
    'CloudEventsNative.isAnyBindingFromStagePotentiallyNeeded': 'hs_ce_stage_needed(a_eventBuilderPtr, a_stageBit)',
    'CloudEventsNative.setCurrentStage': 'hs_ce_set_stage(a_eventBuilderPtr, a_stageBit)',
    'CloudEventsNative.getNextBindingIdForCurrentStage': ('hs_ce_next_binding(a_eventBuilderPtr)', '@rec_ce_binding(&r, res);'),
    'CloudEventsNative.getBinding': ('hs_ce_get_binding(env, a_bindingId, a_bindingInfo)', '@rec_ce_binding(&r, a_bindingId);'),
    'CloudEventsNative.provideString': ('hs_ce_answer(a_eventBuilderPtr, a_bindingId)', '@rec_ce_binding(&r, a_bindingId);'),
    'CloudEventsNative.provideLong': ('hs_ce_answer(a_eventBuilderPtr, a_bindingId)', '@rec_ce_binding(&r, a_bindingId);'),
    'CloudEventsNative.notProvidable': ('hs_ce_answer(a_eventBuilderPtr, a_bindingId)', '@rec_ce_binding(&r, a_bindingId);'),
    'CloudEventsNative.provideHttpContent': 'hs_ce_answer_stage(a_eventBuilderPtr, a_stageBit)',
    'CloudEventsNative.getId': 'hs_ce_event_id(env, a_eventBuilderPtr)',
    'AgentNative.incrementVulnerableFunctionCallCount': 'JNI_TRUE',
    'FlawFinderNative.processPossibleFlaw': 'JNI_FALSE',  # no attack detection in the stand-in
}

# methods whose calls are too many to print (the TLS buffer is streamed 8 chars a call)
QUIET = {'CorrelationNative.getTlsString', 'CorrelationNative.streamTlsString'}

PRIM = {
    'boolean': ('jboolean', 'Z'), 'byte': ('jbyte', 'B'), 'char': ('jchar', 'C'), 'short': ('jshort', 'S'),
    'int': ('jint', 'I'), 'long': ('jlong', 'J'), 'float': ('jfloat', 'F'), 'double': ('jdouble', 'D'),
    'void': ('void', 'V'),
}
ARR = {'boolean': 'jbooleanArray', 'byte': 'jbyteArray', 'char': 'jcharArray', 'short': 'jshortArray',
       'int': 'jintArray', 'long': 'jlongArray', 'float': 'jfloatArray', 'double': 'jdoubleArray'}

DECL = re.compile(r'((?:\b(?:public|private|protected|static|final|synchronized)\s+)*)native\s+'
                  r'([\w.<>?,\[\]\s]+?)\s+(\w+)\s*\(([^)]*)\)\s*;', re.S)


def strip_comments(text):
    text = re.sub(r'/\*.*?\*/', ' ', text, flags=re.S)
    return re.sub(r'//[^\n]*', ' ', text)


def ctype(t):
    t = re.sub(r'<.*>', '', t).strip()
    if t.endswith('...'):
        t = t[:-3].strip() + '[]'
    if t.endswith('[]'):
        base = t[:-2].strip()
        return ARR.get(base, 'jobjectArray') if not base.endswith('[]') else 'jobjectArray'
    if t in PRIM:
        return PRIM[t][0]
    if t in ('String', 'java.lang.String'):
        return 'jstring'
    if t in ('Class', 'java.lang.Class'):
        return 'jclass'
    return 'jobject'


def mangle(s):
    out = []
    for ch in s:
        if ch == '.' or ch == '/':
            out.append('_')
        elif ch == '_':
            out.append('_1')
        elif ch.isalnum():
            out.append(ch)
        else:
            out.append('_0%04x' % ord(ch))
    return ''.join(out)


def record_arg(ct, name):
    if ct in ('jboolean',):
        return 'rec_bool(&r, %s);' % name
    if ct == 'jchar':
        return 'rec_char(&r, %s);' % name
    if ct in ('jfloat', 'jdouble'):
        return 'rec_double(&r, %s);' % name
    if ct in ('jbyte', 'jshort', 'jint', 'jlong'):
        return 'rec_long(&r, (long long) %s);' % name
    return 'rec_obj(env, &r, %s);' % name


def default_result(rt):
    if rt == 'jboolean':
        return 'JNI_TRUE'
    if rt == 'jlong':
        return 'hs_handle()'
    if rt in ('jbyte', 'jchar', 'jshort', 'jint', 'jfloat', 'jdouble'):
        return '0'
    return 'NULL'


def end_record(rt):
    if rt == 'void':
        return 'rec_end(&r);'
    if rt == 'jboolean':
        return 'rec_end_bool(&r, res);'
    if rt in ('jfloat', 'jdouble'):
        return 'rec_end_double(&r, res);'
    if rt == 'jchar':
        return 'rec_end_long(&r, (long long) res);'
    if rt in ('jbyte', 'jshort', 'jint', 'jlong'):
        return 'rec_end_long(&r, (long long) res);'
    return 'rec_end_obj(env, &r, res);'


def main():
    out = sys.argv[1]
    methods = []
    for root in sys.argv[2:]:
        for d, _, files in os.walk(root):
            for f in sorted(files):
                if not f.endswith('.java'):
                    continue
                text = strip_comments(open(os.path.join(d, f), encoding='utf-8').read())
                if ' native ' not in text and '\tnative ' not in text:
                    continue
                pkg = re.search(r'^\s*package\s+([\w.]+)\s*;', text, re.M)
                cls = f[:-5]
                for m in DECL.finditer(text):
                    mods, ret, name, params = m.groups()
                    plist = []
                    for p in [p.strip() for p in split_params(params) if p.strip()]:
                        p = re.sub(r'\bfinal\s+', '', p)
                        pm = re.match(r'(.+?)\s*(\w+)$', p, re.S)
                        plist.append((pm.group(1).strip(), pm.group(2)))
                    methods.append((pkg.group(1) if pkg else '', cls, name, 'static' in mods, ret.strip(), plist))
    names = {}
    for m in methods:
        names[(m[0], m[1], m[2])] = names.get((m[0], m[1], m[2]), 0) + 1
    lines = ['/* Stand-in for the native host: generated by gen_natives.py from the Java declarations; do not edit. */',
             '#include <stdio.h>', '#include "host.h"', '']
    for pkg, cls, name, static, ret, params in methods:
        rt = ctype(ret)
        fn = 'Java_' + mangle(pkg + '.' + cls) + '_' + mangle(name)
        if names[(pkg, cls, name)] > 1:
            fn += '__' + ''.join(mangle(sig(t)) for t, _ in params)
        key = cls + '.' + name
        ans = ANSWERS.get(key, default_result(rt))
        extra = None
        if isinstance(ans, tuple):
            ans, extra = ans
        cparams = ', '.join(['JNIEnv *env', 'jclass self' if static else 'jobject self'] +
                            ['%s a_%s' % (ctype(t), n) for t, n in params])
        lines.append('JNIEXPORT %s JNICALL %s(%s) {' % (rt, fn, cparams))
        lines.append('    (void) self;')
        if rt != 'void':
            lines.append('    %s res = %s;' % (rt, ans or default_result(rt)))
        if extra and not extra.startswith('@'):
            lines.append('    { %s }' % extra)
        if key in QUIET:
            lines.append('    return res;' if rt != 'void' else '    return;')
            lines.append('}')
            continue
        lines.append('    jthrowable pending = (*env)->ExceptionOccurred(env);')
        lines.append('    if (pending) (*env)->ExceptionClear(env);')
        lines.append('    rec_t r;')
        lines.append('    rec_begin(&r, "%s", "%s");' % (cls, name))
        for t, n in params:
            lines.append('    ' + record_arg(ctype(t), 'a_' + n))
        if extra and extra.startswith('@'):
            lines.append('    ' + extra[1:])
        lines.append('    ' + end_record(rt))
        lines.append('    if (pending) (*env)->Throw(env, pending);')
        if rt != 'void':
            lines.append('    return res;')
        lines.append('}')
        lines.append('')
    with open(out, 'w') as f:
        f.write('\n'.join(lines) + '\n')
    print('gen_natives: %d native methods in %d classes -> %s'
          % (len(methods), len({(m[0], m[1]) for m in methods}), out))


def split_params(params):
    depth, cur, out = 0, '', []
    for ch in params:
        if ch == '<':
            depth += 1
        elif ch == '>':
            depth -= 1
        if ch == ',' and depth == 0:
            out.append(cur)
            cur = ''
        else:
            cur += ch
    out.append(cur)
    return out


def sig(t):
    t = re.sub(r'<.*>', '', t).strip()
    if t.endswith('...'):
        t = t[:-3].strip() + '[]'
    dims = 0
    while t.endswith('[]'):
        dims += 1
        t = t[:-2].strip()
    s = PRIM[t][1] if t in PRIM else 'L' + {'String': 'java/lang/String', 'Object': 'java/lang/Object',
                                             'Class': 'java/lang/Class'}.get(t, t.replace('.', '/')) + ';'
    return '[' * dims + s


if __name__ == '__main__':
    main()
