/*
 * Stand-in for the native host (the JNI/JVMTI agent library) of the Java agent: not a rebuild of it.
 * CloudEvents bindings (CloudEventsNative). The host takes its bindings from its event rules; the
 * stand-in takes them from the bindings=FILE option: one binding a line, the data source name the
 * agent registers (addDataSource) and, where one is needed, the extractor expression after it
 * (e.g. "request.headers Content-Type"). finishConfig binds every line whose name the config
 * registered; a builder of that factory then asks for those bindings stage by stage.
 * Status rule: a builder needs data (0) while any binding of its factory is unanswered; once every
 * one is answered (a value, notProvidable, or the body of its stage) the event is created (1).
 */
#include "host.h"

#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_BINDINGS 64

typedef struct { char *name, *expr; } line_t;                   /* a line of the bindings file */
typedef struct { jlong id, stage; char *name; } source_t;       /* registered by addDataSource */
typedef struct { jlong id; source_t *src; char *expr; } binding_t;

typedef struct ce_config {
    jlong id, factory;
    source_t src[MAX_BINDINGS];
    int n_src;
    binding_t bind[MAX_BINDINGS];
    int n_bind;
    struct ce_config *next;
} ce_config;

typedef struct ce_builder {
    jlong id, stage;
    ce_config *cfg;
    uint64_t answered;  /* bit i: bind[i] is answered */
    struct ce_builder *next;
} ce_builder;

static pthread_mutex_t ce_lock = PTHREAD_MUTEX_INITIALIZER;
static line_t lines[MAX_BINDINGS];
static int n_lines;
static ce_config *configs;
static ce_builder *builders;

int hs_ce_load(const char *path) {
    FILE *f = fopen(path, "r");
    char buf[1024], *save;
    if (!f) return 0;
    while (fgets(buf, sizeof buf, f) && n_lines < MAX_BINDINGS) {
        char *name = strtok_r(buf, " \t\r\n", &save), *expr = strtok_r(NULL, "\r\n", &save);
        if (!name || *name == '#') continue;
        while (expr && (*expr == ' ' || *expr == '\t')) expr++;
        lines[n_lines].name = strdup(name);
        lines[n_lines++].expr = expr && *expr ? strdup(expr) : NULL;
    }
    fclose(f);
    return 1;
}

static char *jstr_copy(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

/* callers hold ce_lock */
static ce_config *config_of(jlong id) {
    for (ce_config *c = configs; c; c = c->next) if (c->id == id || (c->factory && c->factory == id)) return c;
    return NULL;
}

static ce_builder *builder_of(jlong id) {
    for (ce_builder *b = builders; b; b = b->next) if (b->id == id) return b;
    return NULL;
}

static binding_t *binding_of(jlong id) {
    for (ce_config *c = configs; c; c = c->next)
        for (int i = 0; i < c->n_bind; i++) if (c->bind[i].id == id) return &c->bind[i];
    return NULL;
}

static jint status_of(ce_builder *b) {
    uint64_t all = b->cfg->n_bind == 64 ? ~0ULL : (1ULL << b->cfg->n_bind) - 1;
    return b->answered == all ? 1 : 0;
}

jlong hs_ce_create_config(void) {
    ce_config *c = calloc(1, sizeof *c);
    c->id = hs_handle();
    pthread_mutex_lock(&ce_lock);
    c->next = configs;
    configs = c;
    pthread_mutex_unlock(&ce_lock);
    return c->id;
}

jlong hs_ce_add_source(JNIEnv *env, jlong config, jlong stage, jstring name) {
    jlong id = 0;
    char *n = jstr_copy(env, name);
    pthread_mutex_lock(&ce_lock);
    ce_config *c = config_of(config);
    if (c && c->n_src < MAX_BINDINGS) {
        source_t *s = &c->src[c->n_src++];
        s->id = id = hs_handle();
        s->stage = stage;
        s->name = n;
        n = NULL;
    }
    pthread_mutex_unlock(&ce_lock);
    free(n);
    return id;
}

/* the factory binds the file's lines whose data source the config registered */
jlong hs_ce_finish_config(jlong config) {
    jlong id = 0;
    pthread_mutex_lock(&ce_lock);
    ce_config *c = config_of(config);
    if (c) {
        c->factory = id = hs_handle();
        for (int l = 0; l < n_lines; l++)
            for (int s = 0; s < c->n_src && c->n_bind < MAX_BINDINGS; s++)
                if (!strcmp(lines[l].name, c->src[s].name)) {
                    binding_t *b = &c->bind[c->n_bind++];
                    b->id = hs_handle();
                    b->src = &c->src[s];
                    b->expr = lines[l].expr;
                }
    }
    pthread_mutex_unlock(&ce_lock);
    return id;
}

/* no builder (0) for a factory without bindings */
jlong hs_ce_create_builder(jlong factory) {
    jlong id = 0;
    pthread_mutex_lock(&ce_lock);
    ce_config *c = config_of(factory);
    if (c && c->n_bind) {
        ce_builder *b = calloc(1, sizeof *b);
        b->id = id = hs_handle();
        b->cfg = c;
        b->next = builders;
        builders = b;
    }
    pthread_mutex_unlock(&ce_lock);
    return id;
}

void hs_ce_release_builder(jlong builder) {
    pthread_mutex_lock(&ce_lock);
    for (ce_builder **p = &builders; *p; p = &(*p)->next)
        if ((*p)->id == builder) {
            ce_builder *b = *p;
            *p = b->next;
            free(b);
            break;
        }
    pthread_mutex_unlock(&ce_lock);
}

/* index of the first unanswered binding of the builder in the stage, -1 when none */
static int next_unanswered(ce_builder *b, jlong stage) {
    for (int i = 0; i < b->cfg->n_bind; i++)
        if ((b->cfg->bind[i].src->stage & stage) && !(b->answered & (1ULL << i))) return i;
    return -1;
}

jboolean hs_ce_stage_needed(jlong builder, jlong stage) {
    pthread_mutex_lock(&ce_lock);
    ce_builder *b = builder_of(builder);
    jboolean res = b && next_unanswered(b, stage) >= 0;
    pthread_mutex_unlock(&ce_lock);
    return res;
}

jboolean hs_ce_set_stage(jlong builder, jlong stage) {
    pthread_mutex_lock(&ce_lock);
    ce_builder *b = builder_of(builder);
    if (b) b->stage = stage;
    pthread_mutex_unlock(&ce_lock);
    return b != NULL;
}

jlong hs_ce_next_binding(jlong builder) {
    jlong id = -1;
    pthread_mutex_lock(&ce_lock);
    ce_builder *b = builder_of(builder);
    int i = b ? next_unanswered(b, b->stage) : -1;
    if (i >= 0) id = b->cfg->bind[i].id;
    pthread_mutex_unlock(&ce_lock);
    return id;
}

/* fills BindingInfo; extractorExpressionType is 1 where the line has an expression, else 0 */
jboolean hs_ce_get_binding(JNIEnv *env, jlong binding, jobject info) {
    pthread_mutex_lock(&ce_lock);
    binding_t *b = binding_of(binding);
    jlong source = b ? b->src->id : 0;
    const char *expr = b ? b->expr : NULL;
    pthread_mutex_unlock(&ce_lock);
    if (!b || !info) return JNI_FALSE;
    jclass cls = (*env)->GetObjectClass(env, info);
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, cls, "dataSourceId", "J"), source);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, cls, "extractorExpression", "Ljava/lang/String;"),
            expr ? (*env)->NewStringUTF(env, expr) : NULL);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, "extractorExpressionType", "I"), expr ? 1 : 0);
    (*env)->DeleteLocalRef(env, cls);
    return JNI_TRUE;
}

/* answers the binding (a value or notProvidable), or every binding of the stage (its body); the
   builder's status, -1 for an unknown builder */
static jint answer(jlong builder, jlong binding, jlong stage) {
    jint res = -1;
    pthread_mutex_lock(&ce_lock);
    ce_builder *b = builder_of(builder);
    if (b) {
        for (int i = 0; i < b->cfg->n_bind; i++)
            if (b->cfg->bind[i].id == binding || (b->cfg->bind[i].src->stage & stage)) b->answered |= 1ULL << i;
        res = status_of(b);
    }
    pthread_mutex_unlock(&ce_lock);
    return res;
}

jint hs_ce_answer(jlong builder, jlong binding) { return answer(builder, binding, 0); }

jint hs_ce_answer_stage(jlong builder, jlong stage) { return answer(builder, 0, stage); }

/* event id: the factory and the builder that built it */
jstring hs_ce_event_id(JNIEnv *env, jlong builder) {
    char s[64];
    pthread_mutex_lock(&ce_lock);
    ce_builder *b = builder_of(builder);
    if (b) snprintf(s, sizeof s, "event-%lld-%lld", (long long) b->cfg->factory, (long long) b->id);
    pthread_mutex_unlock(&ce_lock);
    return b ? (*env)->NewStringUTF(env, s) : NULL;
}

/* adds the binding to the recorded line: "<data source name>" or "<data source name>[<expression>]" */
void rec_ce_binding(rec_t *r, jlong binding) {
    char s[512] = "none";
    pthread_mutex_lock(&ce_lock);
    binding_t *b = binding_of(binding);
    if (b) snprintf(s, sizeof s, b->expr ? "%s[%s]" : "%s", b->src->name, b->expr);
    pthread_mutex_unlock(&ce_lock);
    rec_extra_text(r, s);
}
