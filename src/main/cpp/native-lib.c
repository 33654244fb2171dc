/*
 * native-lib: the JNI side of com.tordaren.ridersapp.AppConstantsClass, built by gcc during the Maven
 * build (pom.xml, exec "native-lib") and loaded from java.library.path.
 *
 * VALUE1 and VALUE3 are an AES-128 key (16 ASCII chars) and a Base64 IV made when the library loads.
 * Each query method returns Base64(AES-128-CBC/PKCS5("<RIDERSAPP_SERVER>/<method name>")) under that
 * key and IV, which the app's own decrypt helpers turn back into the URL. API1 is sent raw as `api`.
 * The other values come from settings (environment variables, defaults point at this machine);
 * the S3 bucket and the identity pool id are encrypted, as the Java code decrypts them.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

static char key[17];
static unsigned char iv[16];

static const char *setting(const char *name, const char *fallback) {
    const char *v = getenv(name);
    return v && *v ? v : fallback;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    static const char alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    unsigned char raw[16];
    if (RAND_bytes(raw, sizeof raw) != 1 || RAND_bytes(iv, sizeof iv) != 1) return JNI_ERR;
    for (int i = 0; i < 16; i++) key[i] = alphabet[raw[i] % (sizeof alphabet - 1)];
    key[16] = 0;
    return JNI_VERSION_1_6;
}

/* Base64 (no line breaks) of len bytes; caller frees. */
static char *b64(const unsigned char *in, int len) {
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    if (out) EVP_EncodeBlock((unsigned char *) out, in, len);
    return out;
}

/* Base64(AES-128-CBC/PKCS#7(plain)) with key and iv, or NULL. */
static char *encrypt_b64(const char *plain) {
    int len = (int) strlen(plain), n1 = 0, n2 = 0;
    unsigned char *buf = malloc(len + 16);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    char *res = NULL;
    if (buf && ctx
        && EVP_EncryptInit_ex(ctx, EVP_aes_128_cbc(), NULL, (const unsigned char *) key, iv) == 1
        && EVP_EncryptUpdate(ctx, buf, &n1, (const unsigned char *) plain, len) == 1
        && EVP_EncryptFinal_ex(ctx, buf + n1, &n2) == 1) {
        res = b64(buf, n1 + n2);
    }
    EVP_CIPHER_CTX_free(ctx);
    free(buf);
    return res;
}

static jstring to_jstring(JNIEnv *env, char *s) {
    jstring r = s ? (*env)->NewStringUTF(env, s) : NULL;
    free(s);
    return r;
}

static jstring query_url(JNIEnv *env, const char *method) {
    char plain[2048];
    snprintf(plain, sizeof plain, "%s/%s", setting("RIDERSAPP_SERVER", "https://localhost:18443"), method);
    return to_jstring(env, encrypt_b64(plain));
}

#define RAW(name, var, fallback) \
    JNIEXPORT jstring JNICALL Java_com_tordaren_ridersapp_AppConstantsClass_##name(JNIEnv *env, jclass cls) { \
        return (*env)->NewStringUTF(env, setting(var, fallback)); }
#define ENCRYPTED(name, var, fallback) \
    JNIEXPORT jstring JNICALL Java_com_tordaren_ridersapp_AppConstantsClass_##name(JNIEnv *env, jclass cls) { \
        return to_jstring(env, encrypt_b64(setting(var, fallback))); }
#define QUERY(name) \
    JNIEXPORT jstring JNICALL Java_com_tordaren_ridersapp_AppConstantsClass_##name(JNIEnv *env, jclass cls) { \
        return query_url(env, #name); }

JNIEXPORT jstring JNICALL Java_com_tordaren_ridersapp_AppConstantsClass_VALUE1(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, key);
}

JNIEXPORT jstring JNICALL Java_com_tordaren_ridersapp_AppConstantsClass_VALUE3(JNIEnv *env, jclass cls) {
    return to_jstring(env, b64(iv, sizeof iv));
}

RAW(MODE, "RIDERSAPP_MODE", "dev")
RAW(API1, "RIDERSAPP_API_KEY", "ridersapp-local-api-key")
RAW(API2, "RIDERSAPP_PLACES_KEY", "ridersapp-local-places-key")
RAW(API3, "RIDERSAPP_PLACES_DEV_KEY", "ridersapp-local-places-key")
RAW(API4, "RIDERSAPP_PLACES_DETAILS_KEY", "ridersapp-local-places-key")
RAW(getMerchantKey, "RIDERSAPP_MERCHANT_KEY", "local-merchant-key")
RAW(getMerchantID, "RIDERSAPP_MERCHANT_ID", "local-merchant-id")
ENCRYPTED(awsS3ImagesBucket, "RIDERSAPP_S3_BUCKET", "/tmp/ridersapp-s3")
ENCRYPTED(awsS3IdentityPoolId, "RIDERSAPP_S3_POOL", "local:ridersapp-pool")

QUERY(uploadImagesOnlinePath) QUERY(uploadProfileImage) QUERY(updateProfileImagePathOnline)
QUERY(selectUserProfile) QUERY(saveTokenOnline) QUERY(insertChatsOnlineCpp) QUERY(refreshGivenGroupMembers)
QUERY(retryInsertChatsOnline) QUERY(chatsStatusUpdateCpp) QUERY(updateChatsAsReadCpp) QUERY(newGroupMembersCheck)
QUERY(groupMembersEditCheck) QUERY(updateGroupMemberFlagsOnline) QUERY(selectRiderProfile)
QUERY(selectRiderProfileDistDays) QUERY(selectRiderGroups) QUERY(refreshGivenGroupRideMembers)
QUERY(refreshGivenGroupRideStatus) QUERY(insertUpdateRideFormation) QUERY(getNewRideFormation)
QUERY(checkGroupNameUsageOnline) QUERY(createNewGroupOnline) QUERY(updateGroupNameOnline)
QUERY(updateGroupImagePathOnline) QUERY(rideRequestGroupUpdate) QUERY(checkPhoneNoMatchOnline)
QUERY(acceptRejectNewRideRequestOnline) QUERY(acceptRejectRequestCheck) QUERY(addNewMemberRideGroupOnline)
QUERY(adminDeletedUserFromOnlineGroups) QUERY(adminDeletedUserFromOnlineRideGroup) QUERY(checkPhoneImeiMatchOnline)
QUERY(createHashPayments) QUERY(createNewRideGroupOnline) QUERY(createNewRideRequestOnline)
QUERY(deleteLiveLocationUpdates) QUERY(deleteUserFromOnlineGroups) QUERY(deleteUserFromOnlineRideGroup)
QUERY(errorLoggingOnline) QUERY(getCurrentDate) QUERY(getKeysOnline) QUERY(insertUpdateLiveLocation)
QUERY(newRideGroupCheck) QUERY(newRideRequestCheckCpp) QUERY(newUserRideGroup) QUERY(onlineProfileImagePath)
QUERY(privacyPolicy) QUERY(refreshGivenMainGroupRides) QUERY(refreshGroupMembers) QUERY(selectLiveLocation)
QUERY(selectLiveLocationWithPush) QUERY(termsAndConditions) QUERY(updateChatsStatus) QUERY(updateGroupOnline)
QUERY(updateGroupRideMemberFlagsOnline) QUERY(updateGroupRideNameOnline) QUERY(updateRideGroupImagePathOnline)
QUERY(updateRideStatus) QUERY(updateUserUpiCodeOnline) QUERY(uploadImagesTordaRen) QUERY(upsertTransactions)
QUERY(userMainScreen) QUERY(userMainScreenChats) QUERY(userNameLink)
