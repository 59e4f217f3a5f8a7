/*
 * Polls one API path from a shared background thread and passes each JSON reply to a callback.
 * Static fields hold one current timer and one thread: startPingTimer replaces the timer, while
 * the thread is created once and calls pingFunc on the current timer every second. A ping runs
 * only when none is waiting for a reply and PING_SPAN_MS has passed since the last reply.
 * callPingFunc forces one at once.
 */
package net.selsatec.app01.client.core;

import android.webkit.ValueCallback;

import java.util.HashMap;

import net.selsatec.app01.client.connection.ApiConnection;

import org.json.JSONObject;

/**
 * チャットピングタイマー。
 * 一度に一つだけ使える。
 *
 */
public class PingTimer {
	/**
	 * Measured from the last reply, not from the last request.
	 */
	private static final int PING_SPAN_MS = 10000;

	private static PingTimer instance;
	private static Thread thread;

	public static boolean isActive() {
		return instance != null && thread != null && thread.isAlive();
	}

	/**
	 * 状態変数
	 *   0:通常　1-:Ping中
	 */
	private int pinging = 0;

	/** 最終Ping実行日時 */
	private long pingTime = 0;

	/** API パス */
	private String apiPath;

	/** API パラメータ */
	private HashMap<String, Object> params;

	/** コールバック */
	private ValueCallback<JSONObject> callback;

	/**
	 * コンストラクタ
	 */
	public PingTimer() {
		params = new HashMap<>();
	}

	/**
	 * Ping タイマーを生成する。
	 * @param apiPath
	 * @param callback
	 * @param initSpan
	 */
	public static void startPingTimer(String apiPath, ValueCallback<JSONObject> callback, long initSpan) {
		PingTimer instance = new PingTimer();
		instance.apiPath = apiPath;
		instance.callback = callback;
		// With initSpan 1000 the last ping time is set 9000 ms back, so the first ping is due
		// after one second.
		instance.pingTime = System.currentTimeMillis() - PING_SPAN_MS + initSpan;
		PingTimer.instance = instance;
		initThread();
	}

	/**
	 * タイマーを停止する
	 */
	public static void stopTimer() {
		// The thread keeps running and simply skips pings while no timer is set.
		instance = null;
	}


	/**
	 * スレッド初期化
	 */
	private static void initThread() {
		// Later starts only swap the timer instance; the existing thread picks it up on its next
		// pass.
		if (thread != null) {
			return;
		}
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				System.out.println("PingTimger:Start");
				while (true) {
					// The loop ends only when the thread is interrupted.
					if (Thread.interrupted()) {
						break;
					}
					try {
						if (instance != null) {
							instance.pingFunc(false);
						}
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				System.out.println("PingTimger:End");
			}
		});
		thread.start();
	}

	/**
	 * ピング実行
	 * @param force
	 */
	private synchronized void pingFunc(boolean force) {
		long now = System.currentTimeMillis();
		// 強制実行 または 指定時間が経過した場合
		if ((pinging == 0 && pingTime + PING_SPAN_MS <= now) || force) {
			pinging++;
			ApiConnection.executeJson(apiPath, params,
					new ValueCallback<JSONObject>() {
						@Override
						public void onReceiveValue(JSONObject json) {
							synchronized (PingTimer.this) {
								// Updated under the same lock pingFunc holds, so the thread's next
								// check sees the new values.
								pinging--;
								pingTime = System.currentTimeMillis();
							}
							// The callback runs outside the lock.
							callback.onReceiveValue(json);
						}
					});
		}
	}

	/**
	 * Ping を実行する
	 */
	public static void callPingFunc() {
		if (instance != null) {
			instance.pingFunc(true);
		}
	}
}
