/*
 * configdat: ConfigManager's native methods. The camera's settings file holds one setting a line
 * as name=value, where name is a field of ConfigData (timeZone), of one of its nested objects
 * (gpsConfigInfo.speed_type) or of one element of its cameraInfo array (cameraInfo.1.brightness),
 * and value is a decimal int. Lines of any other form are kept as they are.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PKG "com/landavia/winycam/"

static const char *NESTED[][2] = {
	{ "gpsConfigInfo", "L" PKG "ConfigData$GpsConfigInfo;" },
	{ "adas_info", "L" PKG "ConfigData$AdasInfo;" },
	{ "devInfo", "L" PKG "ConfigData$DevInfo;" },
	{ "cameraInfo", "[L" PKG "ConfigData$CameraInfo;" },
};

/* Finds the object and int field that name stands for in data; 0 when it names none. */
static int resolve(JNIEnv *env, jobject data, const char *name, jobject *obj, jfieldID *fid)
{
	char key[256];
	char *part = key, *dot;
	jobject cur = data;
	size_t i;

	if (strlen(name) >= sizeof(key))
		return 0;
	strcpy(key, name);
	while ((dot = strchr(part, '.')) != NULL) {
		const char *sig = NULL;
		jfieldID nested;
		*dot = 0;
		for (i = 0; i < sizeof(NESTED) / sizeof(NESTED[0]); i++)
			if (strcmp(part, NESTED[i][0]) == 0)
				sig = NESTED[i][1];
		if (sig == NULL)
			return 0;
		nested = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, cur), part, sig);
		if (nested == NULL) {
			(*env)->ExceptionClear(env);
			return 0;
		}
		cur = (*env)->GetObjectField(env, cur, nested);
		part = dot + 1;
		if (sig[0] == '[') {
			char *end;
			long idx = strtol(part, &end, 10);
			if (cur == NULL || end == part || *end != '.' || idx < 0 || idx >= (*env)->GetArrayLength(env, cur))
				return 0;
			cur = (*env)->GetObjectArrayElement(env, cur, (jsize)idx);
			part = end + 1;
		}
		if (cur == NULL)
			return 0;
	}
	*fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, cur), part, "I");
	if (*fid == NULL) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	*obj = cur;
	return 1;
}

/* Splits "name=value\n" in place; returns the value, or NULL for a line of another form. */
static char *split(char *line)
{
	char *eq = strchr(line, '=');
	if (eq == NULL || eq == line)
		return NULL;
	*eq = 0;
	line[strcspn(line, " \t")] = 0;
	return eq + 1;
}

JNIEXPORT jobject JNICALL
Java_com_landavia_winycam_ConfigManager_nativeLoadConfig(JNIEnv *env, jclass clazz, jstring filePath)
{
	const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
	FILE *in = fopen(path, "r");
	char line[1024];
	jclass cls;
	jobject data;

	(*env)->ReleaseStringUTFChars(env, filePath, path);
	if (in == NULL)
		return NULL;
	cls = (*env)->FindClass(env, PKG "ConfigData");
	data = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	while (fgets(line, sizeof(line), in) != NULL) {
		char *value = split(line);
		jobject obj;
		jfieldID fid;
		if (value != NULL && resolve(env, data, line, &obj, &fid))
			(*env)->SetIntField(env, obj, fid, atoi(value));
	}
	fclose(in);
	return data;
}

JNIEXPORT jint JNICALL
Java_com_landavia_winycam_ConfigManager_nativeSaveOemConfig(JNIEnv *env, jclass clazz, jobject data,
		jstring downloadPath, jstring updatePath)
{
	const char *src = (*env)->GetStringUTFChars(env, downloadPath, NULL);
	const char *dst = (*env)->GetStringUTFChars(env, updatePath, NULL);
	FILE *in = fopen(src, "r");
	FILE *out = in != NULL ? fopen(dst, "w") : NULL;
	char line[1024], copy[1024];
	int ret = in == NULL ? -1 : out == NULL ? -2 : 0;

	(*env)->ReleaseStringUTFChars(env, downloadPath, src);
	(*env)->ReleaseStringUTFChars(env, updatePath, dst);
	if (ret < 0) {
		if (in != NULL)
			fclose(in);
		return ret;
	}
	while (fgets(line, sizeof(line), in) != NULL) {
		jobject obj;
		jfieldID fid;
		strcpy(copy, line);
		if (split(copy) != NULL && resolve(env, data, copy, &obj, &fid))
			fprintf(out, "%s=%d\n", copy, (*env)->GetIntField(env, obj, fid));
		else
			fputs(line, out);
	}
	fclose(in);
	if (fclose(out) != 0)
		ret = -3;
	return ret;
}
