/*
 * Wraps a native MP3 encoding library, loaded when the class loads. init sets up the encoder with
 * fixed settings and encodes the file at the given path into recording.mp3 in a fixed voice folder
 * on external storage. The class holds fields for live microphone recording, and initRecorder
 * builds a mono 16-bit AudioRecord at the sample rate above. Despite its name, it does not extend
 * Activity.
 */
package com.samsung.sample.lame4android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;

public class LameActivity {
  private final String startRecordingLabel = "Start recording";
  private final String stopRecordingLabel = "Stop recording";
  private AudioRecord mRecorder;
  private File mRawFile;
  private File mEncodedFile;
  private short[] mBuffer;
  private boolean mIsRecording = false;

  /**
   * Encoder settings
   */
  public static final int NUM_CHANNELS = 1;
  // sampling frequency
  public static final int SAMPLE_RATE = 16000;

  public static final int MODE = 1;
  public static final int QUALITY = 100;
  public static final int BITRATE = 128;

  static {
    // Loading happens once when the class is first used. If the native library is missing, the
    // class fails to load before any method runs.
    System.loadLibrary("mp3lame");
  }

  private native void initEncoder(
          int numChannels,
          int sampleRate,
          int bitRate,
          int mode,
          int quality);

  private native void destroyEncoder();

  private native int encodeFile(String sourcePath, String targetPath);

  /**
   * The encoder must be set up before encodeFile runs, so these two calls keep this order. Each
   * call writes to the same target file name.
   */
  public void init(String urlPath) {
    initEncoder(
            NUM_CHANNELS, SAMPLE_RATE, BITRATE, MODE, QUALITY
    );
    File path = new File("/sdcard/com.minonix.iportal/voice/");

    if (!path.exists()) {
      // The folder is created with any missing parent folders before the output file path is built
      // inside it.
      path.mkdirs();
    }
    File enc = new File(path, "recording.mp3");
    encodeFile(urlPath, enc.getAbsolutePath());
  }

  private void initRecorder() {
    // The buffer is sized with the platform's minimum for these settings, and the same size is
    // passed to the AudioRecord constructor.
    int bufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
    mBuffer = new short[bufferSize];
    mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize);
  }
}
