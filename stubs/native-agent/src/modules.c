/*
 * Stand-in for the native host (the JNI/JVMTI agent library) of the Java agent: not a rebuild of it.
 * Module access: at VM start it opens the JDK packages that the agent's own reflection reaches into
 * to the module of the agent's classes, the unnamed module of the loader of AgentManaged (the app
 * loader, or the boot loader when jar= puts the agent jar on the boot class path).
 */
#include "host.h"

#include <stdio.h>
#include <string.h>

/* module/package, as for --add-opens, and who in the agent needs it */
static const char *opens[] = {
    "java.base/java.lang.invoke",                  /* NonDefaultInvocationHandler: MethodHandles.Lookup's constructor */
    "java.base/java.util.concurrent",              /* ThreadingIntrospection: FutureTask.callable, RunnableAdapter.task */
    "java.base/java.net",                          /* HttpURLConnection.responseCode */
    "java.base/sun.net.www",                       /* JdkUrlConnectionEntryAccessor: MessageHeader */
    "java.base/sun.net.www.protocol.http",         /* the JDK's HttpURLConnection: requests, inputStream, ... */
    "java.base/sun.net.www.protocol.https",        /* HttpsURLConnectionImpl.delegate */
    "java.management/sun.management",              /* getHotspotThreadMBean, getInternalThreadCpuTimes */
    "jdk.management/com.sun.management.internal",  /* the OS and thread MXBeans' own classes */
    "java.net.http/jdk.internal.net.http",         /* Java 11 HttpClient: its request and response classes */
    "jdk.httpserver/sun.net.httpserver",           /* the JDK HTTP server's exchange */
};

void hs_open_modules(jvmtiEnv *jv, JNIEnv *env) {
    jclass am = (*env)->FindClass(env, "com/dynatrace/agent/AgentManaged");
    jclass layer = am ? (*env)->FindClass(env, "java/lang/ModuleLayer") : NULL;
    if (!layer) { (*env)->ExceptionClear(env); return; }  /* no agent, or a VM without modules */
    jobject agent = (*env)->GetModule(env, am);
    jobject boot = (*env)->CallStaticObjectMethod(env, layer, (*env)->GetStaticMethodID(env, layer, "boot", "()Ljava/lang/ModuleLayer;"));
    jmethodID find = (*env)->GetMethodID(env, layer, "findModule", "(Ljava/lang/String;)Ljava/util/Optional;");
    jclass optional = (*env)->FindClass(env, "java/util/Optional");
    jmethodID or_else = (*env)->GetMethodID(env, optional, "orElse", "(Ljava/lang/Object;)Ljava/lang/Object;");
    for (size_t i = 0; i < sizeof opens / sizeof *opens; i++) {
        char name[128], *pkg;
        snprintf(name, sizeof name, "%s", opens[i]);
        pkg = strchr(name, '/');
        *pkg++ = 0;
        jobject found = (*env)->CallObjectMethod(env, boot, find, (*env)->NewStringUTF(env, name));
        jobject module = (*env)->CallObjectMethod(env, found, or_else, NULL);
        if (module) (*jv)->AddModuleOpens(jv, module, pkg, agent);
    }
}
