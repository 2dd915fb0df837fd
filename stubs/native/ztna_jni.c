/*
 * Stand-in, in this project's stubs/, for the JNI side of the app's three native libraries:
 *   libcsc_zta_api.so    ZtnaApi's `external fun ztna_api_*`     -> ztna.standin.ApiStandIn
 *   libcsc_zta_agent.so  ZtnaAgent's `native` methods              -> ztna.standin.AgentStandIn
 *   libandroid-test.so   DatapathClient's `external fun main`      -> ztna.standin.DatapathStandIn
 * The build compiles this one file into libcsc_zta_api.so and copies it under the other two
 * names, so each library exports every function. Each function forwards the call, with `this`
 * and all its arguments, to a static method of the same name in stubs/java/ztna/standin/. All
 * the behaviour is there. All the natives are instance methods, so each gets the jobject `this`.
 *
 * FindClass, called from a native method of an app class, looks in that class's loader (the one
 * that loaded the app and stubs/, e.g. Robolectric's sandbox loader); nothing is cached, so each
 * loader gets its own classes. A Java exception thrown by a stand-in stays pending and is
 * thrown in the caller when the native method returns.
 */
#include <jni.h>

#define API "ztna/standin/ApiStandIn"
#define AGENT "ztna/standin/AgentStandIn"
#define DATAPATH "ztna/standin/DatapathStandIn"

#define ZTNA_API "Lcom/cisco/secureclient/zta/api/ZtnaApi;"
#define ZTNA_AGENT "Lcom/cisco/secureclient/zta/agent/ZtnaAgent;"
#define DATAPATH_CLIENT "Lcom/cisco/secureclient/zta/DatapathClient;"
#define KNOX_CONFIGURATOR "Lcom/cisco/secureclient/zta/knox/ZtnaKnoxConfigurator;"
#define VPN_CONFIGURATOR "Lcom/cisco/secureclient/zta/vpn/ZtnaVpnConfigurator;"
#define STRING "Ljava/lang/String;"

/* The stand-in's class, with *method set to its static method; NULL with an exception pending. */
static jclass standin(JNIEnv *env, const char *class_name, const char *name, const char *signature,
                      jmethodID *method)
{
    jclass cls = (*env)->FindClass(env, class_name);
    if (cls == NULL)
        return NULL;
    *method = (*env)->GetStaticMethodID(env, cls, name, signature);
    return *method == NULL ? NULL : cls;
}

/* ZtnaApi (libcsc_zta_api.so) */

static jint api_call(JNIEnv *env, jobject self, const char *name)
{
    jmethodID method;
    jclass cls = standin(env, API, name, "(" ZTNA_API ")I", &method);
    return cls == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, method, self);
}

static jint api_call_json(JNIEnv *env, jobject self, const char *name, jstring json)
{
    jmethodID method;
    jclass cls = standin(env, API, name, "(" ZTNA_API STRING ")I", &method);
    return cls == NULL ? 0 : (*env)->CallStaticIntMethod(env, cls, method, self, json);
}

JNIEXPORT jboolean JNICALL
Java_com_cisco_secureclient_zta_api_ZtnaApi_ztna_1api_1create(JNIEnv *env, jobject self)
{
    jmethodID method;
    jclass cls = standin(env, API, "ztna_api_create", "(" ZTNA_API ")Z", &method);
    return cls == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, cls, method, self);
}

JNIEXPORT void JNICALL
Java_com_cisco_secureclient_zta_api_ZtnaApi_ztna_1api_1delete(JNIEnv *env, jobject self)
{
    jmethodID method;
    jclass cls = standin(env, API, "ztna_api_delete", "(" ZTNA_API ")V", &method);
    if (cls != NULL)
        (*env)->CallStaticVoidMethod(env, cls, method, self);
}

JNIEXPORT jint JNICALL
Java_com_cisco_secureclient_zta_api_ZtnaApi_ztna_1api_1start(JNIEnv *env, jobject self)
{
    return api_call(env, self, "ztna_api_start");
}

JNIEXPORT jint JNICALL
Java_com_cisco_secureclient_zta_api_ZtnaApi_ztna_1api_1stop(JNIEnv *env, jobject self)
{
    return api_call(env, self, "ztna_api_stop");
}

JNIEXPORT jint JNICALL
Java_com_cisco_secureclient_zta_api_ZtnaApi_ztna_1api_1initiate_1enrollment(JNIEnv *env, jobject self,
                                                                            jstring json)
{
    return api_call_json(env, self, "ztna_api_initiate_enrollment", json);
}

JNIEXPORT jint JNICALL
Java_com_cisco_secureclient_zta_api_ZtnaApi_ztna_1api_1initiate_1reenrollment(JNIEnv *env, jobject self,
                                                                              jstring json)
{
    return api_call_json(env, self, "ztna_api_initiate_reenrollment", json);
}

JNIEXPORT jint JNICALL
Java_com_cisco_secureclient_zta_api_ZtnaApi_ztna_1api_1cancel_1enrollment(JNIEnv *env, jobject self,
                                                                          jstring json)
{
    return api_call_json(env, self, "ztna_api_cancel_enrollment", json);
}

JNIEXPORT jint JNICALL
Java_com_cisco_secureclient_zta_api_ZtnaApi_ztna_1api_1enrollment_1auth_1reply(JNIEnv *env, jobject self,
                                                                               jstring json)
{
    return api_call_json(env, self, "ztna_api_enrollment_auth_reply", json);
}

JNIEXPORT jint JNICALL
Java_com_cisco_secureclient_zta_api_ZtnaApi_ztna_1api_1perform_1config_1sync(JNIEnv *env, jobject self,
                                                                             jstring json)
{
    return api_call_json(env, self, "ztna_api_perform_config_sync", json);
}

JNIEXPORT jint JNICALL
Java_com_cisco_secureclient_zta_api_ZtnaApi_ztna_1api_1initiate_1unenrollment(JNIEnv *env, jobject self,
                                                                              jstring json)
{
    return api_call_json(env, self, "ztna_api_initiate_unenrollment", json);
}

JNIEXPORT jint JNICALL
Java_com_cisco_secureclient_zta_api_ZtnaApi_ztna_1api_1dataplane_1auth_1reply(JNIEnv *env, jobject self,
                                                                              jstring json)
{
    return api_call_json(env, self, "ztna_api_dataplane_auth_reply", json);
}

/* ZtnaAgent (libcsc_zta_agent.so) */

JNIEXPORT jboolean JNICALL
Java_com_cisco_secureclient_zta_agent_ZtnaAgent_startAgentNative(JNIEnv *env, jobject self, jobject knox,
                                                                 jobject vpn)
{
    jmethodID method;
    jclass cls = standin(env, AGENT, "startAgentNative",
                         "(" ZTNA_AGENT KNOX_CONFIGURATOR VPN_CONFIGURATOR ")Z", &method);
    return cls == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, cls, method, self, knox, vpn);
}

JNIEXPORT void JNICALL
Java_com_cisco_secureclient_zta_agent_ZtnaAgent_stopAgentNative(JNIEnv *env, jobject self)
{
    jmethodID method;
    jclass cls = standin(env, AGENT, "stopAgentNative", "(" ZTNA_AGENT ")V", &method);
    if (cls != NULL)
        (*env)->CallStaticVoidMethod(env, cls, method, self);
}

JNIEXPORT void JNICALL
Java_com_cisco_secureclient_zta_agent_ZtnaAgent_notifyAgentEvent(JNIEnv *env, jobject self, jint event_id)
{
    jmethodID method;
    jclass cls = standin(env, AGENT, "notifyAgentEvent", "(" ZTNA_AGENT "I)V", &method);
    if (cls != NULL)
        (*env)->CallStaticVoidMethod(env, cls, method, self, event_id);
}

JNIEXPORT void JNICALL
Java_com_cisco_secureclient_zta_agent_ZtnaAgent_notifyNetworkChangeEvent(JNIEnv *env, jobject self,
                                                                         jboolean connected)
{
    jmethodID method;
    jclass cls = standin(env, AGENT, "notifyNetworkChangeEvent", "(" ZTNA_AGENT "Z)V", &method);
    if (cls != NULL)
        (*env)->CallStaticVoidMethod(env, cls, method, self, connected);
}

JNIEXPORT void JNICALL
Java_com_cisco_secureclient_zta_agent_ZtnaAgent_refreshAcidexData(JNIEnv *env, jobject self)
{
    jmethodID method;
    jclass cls = standin(env, AGENT, "refreshAcidexData", "(" ZTNA_AGENT ")V", &method);
    if (cls != NULL)
        (*env)->CallStaticVoidMethod(env, cls, method, self);
}

JNIEXPORT void JNICALL
Java_com_cisco_secureclient_zta_agent_ZtnaAgent_setVerboseLogging(JNIEnv *env, jobject self, jboolean verbose)
{
    jmethodID method;
    jclass cls = standin(env, AGENT, "setVerboseLogging", "(" ZTNA_AGENT "Z)V", &method);
    if (cls != NULL)
        (*env)->CallStaticVoidMethod(env, cls, method, self, verbose);
}

JNIEXPORT jstring JNICALL
Java_com_cisco_secureclient_zta_agent_ZtnaAgent_getApiKey(JNIEnv *env, jobject self, jstring api_key_name)
{
    jmethodID method;
    jclass cls = standin(env, AGENT, "getApiKey", "(" ZTNA_AGENT STRING ")" STRING, &method);
    return cls == NULL ? NULL : (jstring)(*env)->CallStaticObjectMethod(env, cls, method, self, api_key_name);
}

/* DatapathClient (libandroid-test.so) */

JNIEXPORT void JNICALL
Java_com_cisco_secureclient_zta_DatapathClient_main(JNIEnv *env, jobject self, jstring cmd)
{
    jmethodID method;
    jclass cls = standin(env, DATAPATH, "main", "(" DATAPATH_CLIENT STRING ")V", &method);
    if (cls != NULL)
        (*env)->CallStaticVoidMethod(env, cls, method, self, cmd);
}
