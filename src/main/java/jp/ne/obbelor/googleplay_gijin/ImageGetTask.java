/*
 * Downloads a comma-separated list of image URLs on a background thread and decodes each one into
 * a Bitmap. The list and a caller-supplied text then go to CallBackTask on the UI thread; callers
 * pass the URL list first and the text second.
 */
package jp.ne.obbelor.googleplay_gijin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ImageGetTask extends AsyncTask<String, Void, ArrayList<Bitmap>> {
	private String show_text;
	private CallBackTask callback_task;

	public static class CallBackTask {
		public void CallBack(ArrayList<Bitmap> show_bitmap, String show_text) {}
	}

	public ImageGetTask(CallBackTask external_task) {
		callback_task = external_task;
	}

	@Override
	protected ArrayList<Bitmap> doInBackground(String... urls) {
		ArrayList<Bitmap> show_image = new ArrayList<Bitmap>();
		try {
			show_text = urls[1];
			// For example, "u1,u2" yields two entries; decodeStream adds null for a stream it
			// cannot decode.
			String[] image_urls = urls[0].split(",");
			for (String image_url : image_urls) {
				URL url = new URL(image_url);
				try (InputStream inputStream = url.openStream()) {
					show_image.add(BitmapFactory.decodeStream(inputStream));
				}
			}
			return show_image;
		} catch (MalformedURLException e) {
			System.out.println(e);
			// One bad URL or read failure discards every image, and the callback receives null.
			return null;
		} catch (IOException e) {
			System.out.println(e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(ArrayList<Bitmap> show_bitmap) {
		callback_task.CallBack(show_bitmap, show_text);
	}
}
