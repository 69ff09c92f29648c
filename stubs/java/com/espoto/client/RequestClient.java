// Small replacement for the outside library espoto client (RequestClient), which cannot be had here.
package com.espoto.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.espoto.client.callbacks.CallbackResponse;
import com.espoto.client.download.IServerFile;
import com.espoto.client.download.SimpleDownloadListener;
import com.espoto.client.interfaces.IUseCase;
import com.espoto.client.responses.ErrorResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * JSON requests and file downloads over HTTP, run on background threads; every callback runs on the
 * main thread. Requests that fail for want of a connection can wait in an in-memory offline queue.
 */
public class RequestClient {

	private static final String LOG_TAG = "RequestClient";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "RequestClient");
		thread.setDaemon(true);
		return thread;
	});
	private static final ArrayList<OfflineRequestObject> QUEUE = new ArrayList<>();
	private static final AtomicBoolean QUEUE_RUNNING = new AtomicBoolean();

	/**
	 * POSTs body as JSON to url. A JSON object reply goes to onSuccess; HTTP status >= 400 gives
	 * onError(status, the reply's "message"); no connection gives onError(0, ...) and, when
	 * queueWhenOffline, keeps the request in the offline queue.
	 */
	public static void post(IUseCase useCase, String url, JsonObject body, boolean queueWhenOffline,
			CallbackResponse<JsonObject> onSuccess, CallbackResponse<ErrorResponse> onError) {
		EXECUTOR.execute(() -> {
			String[] reply = new String[1];
			int status;
			try {
				status = send(url, body, reply);
			} catch (IOException e) {
				Log.w(LOG_TAG, "no connection for " + url + ": " + e);
				if (queueWhenOffline) {
					synchronized (QUEUE) {
						QUEUE.add(new OfflineRequestObject(UUID.randomUUID().toString(), useCase, url, body.deepCopy()));
					}
				}
				onMain(onError, new ErrorResponse(0, String.valueOf(e.getMessage())));
				return;
			}
			JsonObject json = parse(reply[0]);
			if (status >= 400) {
				String message = json != null && json.has("message") && json.get("message").isJsonPrimitive() ? json.get("message").getAsString() : reply[0];
				onMain(onError, new ErrorResponse(status, message));
			} else if (json == null) {
				onMain(onError, new ErrorResponse(status, "reply is no JSON object"));
			} else {
				onMain(onSuccess, json);
			}
		});
	}

	/** Sends the queued requests in order in the background; each that got an answer leaves the queue. Stops while offline. */
	public static void startQueue() {
		if (!QUEUE_RUNNING.compareAndSet(false, true)) {
			return;
		}
		EXECUTOR.execute(() -> {
			try {
				OfflineRequestObject request;
				while ((request = getFirstRequest()) != null) {
					int status = send(request.getUrl(), request.getBody(), new String[1]);
					Log.d(LOG_TAG, "queued request sent (" + status + "): " + request);
					synchronized (QUEUE) {
						QUEUE.remove(request);
					}
				}
			} catch (IOException e) {
				Log.w(LOG_TAG, "queue stopped, still offline: " + e);
			} finally {
				QUEUE_RUNNING.set(false);
			}
		});
	}

	public static ArrayList<OfflineRequestObject> queueGetAll(IUseCase filterOrNull) {
		ArrayList<OfflineRequestObject> result = new ArrayList<>();
		synchronized (QUEUE) {
			for (OfflineRequestObject request : QUEUE) {
				if (filterOrNull == null || filterOrNull.equals(request.getUseCase())) {
					result.add(request);
				}
			}
		}
		return result;
	}

	public static OfflineRequestObject getFirstRequest() {
		synchronized (QUEUE) {
			return QUEUE.isEmpty() ? null : QUEUE.get(0);
		}
	}

	public static void cancelRequest(String requestTag) {
		synchronized (QUEUE) {
			QUEUE.removeIf(request -> request.getRequestTag().equals(requestTag));
		}
	}

	/** Downloads one file (an existing one is kept unless overwrite). */
	public static void downloadFile(IUseCase useCase, IServerFile file, SimpleDownloadListener listener, boolean overwrite) {
		download(new ArrayList<>(Collections.singletonList(file)), listener, overwrite);
	}

	/** Downloads the files in order, keeping existing ones; the listener hears the count or the first failure. */
	public static void downloadFiles(IUseCase useCase, ArrayList<IServerFile> files, SimpleDownloadListener listener) {
		download(new ArrayList<>(files), listener, false);
	}

	private static void download(ArrayList<IServerFile> files, SimpleDownloadListener listener, boolean overwrite) {
		EXECUTOR.execute(() -> {
			int count = 0;
			try {
				for (IServerFile file : files) {
					File target = file.getLocalFile();
					if (overwrite || !target.exists()) {
						fetch(file.getUrl(), target);
					}
					count++;
				}
			} catch (IOException e) {
				Log.w(LOG_TAG, "download failed: " + e);
				onMainThread(() -> listener.onDownloadFinishedWithException(e));
				return;
			}
			int success = count;
			onMainThread(() -> listener.onDownloadFinished(success));
		});
	}

	/** GETs url into target through a temporary file, so a broken download leaves no file behind. */
	private static void fetch(String url, File target) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			File parent = target.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			File part = new File(target.getPath() + ".part");
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				copy(in, out);
			}
			if (target.exists()) {
				target.delete();
			}
			if (!part.renameTo(target)) {
				throw new IOException("cannot write " + target);
			}
		} finally {
			connection.disconnect();
		}
	}

	/** POSTs body; returns the HTTP status and puts the reply text into reply[0]. */
	private static int send(String url, JsonObject body, String[] reply) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (in != null) {
				try (InputStream stream = in) {
					copy(stream, text);
				}
			}
			reply[0] = text.toString("UTF-8");
			return status;
		} finally {
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		return connection;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}

	/** The text as a JSON object, null when it is none. */
	private static JsonObject parse(String text) {
		try {
			JsonElement element = JsonParser.parseString(text);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static <T> void onMain(CallbackResponse<T> callback, T value) {
		if (callback != null) {
			onMainThread(() -> callback.call(value));
		}
	}

	private static void onMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
