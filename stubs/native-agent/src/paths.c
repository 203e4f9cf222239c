/*
 * Stand-in for the native host (the JNI/JVMTI agent library) of the Java agent: not a rebuild of it.
 * Paths, their nodes and links, keyed by the handles the stand-in hands out (hs_handle()):
 *   trace id of a path: 16 bytes, the path handle big-endian in the last 8 (the first 8 are 0);
 *   span id: 8 bytes, the handle of the path's current node (pushed by methodEnter, popped by
 *   methodExit / methodException), or the path handle itself before any node;
 *   a link: the trace id of its path and the span id of the node current when it was made;
 *   a link's tag: "FW-link-<handle>" (string, blob and the tag header), which deserializes to the
 *   same handle; its traceparent: 00-<trace id>-<span id>-01.
 */
#include "host.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct entry {
    jlong key, path, span;   /* a link: its path and span */
    jlong *nodes;            /* a path: its node stack */
    int depth, cap;
    struct entry *next;
} entry;

#define SLOTS 1024
static entry *paths[SLOTS], *links[SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static entry **slot(entry **table, jlong key) {
    entry **e = &table[(unsigned long long) key % SLOTS];
    while (*e && (*e)->key != key) e = &(*e)->next;
    return e;
}

/* the span of the path's current node; lock held */
static jlong current_span(jlong path) {
    entry *p = *slot(paths, path);
    return p && p->depth ? p->nodes[p->depth - 1] : path;
}

jboolean hs_node_enter(jlong path) {
    pthread_mutex_lock(&lock);
    entry **e = slot(paths, path);
    if (!*e) {
        *e = calloc(1, sizeof **e);
        (*e)->key = path;
    }
    entry *p = *e;
    if (p->depth == p->cap) p->nodes = realloc(p->nodes, (p->cap = p->cap ? 2 * p->cap : 8) * sizeof *p->nodes);
    p->nodes[p->depth++] = hs_handle();
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

jboolean hs_node_exit(jlong path) {
    pthread_mutex_lock(&lock);
    entry **e = slot(paths, path), *p = *e;
    if (p && --p->depth == 0) {
        *e = p->next;
        free(p->nodes);
        free(p);
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

jlong hs_link_new(jlong path) {
    entry *l = calloc(1, sizeof *l);
    l->key = hs_handle();
    l->path = path;
    pthread_mutex_lock(&lock);
    l->span = current_span(path);
    entry **head = &links[(unsigned long long) l->key % SLOTS];
    l->next = *head;
    *head = l;
    pthread_mutex_unlock(&lock);
    return l->key;
}

static void put_ids(JNIEnv *env, jlong path, jlong span, jbyteArray trace_id, jbyteArray span_id) {
    jbyte t[16] = {0}, s[8];
    for (int i = 0; i < 8; i++) {
        t[8 + i] = (jbyte) (path >> (56 - 8 * i));
        s[i] = (jbyte) (span >> (56 - 8 * i));
    }
    (*env)->SetByteArrayRegion(env, trace_id, 0, 16, t);
    (*env)->SetByteArrayRegion(env, span_id, 0, 8, s);
}

static jstring traceparent(JNIEnv *env, jlong path, jlong span) {
    char s[64];
    snprintf(s, sizeof s, "00-0000000000000000%016llx-%016llx-01", (unsigned long long) path, (unsigned long long) span);
    return (*env)->NewStringUTF(env, s);
}

jboolean hs_path_ids(JNIEnv *env, jlong path, jbyteArray trace_id, jbyteArray span_id) {
    if (!path) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    jlong span = current_span(path);
    pthread_mutex_unlock(&lock);
    put_ids(env, path, span, trace_id, span_id);
    return JNI_TRUE;
}

jstring hs_path_traceparent(JNIEnv *env, jlong path) {
    if (!path) return NULL;
    pthread_mutex_lock(&lock);
    jlong span = current_span(path);
    pthread_mutex_unlock(&lock);
    return traceparent(env, path, span);
}

/* the link's path and span into *l; 0 when the link is not known here */
static int find_link(jlong link, entry *l) {
    pthread_mutex_lock(&lock);
    entry *e = *slot(links, link);
    if (e) *l = *e;
    pthread_mutex_unlock(&lock);
    return e != NULL;
}

jboolean hs_link_ids(JNIEnv *env, jlong link, jbyteArray trace_id, jbyteArray span_id) {
    entry l;
    if (!find_link(link, &l)) return JNI_FALSE;
    put_ids(env, l.path, l.span, trace_id, span_id);
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- tags */

jstring hs_link_string(JNIEnv *env, jlong handle) {
    char s[64];
    snprintf(s, sizeof s, "FW-link-%lld", (long long) handle);
    return (*env)->NewStringUTF(env, s);
}

jbyteArray hs_link_blob(JNIEnv *env, jlong handle) {
    char s[64];
    int n = snprintf(s, sizeof s, "FW-link-%lld", (long long) handle);
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *) s);
    return a;
}

/* slot 0: the link tag; slot 1: the link's traceparent (when the link was made here) */
jboolean hs_fill_link_headers(JNIEnv *env, jlong handle, jobjectArray headers) {
    if (!headers || (*env)->GetArrayLength(env, headers) < 1) return JNI_FALSE;
    (*env)->SetObjectArrayElement(env, headers, 0, hs_link_string(env, handle));
    entry l;
    if ((*env)->GetArrayLength(env, headers) > 1 && find_link(handle, &l))
        (*env)->SetObjectArrayElement(env, headers, 1, traceparent(env, l.path, l.span));
    return JNI_TRUE;
}

/* the link a tag of ours stands for; any other text gets a new handle */
static jlong tag_link(const char *s) {
    long long h;
    return s && sscanf(s, "FW-link-%lld", &h) == 1 ? h : hs_handle();
}

jlong hs_link_parse(JNIEnv *env, jstring tag) {
    const char *c = tag ? (*env)->GetStringUTFChars(env, tag, NULL) : NULL;
    jlong h = tag_link(c);
    if (c) (*env)->ReleaseStringUTFChars(env, tag, c);
    return h;
}

jlong hs_link_parse_blob(JNIEnv *env, jbyteArray blob) {
    char s[64] = {0};
    jsize n = blob ? (*env)->GetArrayLength(env, blob) : 0;
    if (n > 63) n = 63;
    if (n) (*env)->GetByteArrayRegion(env, blob, 0, n, (jbyte *) s);
    return tag_link(n ? s : NULL);
}
