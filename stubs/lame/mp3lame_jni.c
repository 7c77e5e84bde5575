/*
 * Stand-in for the "mp3lame" native library that LameActivity loads (the LAME encoder built for
 * Android together with its JNI glue), which can't be had here. Only the JNI glue is here: it hands
 * the encoding on to the system's LAME (Debian's libmp3lame). build.sh builds it as
 * target/native/libmp3lame.so.
 *
 * encodeFile reads raw 16-bit little-endian PCM (what AudioRecord records) with the channel count
 * and sample rate given to initEncoder, and writes an MP3 file.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define PCM_SAMPLES 8192
#define MP3_BYTES (PCM_SAMPLES * 5 / 4 + 7200)

static lame_global_flags *lame = NULL;

JNIEXPORT void JNICALL Java_com_samsung_sample_lame4android_LameActivity_initEncoder(JNIEnv *env, jobject obj,
		jint numChannels, jint sampleRate, jint bitRate, jint mode, jint quality) {
	if (lame != NULL) {
		lame_close(lame);
	}
	lame = lame_init();
	lame_set_num_channels(lame, numChannels);
	lame_set_in_samplerate(lame, sampleRate);
	lame_set_brate(lame, bitRate);
	lame_set_mode(lame, (MPEG_mode) mode);
	lame_set_quality(lame, quality);
	if (lame_init_params(lame) < 0) {
		lame_close(lame);
		lame = NULL;
	}
}

JNIEXPORT void JNICALL Java_com_samsung_sample_lame4android_LameActivity_destroyEncoder(JNIEnv *env, jobject obj) {
	if (lame != NULL) {
		lame_close(lame);
		lame = NULL;
	}
}

/* 0 when the file was encoded, -1 when it could not be (no encoder, unreadable source, ...). */
JNIEXPORT jint JNICALL Java_com_samsung_sample_lame4android_LameActivity_encodeFile(JNIEnv *env, jobject obj,
		jstring sourcePath, jstring targetPath) {
	const char *source = (*env)->GetStringUTFChars(env, sourcePath, NULL);
	const char *target = (*env)->GetStringUTFChars(env, targetPath, NULL);
	FILE *in = lame == NULL ? NULL : fopen(source, "rb");
	FILE *out = in == NULL ? NULL : fopen(target, "wb+");
	int result = -1;
	if (out != NULL) {
		short pcm[PCM_SAMPLES];
		unsigned char mp3[MP3_BYTES];
		int channels = lame_get_num_channels(lame);
		size_t read;
		int written = 0;
		result = 0;
		while ((read = fread(pcm, sizeof(short), PCM_SAMPLES, in)) > 0) {
			if (channels == 2) {
				written = lame_encode_buffer_interleaved(lame, pcm, (int) read / 2, mp3, MP3_BYTES);
			} else {
				written = lame_encode_buffer(lame, pcm, pcm, (int) read, mp3, MP3_BYTES);
			}
			if (written < 0) {
				result = -1;
				break;
			}
			fwrite(mp3, 1, written, out);
		}
		written = lame_encode_flush(lame, mp3, MP3_BYTES);
		if (written > 0) {
			fwrite(mp3, 1, written, out);
		}
		/* fills in the first frame's Info tag (length, frame count) */
		lame_mp3_tags_fid(lame, out);
	}
	if (in != NULL) {
		fclose(in);
	}
	if (out != NULL) {
		fclose(out);
	}
	(*env)->ReleaseStringUTFChars(env, sourcePath, source);
	(*env)->ReleaseStringUTFChars(env, targetPath, target);
	return result;
}
