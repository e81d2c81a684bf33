/*
 * Sends a GET to every candidate HLS playlist URL in parallel and reports the first body
 * containing "#EXTINF" as "Response", with its URL, list index, elapsed milliseconds and text. If
 * every URL answers without a match it sends "Error"/"Over", and if nothing matches within timeout
 * seconds it sends "Error"/"Timeout". Callers add URLs, then call choose(); clear() resets the
 * state. endTime, responseCount and timeout_runnable are shared between the workers and the
 * timeout task.
 */
package com.prisavo.wae.jsobject.Net;

import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class HLSChooser extends WaeAbstractJsObject {

	/**
	 * Seconds the timeout task waits before reporting "Timeout".
	 */
	int timeout = 5;
	long startTime = -1;
	/**
	 * Stays -1 until the first matching response; that first match sets it, and later matches stay
	 * silent.
	 */
	long endTime = -1;
	int responseCount = 0;

	Runnable timeout_runnable = null;

	ArrayList<String> urllist = new ArrayList<String>();

	/**
	 * Both HTTP timeouts are in seconds and are multiplied by 1000 in httpget.
	 */
	int connectTimeout = 3;
	int readTimeout = 1;

	/**
	 * Clearing timeout_runnable makes a pending timeout check return silently, and emptying the
	 * list makes late responses stop at the contains check.
	 */
	public void clear() {
		urllist.clear();
		endTime = -1;
		responseCount = 0;
		if (null == timeout_runnable) {
			return;
		}
		timeout_runnable = null;

		return;
	}

	public void add(String url) {
		this.urllist.add(url);
	}

	@Override
	protected void init() {

	}

	/**
	 * Returns the body only for status 200; any other status or exception yields null.
	 */
	public String httpget(String address) {
		String result = null;
		try {
			URL url = new URL(address);
			Log.d("StreamHelper", "URL-->" + address + " : " + url.getHost());

			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();

			urlConn.setConnectTimeout(connectTimeout * 1000);
			urlConn.setReadTimeout(readTimeout * 1000);
			urlConn.setRequestMethod("GET");

			int responseCode = urlConn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {

				InputStream input = urlConn.getInputStream();
				if (input == null)
					return null;
				result = IOUtils.toString(input);
				input.close();

			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;

	}

	/**
	 * Static and shared; with no queue and at most 10 threads, execute rejects a task when 10 are
	 * already busy, so the URLs plus the timeout task must fit in that limit.
	 */
	static ThreadPoolExecutor hcThrPool;

	public void choose() {

		if (hcThrPool == null) {
			hcThrPool = new ThreadPoolExecutor(0, 10, 60, TimeUnit.SECONDS,
					new SynchronousQueue<Runnable>());
		}

		startTime = System.currentTimeMillis();
		endTime = -1;
		responseCount = 0;

		for (int i = 0; i < urllist.size(); ++i) {
			final String url = urllist.get(i);
			final int index = i;
			hcThrPool.execute(new Runnable() {

				@Override
				public void run() {
					Log.d("HLSChooser", "multi relay start choose : for " + url);
					final String res = httpget(url);
					Log.d("HLSChooser", "multi relay start choose : return "
							+ res);
					// A response for a URL removed by clear() is ignored.
					if (!urllist.contains(url)) {
						return;
					}
					++responseCount;
					// The tag must appear after the first character.
					if (res != null && res.indexOf("#EXTINF") > 0) {
						if (endTime == -1) {
							endTime = System.currentTimeMillis();
							if (view != null && view.activity != null) {
								view.activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										MessageManager
												.sendMessage(
														view,
														objectId,
														"Response",
														url,
														index,
														(int) (endTime - startTime),
														res);
									}
								});

							}
						}
						return;
					}

					// Only the last response to arrive, with no match so far, reports "Over".
					if (responseCount == urllist.size() && endTime == -1 && view != null
							&& view.activity != null) {
						if (view != null && view.activity != null) {
							view.activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									MessageManager.sendMessage(view, objectId,
											"Error", "Over");
								}
							});
						}
					}
				}

			});
		}

		final Runnable timeoutCheck = new Runnable() {

			@Override
			public void run() {
				try {
					// The sleep holds a pool thread for the whole timeout.
					Thread.sleep(timeout * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (endTime > 0)
					return;

				// A newer choose() has replaced timeout_runnable, so this older check stays
				// silent.
				if (timeout_runnable != this)
					return;

				view.activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MessageManager.sendMessage(view, objectId, "Error",
								"Timeout");
					}
				});

			}

		};

		timeout_runnable = timeoutCheck;

		hcThrPool.execute(timeoutCheck);

	}

	public int getVersion() {
		return 181022;
	}

}
