/*
 * Stand-in for the native host (the JNI/JVMTI agent library) of the Java agent: not a rebuild of it.
 * Shared declarations of the stand-in: the call recorder and the helpers that the generated JNI
 * functions (natives_gen.c, written by gen_natives.py from the Java declarations) use for results.
 */
#ifndef HOST_STANDIN_H
#define HOST_STANDIN_H

#include <jni.h>
#include <jvmti.h>
#include <stddef.h>

/* One recorded line: "<Class>.<method>(<arg>, ...)" and " -> <result>" for a method with a result. */
typedef struct {
    char *buf;
    size_t len, cap;
    int nargs;
} rec_t;

void rec_begin(rec_t *r, const char *cls, const char *method);
void rec_cstr(rec_t *r, const char *s);          /* raw text argument; NULL prints null */
void rec_long(rec_t *r, long long v);
void rec_bool(rec_t *r, int v);
void rec_char(rec_t *r, jchar c);
void rec_double(rec_t *r, double v);
void rec_obj(JNIEnv *env, rec_t *r, jobject o);  /* String raw, arrays as [a, b], others String.valueOf */
void rec_extra_text(rec_t *r, const char *s);    /* appends ", text" as one more argument */
void rec_end(rec_t *r);                          /* void result */
void rec_end_long(rec_t *r, long long v);
void rec_end_bool(rec_t *r, int v);
void rec_end_double(rec_t *r, double v);
void rec_end_obj(JNIEnv *env, rec_t *r, jobject o);

/* handles handed out by the host: 1, 2, 3, ... */
jlong hs_handle(void);

/* configuration (config=FILE and what the Java side maps) */
jstring hs_cfg_string(JNIEnv *env, jstring key);
jboolean hs_cfg_bool(JNIEnv *env, jstring key);
jlong hs_cfg_number(JNIEnv *env, jstring key);
jlong hs_cfg_child_count(JNIEnv *env, jstring path);
jstring hs_cfg_child_name(JNIEnv *env, jstring path, jlong index);
void hs_cfg_map(JNIEnv *env, jstring dest, jstring src, const char *deflt);
void hs_cfg_map_str(JNIEnv *env, jstring dest, jstring src, jstring deflt);

/* real JNI/JVMTI work */
jlong hs_lookup_method_id(JNIEnv *env, jclass clazz, jstring name, jstring sig);
jobject hs_call_nonvirtual(JNIEnv *env, jobject obj, jclass clazz, jlong mid);
jlongArray hs_stack_trace(JNIEnv *env, jint maxDepth, jint skipFrames, jboolean truncateTop, jboolean lines);
jstring hs_resolve_method(JNIEnv *env, jlong mid);
jint hs_resolve_location(JNIEnv *env, jlong mid, jlong location);
jstring hs_command_line(JNIEnv *env);
jlong hs_time_millis(void);
jbyteArray hs_js_agent(JNIEnv *env);

/* thread-local string buffer streamed by CorrelationNative.fillTlsString */
jlong hs_tls_end(void);
jlong hs_tls_stream(jlong ptr, jint n, jint p0, jint p1, jint p2, jint p3);
void rec_tls(rec_t *r);      /* adds the streamed string as an argument and empties the buffer */

/* paths.c: paths, their nodes and links; trace and span ids; the tags that stand for a link handle */
jboolean hs_node_enter(jlong path);   /* methodEnter: a new node becomes the path's current one */
jboolean hs_node_exit(jlong path);    /* methodExit / methodException: the current node ends */
jlong hs_link_new(jlong path);        /* a new link: the path's trace id, its current node's span id */
jboolean hs_path_ids(JNIEnv *env, jlong path, jbyteArray traceId, jbyteArray spanId);
jboolean hs_link_ids(JNIEnv *env, jlong link, jbyteArray traceId, jbyteArray spanId);
jstring hs_path_traceparent(JNIEnv *env, jlong path);
jboolean hs_fill_link_headers(JNIEnv *env, jlong handle, jobjectArray headers);
jstring hs_link_string(JNIEnv *env, jlong handle);
jbyteArray hs_link_blob(JNIEnv *env, jlong handle);
jlong hs_link_parse(JNIEnv *env, jstring tag);        /* the link handle a tag stands for */
jlong hs_link_parse_blob(JNIEnv *env, jbyteArray blob);

/* CloudEvents (cloudevents.c): data sources, bindings from bindings=FILE, builders and their status */
int hs_ce_load(const char *path);  /* 0 when the file can't be read */
jlong hs_ce_create_config(void);
jlong hs_ce_add_source(JNIEnv *env, jlong config, jlong stage, jstring name);
jlong hs_ce_finish_config(jlong config);
jlong hs_ce_create_builder(jlong factory);
void hs_ce_release_builder(jlong builder);
jboolean hs_ce_stage_needed(jlong builder, jlong stage);
jboolean hs_ce_set_stage(jlong builder, jlong stage);
jlong hs_ce_next_binding(jlong builder);
jboolean hs_ce_get_binding(JNIEnv *env, jlong binding, jobject info);
jint hs_ce_answer(jlong builder, jlong binding);
jint hs_ce_answer_stage(jlong builder, jlong stage);
jstring hs_ce_event_id(JNIEnv *env, jlong builder);
void rec_ce_binding(rec_t *r, jlong binding);  /* adds the binding's data source name [expression] */

/* module access (modules.c): opens the JDK packages the agent reflects into to the agent's module */
void hs_open_modules(jvmtiEnv *jv, JNIEnv *env);

#endif
