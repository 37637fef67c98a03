/*
 * Checks how PDFActivity handles a downloaded wrapped file: it writes plain PDF bytes under temp2
 * and starts an intent that carries a viewer intent in EXTRA_INTENT. The viewer intent has type
 * application/pdf and a URI from the app's ".provider" authority. view writes the wrapped bytes to
 * the stored location, launches the activity on that file and returns the viewer intent. A
 * resource from the stub server is tried through both a path URI and a file: URI. Random payloads
 * of sizes 0, 1019, 1020, 1021, 2040 and 5000 then check lengths the header comment calls block
 * edges.
 */
package com.melrotro.microclassroom.activity;

import static com.melrotro.microclassroom.activity.CourseTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.melrotro.microclassroom.AppTestSupport;
import com.melrotro.microclassroom.customview.PDFActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;

// 查看PDF（解开下载的包装文件，含块边界上的长度，经FileProvider交给阅读器）
@RunWith(RobolectricTestRunner.class)
public class PDFActivityTest {

	private static Intent view(byte[] wrapped, String name) throws Exception {
		return view(wrapped, name, false);
	}

	/**
	 * fileUri chooses a file: URI or a bare path parsed as a URI, so both address forms are
	 * covered.
	 */
	private static Intent view(byte[] wrapped, String name, boolean fileUri) throws Exception {
		// Called before every launch, so each view starts with a new FileProvider setup.
		freshFileProvider();
		File file = stored(name);
		Files.write(file.toPath(), wrapped);
		Uri uri = fileUri ? Uri.fromFile(file) : Uri.parse(file.getPath());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, RuntimeEnvironment.getApplication(), PDFActivity.class);
		// resName names the decoded copy, which is why assertions look for the same name under
		// temp2.
		intent.putExtra("resName", name);
		PDFActivity activity = Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
		// Takes the intent the activity started and unwraps the viewer intent carried in its
		// EXTRA_INTENT.
		return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void downloadedPdfIsDecodedAndHandedToViewer() throws Exception {
		Intent viewer = view(Files.readAllBytes(new File(AppTestSupport.server().store().resourceDir(), "c1_intro.pdf").toPath()), "c1_intro.pdf");
		assertEquals("application/pdf", viewer.getType());
		assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".provider", viewer.getData().getAuthority());
		// The decoded copy must match the plain form of the resource.
		assertPlain("c1_intro.pdf", new File(stored("temp2"), "c1_intro.pdf"));
		// 以file:开头的地址同样打开
		byte[] intro = Files.readAllBytes(new File(AppTestSupport.server().store().resourceDir(), "c1_intro.pdf").toPath());
		assertEquals("application/pdf", view(intro, "c1_again.pdf", true).getType());
		assertPlain("c1_intro.pdf", new File(stored("temp2"), "c1_again.pdf"));
		for (int size : new int[] { 0, 1019, 1020, 1021, 2040, 5000 }) {
			byte[] payload = new byte[size];
			// Seeding Random with the size makes each payload the same on every run.
			new Random(size).nextBytes(payload);
			view(Store.wrap(payload), "edge" + size + ".pdf");
			// Store.wrap builds the wrapped input from the raw payload, so the decoded file must
			// equal it byte for byte, the empty payload included.
			assertArrayEquals("size " + size, payload, Files.readAllBytes(new File(stored("temp2"), "edge" + size + ".pdf").toPath()));
		}
	}
}
