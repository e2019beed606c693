/*
 * Robolectric tests of ImageGetTask. Each runs the task with a comma-separated URL string and the
 * caption "caption", and records what reaches its CallBack. Local PNG files of known widths should
 * come back as bitmaps in URL order. A URL that cannot be reached gives a null list, with the
 * caption still passed.
 */
package jp.ne.obbelor.googleplay_gijin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.ne.obbelor.Await;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageGetTaskTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final List<Object[]> calls = new ArrayList<Object[]>();

	/**
	 * The task calls back later, so asserting right after execute would see no call; Await waits
	 * for the first one.
	 */
	private void load(String urls) throws Exception {
		new ImageGetTask(new ImageGetTask.CallBackTask() {
			@Override
			public void CallBack(ArrayList<Bitmap> show_bitmap, String show_text) {
				calls.add(new Object[] { show_bitmap, show_text });
			}
		}).execute(urls, "caption");
		Await.until(() -> !calls.isEmpty());
	}

	private String image(String name, int width) throws Exception {
		File file = folder.newFile(name);
		// Images 3 and 4 pixels wide, 2 high, so each bitmap's width shows which file it came
		// from.
		ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.toURI().toString();
	}

	@Test
	public void loadsEveryImageForTheText() throws Exception {
		load(image("a.png", 3) + "," + image("b.png", 4));
		@SuppressWarnings("unchecked")
		ArrayList<Bitmap> bitmaps = (ArrayList<Bitmap>)calls.get(0)[0];
		assertEquals(2, bitmaps.size());
		assertEquals(3, bitmaps.get(0).getWidth());
		assertEquals(4, bitmaps.get(1).getWidth());
		assertEquals("caption", calls.get(0)[1]);
	}

	@Test
	public void unreachableImageGivesNull() throws Exception {
		int port;
		// Binding port 0 and then closing the socket leaves a port that most likely has no
		// listener, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		load("http://localhost:" + port + "/a.png");
		assertNull(calls.get(0)[0]);
		assertEquals("caption", calls.get(0)[1]);
	}
}
