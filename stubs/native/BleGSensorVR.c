/*
 * Stand-in for the device maker's decoder library libBleGSensorVR, which is a prebuilt that
 * can't be had. It uses a frame format of its own:
 *
 * Commands it returns (BleWrapper writes them to FFF2):
 *   setVibrate(pW)          A5 01 pw            (pw = pW & 0xFF)
 *   readDevMacAddress()     A5 02
 *   writeDevMacAddress(mac) A5 03 and then the given bytes
 *
 * Notifications on FFF1 that DecodeGSensorBuffer(index, buffer, len, type) decodes:
 *   5A 01 xh xl yh yl zh zl keys bat   a sensor frame. x, y, z are 12-bit two's-complement
 *       values (low nibble of the high byte, then the low byte); keys bits 0..4 are key0..key4;
 *       bat is the battery level.
 *       Type 2 (raw data): OnGSensorRawData(index, frame).
 *       Types 0 and 1: OnGSensorInfo(index, x>>4, y>>4, z>>4, k0, k1, k2, k3, type, k4,
 *       x, y, z, bat), where each k is -1 when that key's bit is the same as in this device
 *       index's previous frame, else its new state 0 or 1.
 *   5A 02 st m0 m1 m2 m3 m4 m5         OnReadMacAddress(index, st == 0, the six MAC bytes)
 *   5A 03 st                           OnWriteMacAddress(index, st == 0, the frame)
 *   Anything else (the 55 52 link-test frames, short frames) is ignored.
 *
 * InitParam() forgets the previous frames (all keys released).
 */
#include <jni.h>
#include <string.h>

#define MAX_DEVICES 64
#define KEY_COUNT 5

static int s_prevKeys[MAX_DEVICES];

static jbyteArray newByteArray(JNIEnv *env, const jbyte *bytes, jsize len)
{
	jbyteArray array = (*env)->NewByteArray(env, len);
	if (array != NULL) {
		(*env)->SetByteArrayRegion(env, array, 0, len, bytes);
	}
	return array;
}

static int twelveBit(jbyte high, jbyte low)
{
	int value = ((high & 0x0F) << 8) | (low & 0xFF);
	return (value & 0x800) ? value - 0x1000 : value;
}

JNIEXPORT void JNICALL Java_com_pelsanix_ble_BleWrapper_InitParam(JNIEnv *env, jobject thiz)
{
	memset(s_prevKeys, 0, sizeof(s_prevKeys));
}

/* The callback's method on the BleWrapper that called in, or NULL (with an exception pending). */
static jmethodID callback(JNIEnv *env, jobject thiz, const char *name, const char *sig)
{
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
}

static void decodeSensorFrame(JNIEnv *env, jobject thiz, jint index, const jbyte *frame, jint type)
{
	int x = twelveBit(frame[2], frame[3]);
	int y = twelveBit(frame[4], frame[5]);
	int z = twelveBit(frame[6], frame[7]);
	int keys = frame[8] & 0x1F;
	int prev = (index >= 0 && index < MAX_DEVICES) ? s_prevKeys[index] : 0;
	int k[KEY_COUNT];
	int i;

	for (i = 0; i < KEY_COUNT; i++) {
		int bit = (keys >> i) & 1;
		k[i] = (bit == ((prev >> i) & 1)) ? -1 : bit;
	}
	if (index >= 0 && index < MAX_DEVICES) {
		s_prevKeys[index] = keys;
	}

	jmethodID mid = callback(env, thiz, "OnGSensorInfo", "(IIIIIIIIIIIIII)V");
	if (mid != NULL) {
		(*env)->CallVoidMethod(env, thiz, mid, index, x >> 4, y >> 4, z >> 4,
				k[0], k[1], k[2], k[3], type, k[4], x, y, z, frame[9] & 0xFF);
	}
}

/* OnReadMacAddress or OnWriteMacAddress: (index, st == 0, bytes). */
static void reportMacState(JNIEnv *env, jobject thiz, const char *name, jint index,
		const jbyte *frame, const jbyte *bytes, jsize len)
{
	jmethodID mid = callback(env, thiz, name, "(IZ[B)V");
	jbyteArray array = newByteArray(env, bytes, len);
	if (mid != NULL && array != NULL) {
		(*env)->CallVoidMethod(env, thiz, mid, index, frame[2] == 0 ? JNI_TRUE : JNI_FALSE, array);
	}
}

static void decodeFrame(JNIEnv *env, jobject thiz, jint index, const jbyte *frame, jint len, jint type)
{
	jmethodID mid;
	jbyteArray array;

	switch (frame[1]) {
	case 0x01:
		if (len < 10) {
			return;
		}
		if (type != 2) {
			decodeSensorFrame(env, thiz, index, frame, type);
			return;
		}
		mid = callback(env, thiz, "OnGSensorRawData", "(I[B)V");
		array = newByteArray(env, frame, len);
		if (mid != NULL && array != NULL) {
			(*env)->CallVoidMethod(env, thiz, mid, index, array);
		}
		break;
	case 0x02:
		if (len >= 9) {
			reportMacState(env, thiz, "OnReadMacAddress", index, frame, frame + 3, 6);
		}
		break;
	case 0x03:
		reportMacState(env, thiz, "OnWriteMacAddress", index, frame, frame, len);
		break;
	default:
		break;
	}
}

JNIEXPORT void JNICALL Java_com_pelsanix_ble_BleWrapper_DecodeGSensorBuffer(JNIEnv *env,
		jobject thiz, jint index, jbyteArray buffer, jint len, jint type)
{
	jbyte *frame;

	if (len > (*env)->GetArrayLength(env, buffer)) {
		len = (*env)->GetArrayLength(env, buffer);
	}
	if (len < 3) {
		return;
	}
	frame = (*env)->GetByteArrayElements(env, buffer, NULL);
	if (frame == NULL) {
		return;
	}
	if ((frame[0] & 0xFF) == 0x5A) {
		decodeFrame(env, thiz, index, frame, len, type);
	}
	(*env)->ReleaseByteArrayElements(env, buffer, frame, JNI_ABORT);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelsanix_ble_BleWrapper_setVibrate(JNIEnv *env,
		jobject thiz, jint pW)
{
	jbyte command[3] = { (jbyte) 0xA5, 0x01, (jbyte) (pW & 0xFF) };
	return newByteArray(env, command, 3);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelsanix_ble_BleWrapper_readDevMacAddress(JNIEnv *env,
		jobject thiz)
{
	jbyte command[2] = { (jbyte) 0xA5, 0x02 };
	return newByteArray(env, command, 2);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelsanix_ble_BleWrapper_writeDevMacAddress(JNIEnv *env,
		jobject thiz, jbyteArray mac)
{
	jsize len = (*env)->GetArrayLength(env, mac);
	jbyteArray command = (*env)->NewByteArray(env, len + 2);
	jbyte head[2] = { (jbyte) 0xA5, 0x03 };
	jbyte *bytes;

	if (command == NULL) {
		return NULL;
	}
	(*env)->SetByteArrayRegion(env, command, 0, 2, head);
	bytes = (*env)->GetByteArrayElements(env, mac, NULL);
	(*env)->SetByteArrayRegion(env, command, 2, len, bytes);
	(*env)->ReleaseByteArrayElements(env, mac, bytes, JNI_ABORT);
	return command;
}
