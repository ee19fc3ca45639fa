package com.pelnezo.ivms8700.util;

import com.pelnezo.ivms8700.http.ApiClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;

import java.io.File;

/** Holds the listener of a file download and reports the download to it. */
public class ListenerHolder {

	public interface Listener {
		/** total: size in bytes, -1 when unknown. */
		void onStart(long total);

		/** per: percent done, 0 to 100. */
		void onUpdate(double per);

		void onComplete(String path);

		void onError(String err);
	}

	private Listener listener;

	public ListenerHolder setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	/** Downloads url to file on the calling thread; the listener hears of it on that thread too. */
	public void download(String url, File file) {
		ApiClient.getInstance().getWithClient(url, new FileAsyncHttpResponseHandler(file) {
			private boolean started;

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				if (!started) {
					started = true;
					listener.onStart(totalSize);
				}
				if (totalSize > 0) {
					listener.onUpdate(bytesWritten * 100.0 / totalSize);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File response) {
				listener.onComplete(response.getAbsolutePath());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response) {
				listener.onError("HTTP " + statusCode + (throwable != null ? ": " + throwable.getMessage() : ""));
			}
		}, new SyncHttpClient());
	}
}
