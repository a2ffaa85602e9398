/* Stand-in for the game's native engine, the library `native-activity`, not the real engine: the JNI
 * functions of MainActivity's three native methods write what they received to android.util.Log under
 * the tag NATIVEENGINE, e.g. "purchaseItemCallback(true, {...}, 1)". */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void logLine(JNIEnv *env, const char *name, const char *args) {
    char *line = malloc(strlen(name) + strlen(args) + 3);
    sprintf(line, "%s(%s)", name, args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "NATIVEENGINE"), (*env)->NewStringUTF(env, line));
    free(line);
}

/* "null" for a null string, else its characters; the caller frees the result */
static char *text(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return strdup("null");
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void logResult(JNIEnv *env, const char *name, jboolean result, jstring receipt, jint appStore) {
    char *receiptText = text(env, receipt);
    char *args = malloc(strlen(receiptText) + 32);
    sprintf(args, "%s, %s, %d", result ? "true" : "false", receiptText, (int) appStore);
    logLine(env, name, args);
    free(args);
    free(receiptText);
}

JNIEXPORT void JNICALL Java_com_drarolor_lateshift_MainActivity_redeemVoucher(JNIEnv *env, jobject self, jstring voucher) {
    char *voucherText = text(env, voucher);
    logLine(env, "redeemVoucher", voucherText);
    free(voucherText);
}

JNIEXPORT void JNICALL Java_com_drarolor_lateshift_MainActivity_purchaseItemCallback(JNIEnv *env, jobject self,
        jboolean result, jstring receipt, jint appStore) {
    logResult(env, "purchaseItemCallback", result, receipt, appStore);
}

JNIEXPORT void JNICALL Java_com_drarolor_lateshift_MainActivity_restorePreviousPurchasesCallback(JNIEnv *env, jobject self,
        jboolean result, jstring receipt, jint appStore) {
    logResult(env, "restorePreviousPurchasesCallback", result, receipt, appStore);
}
