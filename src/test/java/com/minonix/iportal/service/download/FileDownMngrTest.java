/*
 * Checks that FileDownMngr resumes, starts or skips a download according to how much of the target
 * file already exists. It runs real transfers against the restarted PortalServer and records what
 * the response handler reports. Each test starts from the empty cache file that setUp leaves and
 * hands a Download to downLoadTask under a task name. It then polls the handler's finished flag
 * through AppRun.waitFor before it reads the status and the file. The task name is the key that
 * isDownLoading looks up.
 */
package com.minonix.iportal.service.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.stub.portal.PortalServer;
import com.minonix.stub.portal.StartEndpoints;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A download that was cut off goes on from where its file ends (a Range request). */
@RunWith(RobolectricTestRunner.class)
public class FileDownMngrTest {

	private static final String URL = PortalServer.BASE + "/files/start/iportal-1.3.0.apk";

	private byte[] served;
	private File target;

	@Before
	public void setUp() throws Exception {
		PortalServer.restart();
		// The exact bytes the server returns for this package; every test compares the downloaded
		// file against them.
		served = StartEndpoints.updatePackage("iportal-1.3.0.apk");
		target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update.apk");
		// Removes any file an earlier test left, so that a fresh download is not mistaken for a
		// resume and a resume starts from a known length.
		target.delete();
	}

	@Test
	public void interruptedDownloadResumes() throws Exception {
		// what the cut-off download left: its first part, marked so a full re-download would show
		int saved = 40000;
		byte[] part = new byte[saved];
		// The saved part is filled with one constant byte instead of the served bytes, so a
		// download that started over would overwrite it and the first 40000 bytes would no longer
		// equal part.
		Arrays.fill(part, (byte) 0x5A);
		Files.write(target.toPath(), part);
		Download download = new Download(target);

		FileDownMngr.getInstance().downLoadTask("apk", URL, download);
		assertTrue(FileDownMngr.getInstance().isDownLoading("apk"));
		assertTrue(AppRun.waitFor(download.done(), 10000));

		// 206 shows the manager asked only for the bytes after the saved length, rather than the
		// whole file.
		assertEquals(206, download.status);
		byte[] got = Files.readAllBytes(target.toPath());
		assertEquals(served.length, got.length);
		// The file must be the saved 40000 bytes followed by served bytes 40000 to the end, so
		// nothing was refetched or duplicated.
		assertArrayEquals(part, Arrays.copyOfRange(got, 0, saved));
		assertArrayEquals(Arrays.copyOfRange(served, saved, served.length), Arrays.copyOfRange(got, saved, got.length));
		// Progress counts the whole file, including the part already on disk, so the last report
		// is served.length and not served.length minus 40000.
		assertEquals(served.length, download.lastProgress);
		assertEquals(served.length, download.lastTotal);
		// The task counts as busy from downLoadTask until the transfer ends, and then it is
		// cleared.
		assertFalse(FileDownMngr.getInstance().isDownLoading("apk"));
	}

	@Test
	public void newDownloadFetchesTheWholeFile() throws Exception {
		Download download = new Download(target);

		FileDownMngr.getInstance().downLoadTask("apk", URL, download);
		assertTrue(AppRun.waitFor(download.done(), 10000));

		// With no file on disk there is nothing to resume, so the full body arrives with 200.
		assertEquals(200, download.status);
		assertArrayEquals(served, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void completeFileIsNotFetchedAgain() throws Exception {
		Files.write(target.toPath(), served);
		Download download = new Download(target);

		FileDownMngr.getInstance().downLoadTask("apk", URL, download);
		assertTrue(AppRun.waitFor(download.done(), 10000));

		// The file is already full length, so the request starts at its end and the server answers
		// 416 through onFailure; the file is left untouched.
		assertEquals(416, download.status);
		assertArrayEquals(served, Files.readAllBytes(target.toPath()));
	}

	/**
	 * The second downLoadTask under the same name, while the first is still running, must throw
	 * RuntimeException.
	 */
	@Test(expected = RuntimeException.class)
	public void sameTaskCannotRunTwice() throws Exception {
		FileDownMngr.getInstance().downLoadTask("twice", URL, new Download(target));
		try {
			FileDownMngr.getInstance().downLoadTask("twice", URL, new Download(target));
		} finally {
			// The finally block waits for the first task to end, so the shared singleton is idle
			// before the next test runs.
			AppRun.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return !FileDownMngr.getInstance().isDownLoading("twice");
				}
			}, 10000);
		}
	}

	/** Records what the download reports. */
	static class Download extends SudyFileHttpResponseHandler {
		/**
		 * Stays -1 until onSuccess or onFailure runs, so a test can tell "no answer" apart from a
		 * real status.
		 */
		int status = -1;
		int lastProgress;
		int lastTotal;
		/**
		 * Set by onFinish; done() exposes it as the condition AppRun.waitFor polls.
		 */
		boolean finished;

		Download(File file) {
			super(file);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, File file) {
			status = statusCode;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
			status = statusCode;
		}

		@Override
		public void onProgress(int bytesWritten, int totalSize) {
			lastProgress = bytesWritten;
			lastTotal = totalSize;
		}

		@Override
		public void onFinish() {
			finished = true;
		}

		Callable<Boolean> done() {
			return new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return finished;
				}
			};
		}
	}
}
