/*
 * Stand-in for the native host (the JNI/JVMTI agent library) of the Java agent: not a rebuild of it,
 * and it does no bytecode instrumentation. Loaded with -agentpath:<lib>=opt=value,opt=value,...
 *
 * Options (all optional):
 *   jar=FILE        put the agent jar on the boot class path
 *   record=FILE     append every recorded line (flushed) to FILE as well as printing it to stdout
 *                   (ConfigInterfaceNative calls, hundreds in the configuration sync, go to FILE only)
 *   config=FILE     properties file answering config look-ups (ConfigInterfaceNative, getNativeProperty)
 *   sensors=FILE    sensor configuration JSON handed to finishAgentInitialization
 *   uem=FILE        UEM configuration JSON handed to finishAgentInitialization
 *   jsagent=FILE    JavaScript agent handed out by UemNative (default: jsagent.js beside this library)
 *   loglevel=N      log level for startAgentInitialization (default 4)
 *   holder=CLASS    class whose initialized flag finishAgentInitialization sets (default none)
 *   init=false      do not call AgentManaged at VMInit
 *   command=NAME    handleCommand(NAME, null) after start and the configuration sync; repeatable
 *   heapdump=DIR    requestHeapDump(DIR, "standin.hprof", false) after start and the configuration sync
 *   layouts=A;B     getObjectLayouts("A,B", all loaded classes) after start and the configuration sync
 *   bindings=FILE   CloudEvents bindings, one a line: data source name [extractor expression] (cloudevents.c)
 *
 * Start (VMInit): startAgentInitialization, finishAgentInitialization, then the configuration sync
 * (ConfigHub.notifyProviders(hive), notifyListeners(hive) for hive 1 runtime and 2 UEM: the providers
 * map their defaults, the listeners read config= keys and those defaults back), then the commands.
 *
 * Recorded line: <NativeClassSimpleName>.<method>(<arg>, ...) [-> <result>]; strings raw, null as
 * null, arrays as [a, b, c]; line breaks inside values are written as \n so every call stays one line.
 * The host's own calls into AgentManaged are recorded the same way (AgentManaged.<method>(...)).
 */
#define _GNU_SOURCE
#include "host.h"

#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

static jvmtiEnv *jvmti;
static FILE *record_file;
static pthread_mutex_t rec_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t cfg_lock = PTHREAD_MUTEX_INITIALIZER;
static volatile jlong next_handle;
static int n_config_calls;  /* ConfigInterfaceNative calls, recorded but not printed */

static char *opt_jar, *opt_record, *opt_config, *opt_sensors, *opt_uem, *opt_jsagent, *opt_holder,
        *opt_heapdump, *opt_layouts, *opt_bindings;
static int opt_loglevel = 4, opt_init = 1;
static char *opt_commands[32];
static int n_commands;

/* ---------------------------------------------------------------- recorder */

static void buf_put(rec_t *r, const char *s, size_t n) {
    if (r->len + n + 1 > r->cap) {
        size_t cap = r->cap ? r->cap : 256;
        while (r->len + n + 1 > cap) cap *= 2;
        r->buf = realloc(r->buf, cap);
        r->cap = cap;
    }
    memcpy(r->buf + r->len, s, n);
    r->len += n;
    r->buf[r->len] = 0;
}

/* text of a value: line breaks escaped so that one call is one line */
static void buf_text(rec_t *r, const char *s) {
    for (; *s; s++) {
        if (*s == '\n') buf_put(r, "\\n", 2);
        else if (*s == '\r') buf_put(r, "\\r", 2);
        else buf_put(r, s, 1);
    }
}

static void buf_fmt(rec_t *r, const char *fmt, ...) {
    char tmp[64];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    buf_put(r, tmp, strlen(tmp));
}

static void arg_sep(rec_t *r) {
    if (r->nargs++ > 0) buf_put(r, ", ", 2);
}

void rec_begin(rec_t *r, const char *cls, const char *method) {
    memset(r, 0, sizeof *r);
    buf_text(r, cls);
    buf_put(r, ".", 1);
    buf_text(r, method);
    buf_put(r, "(", 1);
}

void rec_cstr(rec_t *r, const char *s) { arg_sep(r); buf_text(r, s ? s : "null"); }
void rec_extra_text(rec_t *r, const char *s) { rec_cstr(r, s); }
void rec_long(rec_t *r, long long v) { arg_sep(r); buf_fmt(r, "%lld", v); }
void rec_bool(rec_t *r, int v) { arg_sep(r); buf_text(r, v ? "true" : "false"); }
void rec_double(rec_t *r, double v) { arg_sep(r); buf_fmt(r, "%g", v); }

static void put_jchar(rec_t *r, jchar c) {
    /* UTF-8 of one UTF-16 unit (surrogates are written as they are) */
    char b[4];
    if (c < 0x80) { b[0] = (char) c; buf_text(r, (char[]) {b[0], 0}); }
    else if (c < 0x800) { b[0] = 0xC0 | (c >> 6); b[1] = 0x80 | (c & 0x3F); buf_put(r, b, 2); }
    else { b[0] = 0xE0 | (c >> 12); b[1] = 0x80 | ((c >> 6) & 0x3F); b[2] = 0x80 | (c & 0x3F); buf_put(r, b, 3); }
}

void rec_char(rec_t *r, jchar c) { arg_sep(r); put_jchar(r, c); }

static void obj_text(JNIEnv *env, rec_t *r, jobject o);

static void put_jstring(JNIEnv *env, rec_t *r, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c) {
        buf_text(r, c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static void array_text(JNIEnv *env, rec_t *r, jarray a, char t) {
    jsize n = (*env)->GetArrayLength(env, a), i;
    buf_put(r, "[", 1);
    for (i = 0; i < n; i++) {
        if (i) buf_put(r, ", ", 2);
        switch (t) {
            case 'Z': { jboolean v; (*env)->GetBooleanArrayRegion(env, a, i, 1, &v); buf_text(r, v ? "true" : "false"); break; }
            case 'B': { jbyte v; (*env)->GetByteArrayRegion(env, a, i, 1, &v); buf_fmt(r, "%d", v); break; }
            case 'C': { jchar v; (*env)->GetCharArrayRegion(env, a, i, 1, &v); put_jchar(r, v); break; }
            case 'S': { jshort v; (*env)->GetShortArrayRegion(env, a, i, 1, &v); buf_fmt(r, "%d", v); break; }
            case 'I': { jint v; (*env)->GetIntArrayRegion(env, a, i, 1, &v); buf_fmt(r, "%d", v); break; }
            case 'J': { jlong v; (*env)->GetLongArrayRegion(env, a, i, 1, &v); buf_fmt(r, "%lld", (long long) v); break; }
            case 'F': { jfloat v; (*env)->GetFloatArrayRegion(env, a, i, 1, &v); buf_fmt(r, "%g", v); break; }
            case 'D': { jdouble v; (*env)->GetDoubleArrayRegion(env, a, i, 1, &v); buf_fmt(r, "%g", v); break; }
            default: {
                jobject e = (*env)->GetObjectArrayElement(env, a, i);
                obj_text(env, r, e);
                if (e) (*env)->DeleteLocalRef(env, e);
            }
        }
    }
    buf_put(r, "]", 1);
}

/* an Attribute (span.config) as key=value, read from its fields as the host reads them */
static void attr_text(JNIEnv *env, rec_t *r, jobject o, jclass c) {
    jobject v = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "key", "Ljava/lang/String;"));
    obj_text(env, r, v);
    if (v) (*env)->DeleteLocalRef(env, v);
    buf_put(r, "=", 1);
    switch ((*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, "valueType", "I"))) {
        case 1: buf_text(r, (*env)->GetBooleanField(env, o, (*env)->GetFieldID(env, c, "booleanValue", "Z")) ? "true" : "false"); break;
        case 3: buf_fmt(r, "%lld", (long long) (*env)->GetLongField(env, o, (*env)->GetFieldID(env, c, "longValue", "J"))); break;
        case 4: buf_fmt(r, "%g", (*env)->GetDoubleField(env, o, (*env)->GetFieldID(env, c, "doubleValue", "D"))); break;
        default:
            v = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "stringValue", "Ljava/lang/String;"));
            obj_text(env, r, v);
            if (v) (*env)->DeleteLocalRef(env, v);
    }
}

static void obj_text(JNIEnv *env, rec_t *r, jobject o) {
    static jclass string_cls, class_cls;
    static jmethodID value_of, get_name;
    if (o == NULL) { buf_put(r, "null", 4); return; }
    if (!string_cls) {
        string_cls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
        class_cls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Class"));
        value_of = (*env)->GetStaticMethodID(env, string_cls, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
        get_name = (*env)->GetMethodID(env, class_cls, "getName", "()Ljava/lang/String;");
    }
    if ((*env)->IsInstanceOf(env, o, string_cls)) { put_jstring(env, r, o); return; }
    jclass oc = (*env)->GetObjectClass(env, o);
    jstring cn = (*env)->CallObjectMethod(env, oc, get_name);
    char t = 0;
    if (cn) {
        const char *c = (*env)->GetStringUTFChars(env, cn, NULL);
        if (c && c[0] == '[') t = c[1];
        if (c && !strcmp(c, "com.dynatrace.agent.introspection.span.config.Attribute")) t = 'A';
        if (c) (*env)->ReleaseStringUTFChars(env, cn, c);
        (*env)->DeleteLocalRef(env, cn);
    }
    if (t == 'A') { attr_text(env, r, o, oc); (*env)->DeleteLocalRef(env, oc); return; }
    (*env)->DeleteLocalRef(env, oc);
    if (t) { array_text(env, r, o, t); return; }
    jstring s = (*env)->CallStaticObjectMethod(env, string_cls, value_of, o);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); buf_put(r, "?", 1); return; }
    if (s) { put_jstring(env, r, s); (*env)->DeleteLocalRef(env, s); }
}

void rec_obj(JNIEnv *env, rec_t *r, jobject o) { arg_sep(r); obj_text(env, r, o); }

static void rec_write(rec_t *r) {
    buf_put(r, "\n", 1);
    pthread_mutex_lock(&rec_lock);
    if (strncmp(r->buf, "ConfigInterfaceNative.", 22)) {
        fwrite(r->buf, 1, r->len, stdout);
        fflush(stdout);
    } else n_config_calls++;
    if (record_file) {
        fwrite(r->buf, 1, r->len, record_file);
        fflush(record_file);
    }
    pthread_mutex_unlock(&rec_lock);
    free(r->buf);
    r->buf = NULL;
}

void rec_end(rec_t *r) { buf_put(r, ")", 1); rec_write(r); }
void rec_end_long(rec_t *r, long long v) { buf_fmt(r, ") -> %lld", v); rec_write(r); }
void rec_end_bool(rec_t *r, int v) { buf_put(r, ") -> ", 5); buf_text(r, v ? "true" : "false"); rec_write(r); }
void rec_end_double(rec_t *r, double v) { buf_fmt(r, ") -> %g", v); rec_write(r); }
void rec_end_obj(JNIEnv *env, rec_t *r, jobject o) { buf_put(r, ") -> ", 5); obj_text(env, r, o); rec_write(r); }

/* a plain line of the stand-in itself (not a call) */
static void say(const char *fmt, ...) {
    char tmp[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&rec_lock);
    printf("[host stand-in] %s\n", tmp);
    fflush(stdout);
    pthread_mutex_unlock(&rec_lock);
}

jlong hs_handle(void) { return __sync_add_and_fetch(&next_handle, 1); }

/* ---------------------------------------------------------------- files and configuration */

static char *read_file(const char *path, size_t *size) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    size_t cap = 4096, len = 0, n;
    char *b = malloc(cap);
    while ((n = fread(b + len, 1, cap - len - 1, f)) > 0) {
        len += n;
        if (cap - len < 2) b = realloc(b, cap *= 2);
    }
    fclose(f);
    b[len] = 0;
    if (size) *size = len;
    return b;
}

typedef struct cfg_entry { char *key, *value; struct cfg_entry *next; } cfg_entry;
static cfg_entry *cfg_file;    /* from config=FILE */
static cfg_entry *cfg_mapped;  /* set by map*WithDefault */

static char *trim(char *s) {
    while (*s == ' ' || *s == '\t') s++;
    char *e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r')) *--e = 0;
    return s;
}

static void cfg_put(cfg_entry **list, const char *k, const char *v) {
    cfg_entry *e;
    for (e = *list; e; e = e->next)
        if (!strcmp(e->key, k)) { free(e->value); e->value = v ? strdup(v) : NULL; return; }
    e = calloc(1, sizeof *e);
    e->key = strdup(k);
    e->value = v ? strdup(v) : NULL;
    e->next = *list;
    *list = e;
}

static void load_config(const char *path) {
    char *text = read_file(path, NULL), *line, *save = NULL;
    if (!text) { if (path) say("config file %s can't be read", path); return; }
    for (line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *l = trim(line), *eq = strchr(l, '=');
        if (!*l || *l == '#' || *l == '!' || !eq) continue;
        *eq = 0;
        cfg_put(&cfg_file, trim(l), trim(eq + 1));
    }
    free(text);
}

/* value of key: the config file first, then what the Java side mapped; NULL when not set */
static const char *cfg_lookup(const char *key, int *found) {
    cfg_entry *e;
    *found = 0;
    for (e = cfg_file; e; e = e->next) if (!strcmp(e->key, key)) { *found = 1; return e->value; }
    for (e = cfg_mapped; e; e = e->next) if (!strcmp(e->key, key)) { *found = 1; return e->value; }
    return NULL;
}

static char *jstr_dup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

jstring hs_cfg_string(JNIEnv *env, jstring key) {
    char *k = jstr_dup(env, key);
    int found;
    jstring res = NULL;
    if (!k) return NULL;
    pthread_mutex_lock(&cfg_lock);
    const char *v = cfg_lookup(k, &found);
    if (found && v) res = (*env)->NewStringUTF(env, v);
    pthread_mutex_unlock(&cfg_lock);
    free(k);
    return res;
}

jboolean hs_cfg_bool(JNIEnv *env, jstring key) {
    char *k = jstr_dup(env, key);
    int found;
    jboolean res = JNI_FALSE;
    if (!k) return res;
    pthread_mutex_lock(&cfg_lock);
    const char *v = cfg_lookup(k, &found);
    if (v) res = !strcmp(v, "true") || !strcmp(v, "1");
    pthread_mutex_unlock(&cfg_lock);
    free(k);
    return res;
}

jlong hs_cfg_number(JNIEnv *env, jstring key) {
    char *k = jstr_dup(env, key);
    int found;
    jlong res = 0;
    if (!k) return res;
    pthread_mutex_lock(&cfg_lock);
    const char *v = cfg_lookup(k, &found);
    if (v) res = strtoll(v, NULL, 0);
    pthread_mutex_unlock(&cfg_lock);
    free(k);
    return res;
}

/* children of path: the distinct next segments of the keys below path/ */
static int child_names(const char *path, char **names, int max) {
    int n = 0;
    size_t pl = strlen(path);
    cfg_entry *lists[2] = {cfg_file, cfg_mapped}, *e;
    for (int l = 0; l < 2; l++)
        for (e = lists[l]; e; e = e->next) {
            const char *k = e->key;
            if (pl) {
                if (strncmp(k, path, pl) || k[pl] != '/') continue;
                k += pl + 1;
            }
            size_t sl = strcspn(k, "/");
            int dup = 0;
            for (int i = 0; i < n; i++) if (strlen(names[i]) == sl && !strncmp(names[i], k, sl)) dup = 1;
            if (!dup && n < max) names[n++] = strndup(k, sl);
        }
    return n;
}

jlong hs_cfg_child_count(JNIEnv *env, jstring path) {
    char *p = jstr_dup(env, path), *names[256];
    if (!p) return 0;
    pthread_mutex_lock(&cfg_lock);
    int n = child_names(p, names, 256);
    pthread_mutex_unlock(&cfg_lock);
    for (int i = 0; i < n; i++) free(names[i]);
    free(p);
    return n;
}

jstring hs_cfg_child_name(JNIEnv *env, jstring path, jlong index) {
    char *p = jstr_dup(env, path), *names[256];
    jstring res = NULL;
    if (!p) return NULL;
    pthread_mutex_lock(&cfg_lock);
    int n = child_names(p, names, 256);
    pthread_mutex_unlock(&cfg_lock);
    if (index >= 0 && index < n) res = (*env)->NewStringUTF(env, names[index]);
    for (int i = 0; i < n; i++) free(names[i]);
    free(p);
    return res;
}

/* dest takes the value configured at src, else the default */
void hs_cfg_map(JNIEnv *env, jstring dest, jstring src, const char *deflt) {
    char *d = jstr_dup(env, dest), *s = jstr_dup(env, src);
    int found;
    if (d) {
        pthread_mutex_lock(&cfg_lock);
        const char *v = s ? cfg_lookup(s, &found) : NULL;
        char *copy = v ? strdup(v) : NULL;
        cfg_put(&cfg_mapped, d, copy ? copy : deflt);
        free(copy);
        pthread_mutex_unlock(&cfg_lock);
    }
    free(d);
    free(s);
}

void hs_cfg_map_str(JNIEnv *env, jstring dest, jstring src, jstring deflt) {
    char *df = jstr_dup(env, deflt);
    hs_cfg_map(env, dest, src, df);
    free(df);
}

/* ---------------------------------------------------------------- JNI / JVMTI work */

jlong hs_lookup_method_id(JNIEnv *env, jclass clazz, jstring name, jstring sig) {
    char *n = jstr_dup(env, name), *s = jstr_dup(env, sig);
    jmethodID m = (n && s && clazz) ? (*env)->GetMethodID(env, clazz, n, s) : NULL;
    free(n);
    free(s);
    return (jlong) (intptr_t) m;  /* NoSuchMethodError stays pending for the Java caller */
}

static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue v) {
    if ((*env)->ExceptionCheck(env)) return NULL;  /* the called method threw: that stays pending */
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", sig);
    return (*env)->CallStaticObjectMethodA(env, c, m, &v);
}

jobject hs_call_nonvirtual(JNIEnv *env, jobject obj, jclass clazz, jlong mid) {
    jmethodID m = (jmethodID) (intptr_t) mid;
    char *name = NULL, *sig = NULL;
    jvalue v;
    if (!m || (*jvmti)->GetMethodName(jvmti, m, &name, &sig, NULL) != JVMTI_ERROR_NONE) return NULL;
    char rt = strchr(sig, ')')[1];
    (*jvmti)->Deallocate(jvmti, (unsigned char *) name);
    (*jvmti)->Deallocate(jvmti, (unsigned char *) sig);
    switch (rt) {
        case 'V': (*env)->CallNonvirtualVoidMethod(env, obj, clazz, m); return NULL;
        case 'Z': v.z = (*env)->CallNonvirtualBooleanMethod(env, obj, clazz, m); return box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", v);
        case 'B': v.b = (*env)->CallNonvirtualByteMethod(env, obj, clazz, m); return box(env, "java/lang/Byte", "(B)Ljava/lang/Byte;", v);
        case 'C': v.c = (*env)->CallNonvirtualCharMethod(env, obj, clazz, m); return box(env, "java/lang/Character", "(C)Ljava/lang/Character;", v);
        case 'S': v.s = (*env)->CallNonvirtualShortMethod(env, obj, clazz, m); return box(env, "java/lang/Short", "(S)Ljava/lang/Short;", v);
        case 'I': v.i = (*env)->CallNonvirtualIntMethod(env, obj, clazz, m); return box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", v);
        case 'J': v.j = (*env)->CallNonvirtualLongMethod(env, obj, clazz, m); return box(env, "java/lang/Long", "(J)Ljava/lang/Long;", v);
        case 'F': v.f = (*env)->CallNonvirtualFloatMethod(env, obj, clazz, m); return box(env, "java/lang/Float", "(F)Ljava/lang/Float;", v);
        case 'D': v.d = (*env)->CallNonvirtualDoubleMethod(env, obj, clazz, m); return box(env, "java/lang/Double", "(D)Ljava/lang/Double;", v);
        default: return (*env)->CallNonvirtualObjectMethod(env, obj, clazz, m);
    }
}

/* method ids of the current thread's frames from depth skipFrames on (at most maxDepth), followed by
   their locations when lines are asked for */
jlongArray hs_stack_trace(JNIEnv *env, jint maxDepth, jint skipFrames, jboolean truncateTop, jboolean lines) {
    (void) truncateTop;
    if (maxDepth <= 0) return (*env)->NewLongArray(env, 0);
    jvmtiFrameInfo *frames = calloc(maxDepth, sizeof *frames);
    jint count = 0;
    if ((*jvmti)->GetStackTrace(jvmti, NULL, skipFrames < 0 ? 0 : skipFrames, maxDepth, frames, &count) != JVMTI_ERROR_NONE)
        count = 0;
    jint n = lines ? 2 * count : count;
    jlong *vals = calloc(n ? n : 1, sizeof *vals);
    for (jint i = 0; i < count; i++) {
        vals[i] = (jlong) (intptr_t) frames[i].method;
        if (lines) vals[count + i] = frames[i].location;
    }
    jlongArray res = (*env)->NewLongArray(env, n);
    if (res) (*env)->SetLongArrayRegion(env, res, 0, n, vals);
    free(vals);
    free(frames);
    return res;
}

jstring hs_resolve_method(JNIEnv *env, jlong mid) {
    jmethodID m = (jmethodID) (intptr_t) mid;
    jclass c;
    char *name = NULL, *csig = NULL, out[1024];
    if ((*jvmti)->GetMethodName(jvmti, m, &name, NULL, NULL) != JVMTI_ERROR_NONE) return NULL;
    if ((*jvmti)->GetMethodDeclaringClass(jvmti, m, &c) != JVMTI_ERROR_NONE
            || (*jvmti)->GetClassSignature(jvmti, c, &csig, NULL) != JVMTI_ERROR_NONE) {
        (*jvmti)->Deallocate(jvmti, (unsigned char *) name);
        return NULL;
    }
    /* "Lcom/x/Y;" -> "com.x.Y" */
    size_t l = strlen(csig);
    char *cn = strndup(csig + 1, l > 2 ? l - 2 : 0);
    for (char *p = cn; *p; p++) if (*p == '/') *p = '.';
    snprintf(out, sizeof out, "%s.%s", cn, name);
    free(cn);
    (*jvmti)->Deallocate(jvmti, (unsigned char *) name);
    (*jvmti)->Deallocate(jvmti, (unsigned char *) csig);
    return (*env)->NewStringUTF(env, out);
}

jint hs_resolve_location(JNIEnv *env, jlong mid, jlong location) {
    (void) env;
    jint n = 0, line = -1;
    jvmtiLineNumberEntry *t = NULL;
    if ((*jvmti)->GetLineNumberTable(jvmti, (jmethodID) (intptr_t) mid, &n, &t) != JVMTI_ERROR_NONE) return -1;
    jlong best = -1;
    for (jint i = 0; i < n; i++)
        if (t[i].start_location <= location && t[i].start_location > best) {
            best = t[i].start_location;
            line = t[i].line_number;
        }
    (*jvmti)->Deallocate(jvmti, (unsigned char *) t);
    return line;
}

jstring hs_command_line(JNIEnv *env) {
    size_t n = 0;
    char *b = read_file("/proc/self/cmdline", &n);
    if (!b) return NULL;
    while (n > 0 && b[n - 1] == 0) n--;
    for (size_t i = 0; i < n; i++) if (b[i] == 0) b[i] = ' ';
    b[n] = 0;
    jstring s = (*env)->NewStringUTF(env, b);
    free(b);
    return s;
}

jlong hs_time_millis(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

jbyteArray hs_js_agent(JNIEnv *env) {
    size_t n = 0;
    char *b = read_file(opt_jsagent, &n);
    if (!b) return NULL;
    jbyteArray a = (*env)->NewByteArray(env, (jsize) n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, (jbyte *) b);
    free(b);
    return a;
}

/* ---------------------------------------------------------------- TLS string buffer */

#define TLS_CHARS 65536
static __thread jchar tls_buf[TLS_CHARS];
static __thread int tls_len;

jlong hs_tls_end(void) { return (jlong) (intptr_t) (tls_buf + tls_len); }

jlong hs_tls_stream(jlong ptr, jint n, jint p0, jint p1, jint p2, jint p3) {
    jint packed[4] = {p0, p1, p2, p3};
    jchar *at = (jchar *) (intptr_t) ptr;
    if (at < tls_buf || at > tls_buf + TLS_CHARS) return ptr;
    for (jint i = 0; i < n && at < tls_buf + TLS_CHARS; i++)
        *at++ = (jchar) (i % 2 == 0 ? (packed[i / 2] >> 16) & 0xFFFF : packed[i / 2] & 0xFFFF);
    tls_len = (int) (at - tls_buf);
    return (jlong) (intptr_t) at;
}

void rec_tls(rec_t *r) {
    arg_sep(r);
    for (int i = 0; i < tls_len; i++) put_jchar(r, tls_buf[i]);
    tls_len = 0;
}

/* ---------------------------------------------------------------- start: AgentManaged */

static int clear_exception(JNIEnv *env, const char *what) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    jthrowable t = (*env)->ExceptionOccurred(env);
    (*env)->ExceptionClear(env);
    rec_t r;
    memset(&r, 0, sizeof r);
    buf_text(&r, "[host stand-in] ");
    buf_text(&r, what);
    obj_text(env, &r, t);
    (*env)->ExceptionClear(env);
    buf_text(&r, " (going on)");
    buf_put(&r, "\n", 1);
    pthread_mutex_lock(&rec_lock);
    fwrite(r.buf, 1, r.len, stdout);
    fflush(stdout);
    pthread_mutex_unlock(&rec_lock);
    free(r.buf);
    return 1;
}

static jstring file_string(JNIEnv *env, const char *path, const char *what) {
    char *text = read_file(path, NULL);
    if (!text) {
        if (path) say("%s file %s can't be read", what, path);
        return NULL;
    }
    jstring s = (*env)->NewStringUTF(env, text);
    free(text);
    return s;
}

/* the configuration sync for hive 1 (runtime) and 2 (UEM): providers, then listeners */
static void config_sync(JNIEnv *env) {
    static const char *names[2] = {"notifyProviders", "notifyListeners"};
    jclass hub = (*env)->FindClass(env, "com/dynatrace/agent/config/core/ConfigHub");
    if (clear_exception(env, "ConfigHub can't be loaded: ")) return;
    for (jint hive = 1; hive <= 2; hive++)
        for (int i = 0; i < 2; i++) {
            jmethodID m = (*env)->GetStaticMethodID(env, hub, names[i], "(I)V");
            if (clear_exception(env, "ConfigHub method not found: ")) return;
            rec_t r;
            rec_begin(&r, "ConfigHub", names[i]);
            rec_long(&r, hive);
            rec_end(&r);
            (*env)->CallStaticVoidMethod(env, hub, m, hive);
            clear_exception(env, "ConfigHub threw ");
        }
    say("configuration sync: %d ConfigInterfaceNative calls (in the record only)", n_config_calls);
}

static void start_agent(jvmtiEnv *jv, JNIEnv *env) {
    jclass am = (*env)->FindClass(env, "com/dynatrace/agent/AgentManaged");
    if (!am) {
        clear_exception(env, "AgentManaged can't be loaded: ");
        return;
    }
    jmethodID start = (*env)->GetStaticMethodID(env, am, "startAgentInitialization", "(JIIJJJJI)V");
    if (clear_exception(env, "startAgentInitialization not found: ")) return;
    jlong agentId = 1, pgi = 1, pg = 1, osi = 1, cgi = 1;
    jint cluster = 1, tenant = 1;
    rec_t r;
    rec_begin(&r, "AgentManaged", "startAgentInitialization");
    rec_long(&r, agentId); rec_long(&r, cluster); rec_long(&r, tenant); rec_long(&r, pgi);
    rec_long(&r, pg); rec_long(&r, osi); rec_long(&r, cgi); rec_long(&r, opt_loglevel);
    rec_end(&r);
    (*env)->CallStaticVoidMethod(env, am, start, agentId, cluster, tenant, pgi, pg, osi, cgi, (jint) opt_loglevel);
    clear_exception(env, "startAgentInitialization threw ");

    jmethodID finish = (*env)->GetStaticMethodID(env, am, "finishAgentInitialization",
            "(ZJJJLjava/lang/String;JLjava/lang/String;Ljava/lang/String;Z)V");
    if (clear_exception(env, "finishAgentInitialization not found: ")) return;
    jstring sensors = file_string(env, opt_sensors, "sensor configuration");
    jstring uem = file_string(env, opt_uem, "UEM configuration");
    jstring holder = opt_holder ? (*env)->NewStringUTF(env, opt_holder) : NULL;
    jlong all = -1L, revision = 1;
    rec_begin(&r, "AgentManaged", "finishAgentInitialization");
    rec_bool(&r, 1); rec_long(&r, all); rec_long(&r, all); rec_long(&r, all);
    rec_cstr(&r, opt_sensors ? opt_sensors : "null"); rec_long(&r, revision);
    rec_cstr(&r, opt_uem ? opt_uem : "null"); rec_obj(env, &r, holder); rec_bool(&r, 1);
    rec_end(&r);
    (*env)->CallStaticVoidMethod(env, am, finish, JNI_TRUE, all, all, all, sensors, revision, uem, holder, JNI_TRUE);
    clear_exception(env, "finishAgentInitialization threw ");
    config_sync(env);

    jmethodID handle = (*env)->GetStaticMethodID(env, am, "handleCommand",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    clear_exception(env, "handleCommand not found: ");
    for (int i = 0; handle && i < n_commands; i++) {
        jstring cmd = (*env)->NewStringUTF(env, opt_commands[i]);
        jstring answer = (*env)->CallStaticObjectMethod(env, am, handle, cmd, NULL);
        if (clear_exception(env, "handleCommand threw ")) answer = NULL;
        rec_begin(&r, "AgentManaged", "handleCommand");
        rec_cstr(&r, opt_commands[i]); rec_cstr(&r, NULL);
        rec_end_obj(env, &r, answer);
    }
    if (opt_heapdump) {
        jmethodID hd = (*env)->GetStaticMethodID(env, am, "requestHeapDump",
                "(Ljava/lang/String;Ljava/lang/String;Z)Ljava/lang/String;");
        if (!clear_exception(env, "requestHeapDump not found: ")) {
            jstring answer = (*env)->CallStaticObjectMethod(env, am, hd,
                    (*env)->NewStringUTF(env, opt_heapdump), (*env)->NewStringUTF(env, "standin.hprof"), JNI_FALSE);
            if (clear_exception(env, "requestHeapDump threw ")) answer = NULL;
            rec_begin(&r, "AgentManaged", "requestHeapDump");
            rec_cstr(&r, opt_heapdump); rec_cstr(&r, "standin.hprof"); rec_bool(&r, 0);
            rec_end_obj(env, &r, answer);
        }
    }
    if (opt_layouts) {
        jmethodID gl = (*env)->GetStaticMethodID(env, am, "getObjectLayouts",
                "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/String;");
        if (!clear_exception(env, "getObjectLayouts not found: ")) {
            jint n = 0;
            jclass *classes = NULL;
            (*jv)->GetLoadedClasses(jv, &n, &classes);
            jobjectArray all_classes = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Class"), NULL);
            for (jint i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, all_classes, i, classes[i]);
            char *names = strdup(opt_layouts);
            for (char *p = names; *p; p++) if (*p == ';') *p = ',';
            jstring answer = (*env)->CallStaticObjectMethod(env, am, gl, (*env)->NewStringUTF(env, names), all_classes);
            if (clear_exception(env, "getObjectLayouts threw ")) answer = NULL;
            rec_begin(&r, "AgentManaged", "getObjectLayouts");
            rec_cstr(&r, names); rec_long(&r, n);
            rec_end_obj(env, &r, answer);
            free(names);
            (*jv)->Deallocate(jv, (unsigned char *) classes);
        }
    }
}

static void JNICALL on_vm_init(jvmtiEnv *jv, JNIEnv *env, jthread thread) {
    (void) thread;
    hs_open_modules(jv, env);
    if (opt_init) start_agent(jv, env);
}

/* ---------------------------------------------------------------- load */

static char *lib_dir_file(const char *file) {
    Dl_info info;
    if (!dladdr((void *) &lib_dir_file, &info) || !info.dli_fname) return NULL;
    char *dir = strdup(info.dli_fname), *slash = strrchr(dir, '/');
    if (slash) *slash = 0; else strcpy(dir, ".");
    char *path = malloc(strlen(dir) + strlen(file) + 2);
    sprintf(path, "%s/%s", dir, file);
    free(dir);
    return path;
}

static void parse_options(const char *options) {
    if (!options) return;
    char *copy = strdup(options), *save = NULL, *o;
    for (o = strtok_r(copy, ",", &save); o; o = strtok_r(NULL, ",", &save)) {
        char *eq = strchr(o, '=');
        if (!eq) { say("option without value ignored: %s", o); continue; }
        *eq = 0;
        char *v = strdup(eq + 1);
        if (!strcmp(o, "jar")) opt_jar = v;
        else if (!strcmp(o, "record")) opt_record = v;
        else if (!strcmp(o, "config")) opt_config = v;
        else if (!strcmp(o, "sensors")) opt_sensors = v;
        else if (!strcmp(o, "uem")) opt_uem = v;
        else if (!strcmp(o, "jsagent")) opt_jsagent = v;
        else if (!strcmp(o, "holder")) opt_holder = v;
        else if (!strcmp(o, "heapdump")) opt_heapdump = v;
        else if (!strcmp(o, "layouts")) opt_layouts = v;
        else if (!strcmp(o, "bindings")) opt_bindings = v;
        else if (!strcmp(o, "loglevel")) opt_loglevel = atoi(v);
        else if (!strcmp(o, "init")) opt_init = strcmp(v, "false") != 0;
        else if (!strcmp(o, "command") && n_commands < 32) opt_commands[n_commands++] = v;
        else say("unknown option ignored: %s", o);
    }
    free(copy);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    (void) reserved;
    parse_options(options);
    if (!opt_jsagent) opt_jsagent = lib_dir_file("jsagent.js");
    if (opt_record) {
        record_file = fopen(opt_record, "w");  /* each VM starts its own record */
        if (!record_file) say("record file %s can't be opened", opt_record);
    }
    load_config(opt_config);
    if (opt_bindings && !hs_ce_load(opt_bindings)) say("bindings file %s can't be read", opt_bindings);
    if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
        say("no JVMTI environment");
        return JNI_ERR;
    }
    jvmtiCapabilities caps;
    memset(&caps, 0, sizeof caps);
    caps.can_get_line_numbers = 1;
    (*jvmti)->AddCapabilities(jvmti, &caps);
    if (opt_jar && (*jvmti)->AddToBootstrapClassLoaderSearch(jvmti, opt_jar) != JVMTI_ERROR_NONE)
        say("agent jar %s can't be put on the boot class path", opt_jar);
    jvmtiEventCallbacks cb;
    memset(&cb, 0, sizeof cb);
    cb.VMInit = on_vm_init;
    (*jvmti)->SetEventCallbacks(jvmti, &cb, sizeof cb);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
    say("loaded; record=%s", opt_record ? opt_record : "(none)");
    return JNI_OK;
}

JNIEXPORT void JNICALL Agent_OnUnload(JavaVM *vm) {
    (void) vm;
    pthread_mutex_lock(&rec_lock);
    if (record_file) fclose(record_file);
    record_file = NULL;
    pthread_mutex_unlock(&rec_lock);
}
