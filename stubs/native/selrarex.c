/* Small replacement for the unavailable native token wrapper (libselrarex.so) behind
 * it.selrarex.Selrarex, NativeSlot and NativeSession: forwards the natives the signing jobs reach
 * to the PKCS#11 module named by the card library path, loaded with dlopen. Every other native
 * raises SelrarexException(CKR_FUNCTION_NOT_SUPPORTED). Only the few PKCS#11 (Cryptoki) types
 * and functions needed are declared here, as in the public standard (Unix: no struct packing). */
#include <jni.h>
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>

typedef unsigned long CK_ULONG;
typedef CK_ULONG CK_RV, CK_SLOT_ID, CK_SESSION_HANDLE, CK_OBJECT_HANDLE, CK_FLAGS;
typedef unsigned char CK_BYTE;
typedef struct { CK_BYTE major, minor; } CK_VERSION;
typedef struct { CK_ULONG type; void *pValue; CK_ULONG ulValueLen; } CK_ATTRIBUTE;
typedef struct { CK_ULONG mechanism; void *pParameter; CK_ULONG ulParameterLen; } CK_MECHANISM;
typedef struct {
  CK_VERSION cryptokiVersion; CK_BYTE manufacturerID[32]; CK_FLAGS flags;
  CK_BYTE libraryDescription[32]; CK_VERSION libraryVersion;
} CK_INFO;
typedef struct {
  CK_BYTE label[32], manufacturerID[32], model[16], serialNumber[16];
  CK_FLAGS flags;
  CK_ULONG maxSessionCount, sessionCount, maxRwSessionCount, rwSessionCount, maxPinLen, minPinLen,
      totalPublicMemory, freePublicMemory, totalPrivateMemory, freePrivateMemory;
  CK_VERSION hardwareVersion, firmwareVersion;
  CK_BYTE utcTime[16];
} CK_TOKEN_INFO;
/* CK_FUNCTION_LIST in the standard order up to C_Sign; entries not used here are void *. */
typedef struct {
  CK_VERSION version;
  CK_RV (*Initialize)(void *);
  CK_RV (*Finalize)(void *);
  CK_RV (*GetInfo)(CK_INFO *);
  void *GetFunctionList;
  CK_RV (*GetSlotList)(CK_BYTE, CK_SLOT_ID *, CK_ULONG *);
  void *GetSlotInfo;
  CK_RV (*GetTokenInfo)(CK_SLOT_ID, CK_TOKEN_INFO *);
  void *GetMechanismList, *GetMechanismInfo, *InitToken, *InitPIN;
  CK_RV (*SetPIN)(CK_SESSION_HANDLE, CK_BYTE *, CK_ULONG, CK_BYTE *, CK_ULONG);
  CK_RV (*OpenSession)(CK_SLOT_ID, CK_FLAGS, void *, void *, CK_SESSION_HANDLE *);
  CK_RV (*CloseSession)(CK_SESSION_HANDLE);
  CK_RV (*CloseAllSessions)(CK_SLOT_ID);
  void *GetSessionInfo, *GetOperationState, *SetOperationState;
  CK_RV (*Login)(CK_SESSION_HANDLE, CK_ULONG, CK_BYTE *, CK_ULONG);
  CK_RV (*Logout)(CK_SESSION_HANDLE);
  CK_RV (*CreateObject)(CK_SESSION_HANDLE, CK_ATTRIBUTE *, CK_ULONG, CK_OBJECT_HANDLE *);
  void *CopyObject, *DestroyObject, *GetObjectSize;
  CK_RV (*GetAttributeValue)(CK_SESSION_HANDLE, CK_OBJECT_HANDLE, CK_ATTRIBUTE *, CK_ULONG);
  void *SetAttributeValue;
  CK_RV (*FindObjectsInit)(CK_SESSION_HANDLE, CK_ATTRIBUTE *, CK_ULONG);
  CK_RV (*FindObjects)(CK_SESSION_HANDLE, CK_OBJECT_HANDLE *, CK_ULONG, CK_ULONG *);
  CK_RV (*FindObjectsFinal)(CK_SESSION_HANDLE);
  void *EncryptDecryptDigest[13];
  CK_RV (*SignInit)(CK_SESSION_HANDLE, CK_MECHANISM *, CK_OBJECT_HANDLE);
  CK_RV (*Sign)(CK_SESSION_HANDLE, CK_BYTE *, CK_ULONG, CK_BYTE *, CK_ULONG *);
} CK_FUNCTION_LIST;

#define CKR_FUNCTION_FAILED 0x06
#define CKR_ARGUMENTS_BAD 0x07
#define CKR_FUNCTION_NOT_SUPPORTED 0x54
#define CKR_USER_ALREADY_LOGGED_IN 0x100
#define CKR_CRYPTOKI_NOT_INITIALIZED 0x190

static void *lib;
static CK_FUNCTION_LIST *p11;

/* Throws SelrarexException(fn, rv) when rv is an error; returns non-zero then. */
static int fail(JNIEnv *env, const char *fn, CK_RV rv)
{
  if (rv == 0 || (*env)->ExceptionCheck(env)) return rv != 0 || (*env)->ExceptionCheck(env);
  jclass c = (*env)->FindClass(env, "it/selrarex/SelrarexException");
  jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;ILjava/lang/String;)V");
  (*env)->Throw(env, (*env)->NewObject(env, c, m, (*env)->NewStringUTF(env, fn), (jint) rv,
      (*env)->NewStringUTF(env, "PKCS#11 error")));
  return 1;
}
#define READY(fn, r) if (fail(env, fn, p11 ? 0 : CKR_CRYPTOKI_NOT_INITIALIZED)) return r

static CK_SLOT_ID slotId(JNIEnv *env, jobject slot)
{
  jclass c = (*env)->GetObjectClass(env, slot);
  return (CK_SLOT_ID)(unsigned) (*env)->GetIntField(env, slot, (*env)->GetFieldID(env, c, "m_slotHandle", "I"));
}

static CK_SESSION_HANDLE sessionHandle(JNIEnv *env, jobject session)
{
  jclass c = (*env)->GetObjectClass(env, session);
  return (CK_SESSION_HANDLE) (*env)->GetLongField(env, session, (*env)->GetFieldID(env, c, "m_sessionHandle", "J"));
}

static jobject newObject(JNIEnv *env, const char *cls, const char *sig, ...)
{
  va_list ap;
  jclass c = (*env)->FindClass(env, cls);
  va_start(ap, sig);
  jobject o = (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), ap);
  va_end(ap);
  return o;
}

/* Java Attribute[] (raw values) to a CK_ATTRIBUTE template; null gives an empty template. */
static CK_ATTRIBUTE *toTemplate(JNIEnv *env, jobjectArray attrs, CK_ULONG *n)
{
  jclass c = (*env)->FindClass(env, "it/selrarex/Attribute");
  jfieldID ft = (*env)->GetFieldID(env, c, "m_type", "I"), fv = (*env)->GetFieldID(env, c, "m_value", "[B");
  *n = attrs ? (*env)->GetArrayLength(env, attrs) : 0;
  CK_ATTRIBUTE *t = calloc(*n + 1, sizeof *t);
  for (CK_ULONG i = 0; i < *n; i++) {
    jobject a = (*env)->GetObjectArrayElement(env, attrs, i);
    jbyteArray v = (*env)->GetObjectField(env, a, fv);
    t[i].type = (CK_ULONG)(unsigned) (*env)->GetIntField(env, a, ft);
    t[i].ulValueLen = v ? (*env)->GetArrayLength(env, v) : 0;
    t[i].pValue = malloc(t[i].ulValueLen + 1);
    if (v) (*env)->GetByteArrayRegion(env, v, 0, t[i].ulValueLen, t[i].pValue);
  }
  return t;
}

static void freeTemplate(CK_ATTRIBUTE *t, CK_ULONG n)
{
  for (CK_ULONG i = 0; i < n; i++) free(t[i].pValue);
  free(t);
}

/* Reads one attribute as Attribute(type, raw value); NULL with *rv set when unavailable. */
static jobject readAttribute(JNIEnv *env, CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o, jint type, CK_RV *rv)
{
  CK_ATTRIBUTE a = { (CK_ULONG)(unsigned) type, NULL, 0 };
  jobject r = NULL;
  if ((*rv = p11->GetAttributeValue(h, o, &a, 1)) != 0) return NULL;
  a.pValue = malloc(a.ulValueLen + 1);
  if ((*rv = p11->GetAttributeValue(h, o, &a, 1)) == 0) {
    jbyteArray v = (*env)->NewByteArray(env, a.ulValueLen);
    (*env)->SetByteArrayRegion(env, v, 0, a.ulValueLen, a.pValue);
    r = newObject(env, "it/selrarex/Attribute", "(I[B)V", type, v);
  }
  free(a.pValue);
  return r;
}

/* Attribute[] for the given types, null entries where an attribute is unavailable. */
static jobjectArray readAttributes(JNIEnv *env, CK_SESSION_HANDLE h, CK_OBJECT_HANDLE o, jintArray types)
{
  jsize n = (*env)->GetArrayLength(env, types);
  jint *t = (*env)->GetIntArrayElements(env, types, NULL);
  jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "it/selrarex/Attribute"), NULL);
  CK_RV rv;
  for (jsize i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, r, i, readAttribute(env, h, o, t[i], &rv));
  (*env)->ReleaseIntArrayElements(env, types, t, JNI_ABORT);
  return r;
}

static CK_RV find(JNIEnv *env, CK_SESSION_HANDLE h, jobjectArray attrs, CK_OBJECT_HANDLE **found, CK_ULONG *count)
{
  CK_ULONG n, got;
  CK_ATTRIBUTE *t = toTemplate(env, attrs, &n);
  CK_RV rv = p11->FindObjectsInit(h, t, n);
  freeTemplate(t, n);
  *count = 0;
  *found = malloc(64 * sizeof **found);
  if (rv) return rv;
  while ((rv = p11->FindObjects(h, *found + *count, 64, &got)) == 0 && got > 0) {
    *count += got;
    *found = realloc(*found, (*count + 64) * sizeof **found);
  }
  p11->FindObjectsFinal(h);
  return rv;
}

static CK_RV login(JNIEnv *env, CK_SESSION_HANDLE h, jint userType, jstring pin)
{
  if (!pin) return CKR_ARGUMENTS_BAD;
  const char *p = (*env)->GetStringUTFChars(env, pin, NULL);
  CK_RV rv = p11->Login(h, (CK_ULONG) userType, (CK_BYTE *) p, strlen(p));
  (*env)->ReleaseStringUTFChars(env, pin, p);
  return rv;
}

static jstring padded(JNIEnv *env, const CK_BYTE *s, int n)
{
  char b[33];
  while (n > 0 && (s[n - 1] == ' ' || s[n - 1] == 0)) n--;
  memcpy(b, s, n);
  b[n] = 0;
  return (*env)->NewStringUTF(env, b);
}

/* ---- it.selrarex.Selrarex ---- */

JNIEXPORT void JNICALL Java_it_selrarex_Selrarex_initializeLibrary(JNIEnv *env, jclass c, jstring path)
{
  if (!lib) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    lib = dlopen(p, RTLD_NOW);
    (*env)->ReleaseStringUTFChars(env, path, p);
    CK_RV (*getList)(CK_FUNCTION_LIST **) = lib ? (CK_RV (*)(CK_FUNCTION_LIST **)) dlsym(lib, "C_GetFunctionList") : NULL;
    if (!getList || getList(&p11) != 0) {
      if (lib) dlclose(lib);
      lib = NULL;
      p11 = NULL;
      fail(env, "J_Initialize", CKR_FUNCTION_FAILED);
      return;
    }
  }
  fail(env, "J_Initialize", p11->Initialize(NULL));
}

JNIEXPORT void JNICALL Java_it_selrarex_Selrarex_finalizeLibrary(JNIEnv *env, jclass c, jboolean freeLib)
{
  READY("J_Finalize", );
  CK_RV rv = p11->Finalize(NULL);
  if (freeLib) {
    dlclose(lib);
    lib = NULL;
    p11 = NULL;
  }
  fail(env, "J_Finalize", rv);
}

JNIEXPORT jint JNICALL Java_it_selrarex_Selrarex_getCryptokiVersion(JNIEnv *env, jclass c)
{
  CK_INFO info;
  READY("J_GetInfo", 0);
  if (fail(env, "J_GetInfo", p11->GetInfo(&info))) return 0;
  return info.cryptokiVersion.major << 8 | info.cryptokiVersion.minor;
}

JNIEXPORT jobject JNICALL Java_it_selrarex_Selrarex_J_1GetSlot(JNIEnv *env, jclass c, jint id)
{
  READY("J_GetSlot", NULL);
  return newObject(env, "it/selrarex/nat/NativeSlot", "(I)V", id);
}

JNIEXPORT jobjectArray JNICALL Java_it_selrarex_Selrarex_J_1GetSlotList(JNIEnv *env, jclass c, jboolean tokenPresent)
{
  CK_SLOT_ID ids[64];
  CK_ULONG n = 64;
  READY("J_GetSlotList", NULL);
  if (fail(env, "J_GetSlotList", p11->GetSlotList(tokenPresent, ids, &n))) return NULL;
  jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "it/selrarex/Slot"), NULL);
  for (CK_ULONG i = 0; i < n; i++)
    (*env)->SetObjectArrayElement(env, r, i, newObject(env, "it/selrarex/nat/NativeSlot", "(I)V", (jint) ids[i]));
  return r;
}

/* ---- it.selrarex.nat.NativeSlot ---- */

JNIEXPORT jobject JNICALL Java_it_selrarex_nat_NativeSlot_J_1GetTokenInfo(JNIEnv *env, jobject self)
{
  CK_TOKEN_INFO t;
  READY("J_GetTokenInfo", NULL);
  if (fail(env, "J_GetTokenInfo", p11->GetTokenInfo(slotId(env, self), &t))) return NULL;
  jobject r = newObject(env, "it/selrarex/TokenInfo",
      "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIIIIIII"
      "Lit/selrarex/Version;Lit/selrarex/Version;Ljava/lang/String;)V",
      padded(env, t.label, 32), padded(env, t.manufacturerID, 32), padded(env, t.model, 16),
      padded(env, t.serialNumber, 16), (jint) t.flags, (jint) t.maxSessionCount,
      (jint) t.maxRwSessionCount, (jint) t.rwSessionCount, (jint) t.maxPinLen, (jint) t.minPinLen,
      (jint) t.totalPublicMemory, (jint) t.freePublicMemory, (jint) t.totalPrivateMemory,
      (jint) t.freePrivateMemory,
      newObject(env, "it/selrarex/Version", "(II)V", t.hardwareVersion.major, t.hardwareVersion.minor),
      newObject(env, "it/selrarex/Version", "(II)V", t.firmwareVersion.major, t.firmwareVersion.minor),
      padded(env, t.utcTime, 16));
  jclass c = (*env)->GetObjectClass(env, r);
  (*env)->CallVoidMethod(env, r, (*env)->GetMethodID(env, c, "setSessionCount", "(I)V"), (jint) t.sessionCount);
  return r;
}

/* Opens a session; with a PIN it also logs in (a failed login closes the session again). */
static jobject openSession(JNIEnv *env, jobject slot, jint flags, jint userType, jstring pin)
{
  CK_SESSION_HANDLE h;
  READY("J_OpenSession", NULL);
  if (fail(env, "J_OpenSession", p11->OpenSession(slotId(env, slot), (CK_FLAGS) flags, NULL, NULL, &h))) return NULL;
  CK_RV rv = pin ? login(env, h, userType, pin) : 0;
  if (rv != 0 && rv != CKR_USER_ALREADY_LOGGED_IN) {
    p11->CloseSession(h);
    fail(env, "J_Login", rv);
    return NULL;
  }
  jobject s = newObject(env, "it/selrarex/nat/NativeSession", "(Lit/selrarex/Slot;I)V", slot, flags);
  jclass c = (*env)->GetObjectClass(env, s);
  (*env)->SetLongField(env, s, (*env)->GetFieldID(env, c, "m_sessionHandle", "J"), (jlong) h);
  return s;
}

JNIEXPORT jobject JNICALL Java_it_selrarex_nat_NativeSlot_J_1OpenSession__I(JNIEnv *env, jobject self, jint flags)
{
  return openSession(env, self, flags, 0, NULL);
}

JNIEXPORT jobject JNICALL Java_it_selrarex_nat_NativeSlot_J_1OpenSession__IBLjava_lang_String_2(
    JNIEnv *env, jobject self, jint flags, jbyte userType, jstring pin)
{
  return openSession(env, self, flags, userType, pin);
}

JNIEXPORT void JNICALL Java_it_selrarex_nat_NativeSlot_J_1CloseAllSessions(JNIEnv *env, jobject self)
{
  READY("J_CloseAllSessions", );
  fail(env, "J_CloseAllSessions", p11->CloseAllSessions(slotId(env, self)));
}

/* ---- it.selrarex.nat.NativeSession ---- */

JNIEXPORT void JNICALL Java_it_selrarex_nat_NativeSession_J_1CloseSession(JNIEnv *env, jobject self)
{
  READY("J_CloseSession", );
  fail(env, "J_CloseSession", p11->CloseSession(sessionHandle(env, self)));
}

JNIEXPORT void JNICALL Java_it_selrarex_nat_NativeSession_J_1Login(JNIEnv *env, jobject self, jbyte userType, jstring pin)
{
  READY("J_Login", );
  fail(env, "J_Login", login(env, sessionHandle(env, self), userType, pin));
}

JNIEXPORT void JNICALL Java_it_selrarex_nat_NativeSession_J_1Logout(JNIEnv *env, jobject self)
{
  READY("J_Logout", );
  fail(env, "J_Logout", p11->Logout(sessionHandle(env, self)));
}

JNIEXPORT void JNICALL Java_it_selrarex_nat_NativeSession_J_1SetPIN(JNIEnv *env, jobject self, jstring oldPin, jstring newPin)
{
  READY("J_SetPIN", );
  if (fail(env, "J_SetPIN", oldPin && newPin ? 0 : CKR_ARGUMENTS_BAD)) return;
  const char *o = (*env)->GetStringUTFChars(env, oldPin, NULL), *n = (*env)->GetStringUTFChars(env, newPin, NULL);
  CK_RV rv = p11->SetPIN(sessionHandle(env, self), (CK_BYTE *) o, strlen(o), (CK_BYTE *) n, strlen(n));
  (*env)->ReleaseStringUTFChars(env, oldPin, o);
  (*env)->ReleaseStringUTFChars(env, newPin, n);
  fail(env, "J_SetPIN", rv);
}

JNIEXPORT jlong JNICALL Java_it_selrarex_nat_NativeSession_J_1CreateObject(JNIEnv *env, jobject self, jobjectArray attrs)
{
  CK_ULONG n;
  CK_OBJECT_HANDLE o = 0;
  READY("J_CreateObject", 0);
  CK_ATTRIBUTE *t = toTemplate(env, attrs, &n);
  CK_RV rv = p11->CreateObject(sessionHandle(env, self), t, n, &o);
  freeTemplate(t, n);
  fail(env, "J_CreateObject", rv);
  return (jlong) o;
}

JNIEXPORT jobject JNICALL Java_it_selrarex_nat_NativeSession_J_1GetAttributeValue__JI(JNIEnv *env, jobject self, jlong object, jint type)
{
  CK_RV rv;
  READY("J_GetAttributeValue", NULL);
  jobject r = readAttribute(env, sessionHandle(env, self), (CK_OBJECT_HANDLE) object, type, &rv);
  fail(env, "J_GetAttributeValue", rv);
  return r;
}

JNIEXPORT jobjectArray JNICALL Java_it_selrarex_nat_NativeSession_J_1GetAttributeValue__J_3I(JNIEnv *env, jobject self, jlong object, jintArray types)
{
  READY("J_GetAttributeValue", NULL);
  return readAttributes(env, sessionHandle(env, self), (CK_OBJECT_HANDLE) object, types);
}

JNIEXPORT jlongArray JNICALL Java_it_selrarex_nat_NativeSession_J_1FindObjects___3Lit_selrarex_Attribute_2(JNIEnv *env, jobject self, jobjectArray attrs)
{
  CK_OBJECT_HANDLE *found;
  CK_ULONG n;
  READY("J_FindObjects", NULL);
  CK_RV rv = find(env, sessionHandle(env, self), attrs, &found, &n);
  jlongArray r = rv ? NULL : (*env)->NewLongArray(env, n);
  for (CK_ULONG i = 0; r && i < n; i++) {
    jlong h = (jlong) found[i];
    (*env)->SetLongArrayRegion(env, r, i, 1, &h);
  }
  free(found);
  fail(env, "J_FindObjects", rv);
  return r;
}

JNIEXPORT jobjectArray JNICALL Java_it_selrarex_nat_NativeSession_J_1FindObjects___3Lit_selrarex_Attribute_2_3I(JNIEnv *env, jobject self, jobjectArray attrs, jintArray types)
{
  CK_OBJECT_HANDLE *found;
  CK_ULONG n;
  READY("J_FindObjects", NULL);
  CK_SESSION_HANDLE h = sessionHandle(env, self);
  CK_RV rv = find(env, h, attrs, &found, &n);
  jobjectArray r = rv ? NULL : (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "it/selrarex/SelrarexObject"), NULL);
  for (CK_ULONG i = 0; r && i < n; i++)
    (*env)->SetObjectArrayElement(env, r, i, newObject(env, "it/selrarex/SelrarexObject",
        "(J[Lit/selrarex/Attribute;)V", (jlong) found[i], readAttributes(env, h, found[i], types)));
  free(found);
  fail(env, "J_FindObjects", rv);
  return r;
}

static int signInit(JNIEnv *env, jlong h, jobject mechanism, jlong key)
{
  if (fail(env, "J_SignInit", p11 ? (mechanism ? 0 : CKR_ARGUMENTS_BAD) : CKR_CRYPTOKI_NOT_INITIALIZED)) return 1;
  jclass c = (*env)->GetObjectClass(env, mechanism);
  CK_MECHANISM m = { (CK_ULONG)(unsigned) (*env)->GetIntField(env, mechanism, (*env)->GetFieldID(env, c, "m_mechanism", "I")), NULL, 0 };
  return fail(env, "J_SignInit", p11->SignInit((CK_SESSION_HANDLE) h, &m, (CK_OBJECT_HANDLE) key));
}

JNIEXPORT void JNICALL Java_it_selrarex_nat_NativeSession_J_1SignInit(JNIEnv *env, jobject self, jlong h, jobject mechanism, jlong key)
{
  signInit(env, h, mechanism, key);
}

/* Single-part signature; when active the operation is first initialised with mechanism and key. */
static jbyteArray sign(JNIEnv *env, jlong h, jboolean active, jobject mechanism, jlong key, jbyteArray data, jint off, jint len)
{
  READY("J_Sign", NULL);
  if (active && signInit(env, h, mechanism, key)) return NULL;
  CK_BYTE *d = malloc(len > 0 ? len : 1), *s = NULL;
  CK_ULONG n = 0;
  jbyteArray r = NULL;
  (*env)->GetByteArrayRegion(env, data, off, len, (jbyte *) d);
  if (!(*env)->ExceptionCheck(env)) {
    CK_RV rv = p11->Sign((CK_SESSION_HANDLE) h, d, len, NULL, &n);
    s = malloc(n + 1);
    if (rv == 0) rv = p11->Sign((CK_SESSION_HANDLE) h, d, len, s, &n);
    if (!fail(env, "J_Sign", rv)) {
      r = (*env)->NewByteArray(env, n);
      (*env)->SetByteArrayRegion(env, r, 0, n, (jbyte *) s);
    }
  }
  free(d);
  free(s);
  return r;
}

JNIEXPORT jbyteArray JNICALL Java_it_selrarex_nat_NativeSession_J_1Sign__JZLit_selrarex_Mechanism_2J_3BII(
    JNIEnv *env, jobject self, jlong h, jboolean active, jobject mechanism, jlong key, jbyteArray data, jint off, jint len)
{
  return sign(env, h, active, mechanism, key, data, off, len);
}

JNIEXPORT jint JNICALL Java_it_selrarex_nat_NativeSession_J_1Sign__JZLit_selrarex_Mechanism_2J_3BII_3BI(
    JNIEnv *env, jobject self, jlong h, jboolean active, jobject mechanism, jlong key, jbyteArray data, jint off, jint len,
    jbyteArray out, jint pos)
{
  jbyteArray r = sign(env, h, active, mechanism, key, data, off, len);
  if (!r) return 0;
  jsize n = (*env)->GetArrayLength(env, r);
  jbyte *b = (*env)->GetByteArrayElements(env, r, NULL);
  (*env)->SetByteArrayRegion(env, out, pos, n, b);
  (*env)->ReleaseByteArrayElements(env, r, b, JNI_ABORT);
  return n;
}

/* ---- natives not served: bound by short name (all overloads), they only raise the error ---- */

static jlong unsupported(JNIEnv *env, const char *fn)
{
  fail(env, fn, CKR_FUNCTION_NOT_SUPPORTED);
  return 0;
}
#define UNSUPPORTED(cls, name) \
  JNIEXPORT jlong JNICALL Java_it_selrarex_nat_##cls##_J_1##name(JNIEnv *env, jobject self) \
  { return unsupported(env, "J_" #name); }

UNSUPPORTED(NativeSlot, GetSlotInfo) UNSUPPORTED(NativeSlot, GetMechanismList)
UNSUPPORTED(NativeSlot, GetMechanismInfo) UNSUPPORTED(NativeSlot, InitToken)
UNSUPPORTED(NativeSession, GetSessionInfo) UNSUPPORTED(NativeSession, GetOperationState)
UNSUPPORTED(NativeSession, SetOperationState) UNSUPPORTED(NativeSession, InitPIN)
UNSUPPORTED(NativeSession, CopyObject) UNSUPPORTED(NativeSession, DestroyObject)
UNSUPPORTED(NativeSession, GetObjectSize) UNSUPPORTED(NativeSession, SetAttributeValue)
UNSUPPORTED(NativeSession, Encrypt) UNSUPPORTED(NativeSession, EncryptUpdate)
UNSUPPORTED(NativeSession, EncryptFinal) UNSUPPORTED(NativeSession, DecryptInit)
UNSUPPORTED(NativeSession, Decrypt) UNSUPPORTED(NativeSession, DecryptUpdate)
UNSUPPORTED(NativeSession, DecryptFinal) UNSUPPORTED(NativeSession, Digest)
UNSUPPORTED(NativeSession, DigestUpdate) UNSUPPORTED(NativeSession, DigestKey)
UNSUPPORTED(NativeSession, DigestFinal) UNSUPPORTED(NativeSession, SignUpdate)
UNSUPPORTED(NativeSession, SignFinal) UNSUPPORTED(NativeSession, SignRecoverInit)
UNSUPPORTED(NativeSession, SignRecover) UNSUPPORTED(NativeSession, Verify)
UNSUPPORTED(NativeSession, VerifyUpdate) UNSUPPORTED(NativeSession, VerifyFinal)
UNSUPPORTED(NativeSession, VerifyRecoverInit) UNSUPPORTED(NativeSession, VerifyRecover)
UNSUPPORTED(NativeSession, DigestEncryptUpdate) UNSUPPORTED(NativeSession, DecryptDigestUpdate)
UNSUPPORTED(NativeSession, SignEncryptUpdate) UNSUPPORTED(NativeSession, DecryptVerifyUpdate)
UNSUPPORTED(NativeSession, GenerateKey) UNSUPPORTED(NativeSession, GenerateKeyPair)
UNSUPPORTED(NativeSession, WrapKey) UNSUPPORTED(NativeSession, UnwrapKey)
UNSUPPORTED(NativeSession, DeriveKey) UNSUPPORTED(NativeSession, GenerateRandom)
UNSUPPORTED(NativeSession, GetFunctionStatus) UNSUPPORTED(NativeSession, CancelFunction)
