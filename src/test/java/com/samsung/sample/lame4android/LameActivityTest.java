/*
 * Writes two seconds of a 440 Hz tone as 16-bit little-endian PCM into the cache folder and
 * encodes it with LameActivity.init. It then checks that the MP3 written at the fixed sdcard path
 * starts with a layer III frame header and has the size that 128 kbit/s gives.
 */
package com.samsung.sample.lame4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A recording (16 kHz mono 16-bit PCM, as AudioRecord gives it) is encoded to MP3 by the
 * native encoder. Needs target/native/libmp3lame.so (stubs/lame/build.sh) on java.library.path.
 */
@RunWith(RobolectricTestRunner.class)
public class LameActivityTest {

	@Test
	public void encodesAShortRecordingToMp3() throws Exception {
		File pcm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.pcm");
		OutputStream out = new FileOutputStream(pcm);
		// two seconds of a 440 Hz tone
		for (int i = 0; i < LameActivity.SAMPLE_RATE * 2; i++) {
			// An amplitude of 8000 stays well inside the short range of ±32767, so no sample
			// clips.
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / LameActivity.SAMPLE_RATE));
			// The low byte goes first, then the high byte: little-endian order.
			out.write(sample & 0xff);
			out.write((sample >> 8) & 0xff);
		}
		out.close();
		File mp3 = new File("/sdcard/com.minonix.iportal/voice/recording.mp3");
		// Deleting any earlier output keeps a previous run's file from passing the read below.
		mp3.delete();

		new LameActivity().init(pcm.getAbsolutePath());

		byte[] bytes = Files.readAllBytes(mp3.toPath());
		// an MPEG audio frame header: sync bits, then layer III
		assertEquals(0xff, bytes[0] & 0xff);
		// The top three bits of the second byte complete the 11 sync bits.
		assertEquals(0xe0, bytes[1] & 0xe0);
		// Bits 1 and 2 of the second byte are 01 for layer III.
		assertEquals(1, (bytes[1] >> 1) & 0x03);
		// 128 kbit/s for two seconds
		assertTrue(bytes.length + " bytes", bytes.length > 28000 && bytes.length < 40000);
	}
}
