/*
 * Holds the one server setting used by the client, with its base URL taken from a system property
 * or a built-in default. It also builds the request headers, which identify the platform,
 * installation id, app version, device model, device id and OS version.
 */
package net.selsatec.app01.client.core;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import net.selsatec.app01.client.utils.Installation;

/**
 * サーバーへの接続情報
 *
 */
public class ServerConnection {

	/** 実行サーバー (JVM system property appschat.baseUrl points it elsewhere) */
	public static final ServerSetting SERVER = new ServerSetting("AC002",
			System.getProperty("appschat.baseUrl", "https://app.sample-chat.example/"), false);

	/**
	 * All fields are final and set once through the private constructor.
	 */
	public static class ServerSetting {
		public final String ID;
		public final String BASE_URL;
		public final boolean DEV_SERVER;
		private ServerSetting(String id, String baseUrl, boolean devServer) {
			this.ID = id;
			this.BASE_URL = baseUrl;
			this.DEV_SERVER = devServer;
		}
	}

	/**
	 * ヘッダーパラメータ
	 * @return
	 */
	public static Map<String, String> getHeaderParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("X-PLATFORM", "Android");
		params.put("X-PUID", Installation.get());
		// The app version sent is always 9.
		params.put("X-APP-VERSION", String.valueOf(9));
		params.put("X-MODEL", Build.MODEL);
		params.put("X-DEVICE-ID", AppsChatApplication.getInstance().getAndroidID());

		params.put("X-OS-VERSION", Build.VERSION.RELEASE);
		return params;
	}

}
