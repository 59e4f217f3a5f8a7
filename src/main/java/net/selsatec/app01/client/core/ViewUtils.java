/*
 * Attaches a click callback to a view found by id under a View or an Activity, and can disable
 * further clicks after the first one.
 */
package net.selsatec.app01.client.core;

import android.app.Activity;
import android.view.View;
import android.webkit.ValueCallback;

public class ViewUtils {
	/**
	 * A shared no-op listener that replaces the real one once a click should no longer act.
	 */
	private static View.OnClickListener CLICK_INVALID = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	/**
	 * ボタンにクリックコールバックを設定する。
	 * @param parentView
	 * @param buttonId
	 * @param callback
	 * @param invalid 一度クリックしたら以降のクリックを無効にするか
	 */
	public static void setClickCallback(View parentView, int buttonId, final ValueCallback<Void> callback, final boolean invalid) {
		parentView.findViewById(buttonId)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The callback always gets null and runs before the listener is swapped.
						callback.onReceiveValue(null);
						if (invalid) {
							v.setOnClickListener(CLICK_INVALID);
						}
					}
				});
	}

	/**
	 * ボタンにクリックコールバックを設定する。
	 * @param parentView
	 * @param buttonId
	 * @param callback
	 * @param invalid 一度クリックしたら以降のクリックを無効にするか
	 */
	public static void setClickCallback(Activity parentView, int buttonId, final ValueCallback<Void> callback, final boolean invalid) {
		parentView.findViewById(buttonId)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same as the View overload, except that the button is looked up in the
						// Activity.
						callback.onReceiveValue(null);
						if (invalid) {
							v.setOnClickListener(CLICK_INVALID);
						}
					}
				});
	}
}
