/*
 * Downloads one image on the AsyncTask background thread, decodes it to a Bitmap, and passes it to
 * the listener on the UI thread. The listener gets null when the download fails or the data cannot
 * be decoded.
 */
package com.mimeria.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoadAsyncTask extends AsyncTask<Void, Void, Bitmap> {
	/**
	 * May be null; the result is then dropped.
	 */
	private TaskListener listener;
	private String url;
	
	public interface TaskListener {
		public void receiveTaskResults(Object object) ;
	}
	
	public ImageLoadAsyncTask(TaskListener listener, String url) {
		this.listener = listener;
		this.url = url;
	}

	@Override
	protected Bitmap doInBackground(Void... arg0) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		
		try {
			URL imageUrl = new URL(url);
			conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			// decodeStream returns null when the bytes are not a decodable image.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			
		} catch(IOException e) {
			// MalformedURLException is an IOException, so a bad URL also ends here and yields
			// null.
			e.printStackTrace();
			
			bitmap = null;
		}
		finally {
			if(conn != null)
				conn.disconnect();
		}
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		// The Bitmap is delivered as Object, so the listener must cast it.
		if(listener != null) 
			listener.receiveTaskResults(result);
	}

}
