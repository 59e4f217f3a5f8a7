/*
 * Runs a chat client built around a WebView that loads server pages, with native header and footer
 * buttons, popups and dialogs around it, and AppsChatObject exposed to page script as
 * ClientObject. Startup waits until the default permissions are granted, then either registers the
 * device (with retries) or logs in, loads shop items, waits briefly for in-app billing, and opens
 * the entrance page, or a chat with the user named in the launching intent. Most UI methods can be
 * called from any thread because they post their work to mHandler. The footer switches between a
 * menu mode and a chat mode; chat mode owns a ChatController whose ping is started in onResume and
 * stopped in onPause. Message dialogs run their callback when the dialog fragment is destroyed,
 * and the one-argument errorMessage restarts the app through an alarm.
 */
package net.selsatec.app01.client.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.selsatec.app01.client.R;
import net.selsatec.app01.client.connection.ApiConnection;
import net.selsatec.app01.client.connection.PagePath;
import net.selsatec.app01.client.core.ApplicationFunc;
import net.selsatec.app01.client.core.AppsChatObject;
import net.selsatec.app01.client.core.ChatController;
import net.selsatec.app01.client.core.ImagePickupManager;
import net.selsatec.app01.client.core.PermissionChecker;
import net.selsatec.app01.client.core.ServerConnection;
import net.selsatec.app01.client.core.VoiceRecorder;
import net.selsatec.app01.client.core.WebChromeClientWrapper;
import net.selsatec.app01.client.core.WebViewClientWrapper;
import net.selsatec.app01.client.notification.MessagingListenerService;
import net.selsatec.app01.client.payment.IapManager;
import net.selsatec.app01.client.payment.ShopFunc;
import net.selsatec.app01.client.payment.ShopItem;
import net.selsatec.app01.client.utils.Installation;
import net.selsatec.app01.client.utils.ReturnValueFunction;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null before the activity is
	 * created and after it is destroyed.
	 */
	private static MainActivity instance;

	public static final String TAG = MainActivity.class.getSimpleName();

	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Created without a Looper argument, so it binds to the thread that constructs the activity,
	 * the one onCreate also runs on; every post below runs there.
	 */
	private Handler mHandler = new Handler();

	private ButtonManager btnMgr = new ButtonManager(this);

	private boolean isPaused = false;

	/**
	 * Non-null only while the footer is in CHAT mode; changeFooterMode creates it and drops it.
	 */
	private ChatController chatController = null;

	private AppsChatObject appsChatObject;

	/**
	 * Partner user id from the launching intent; 0 means no chat should be opened after login.
	 */
	private Long sendUserId = 0L;

	/**
	 * Volatile because checkLogin polls it in a loop while setLoadedPageFlag can write it from
	 * another thread.
	 */
	private volatile boolean loadedPageFlag = false;

	/**
	 * Read only by changeChatBadge, so setting it does not refresh the badge until that method is
	 * called.
	 */
	private int noReadCount = 0;

	public static MainActivity getInstance() {
		return instance;
	}

	public void setLoadedPageFlag(boolean flag) {
		this.loadedPageFlag = flag;
	}

	public void setNoReadCount(int count) {
		this.noReadCount = count;
	}

	public AppsChatObject getAppsChatObject() {
		return this.appsChatObject;
	}

	public boolean isPaused() {
		return this.isPaused;
	}

	public ChatController getChatController() {
		return this.chatController;
	}

	/**
	 * Schedules the activity to start again one second from now and then finishes this one. With
	 * currentTimeMillis 50000 the alarm fires at 51000. FLAG_CANCEL_CURRENT replaces any earlier
	 * pending intent for the same request code 0, so repeated calls leave one restart.
	 */
	public void reboot() {
		Context context = getApplicationContext();
		Intent startIntent = new Intent(context, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		/* 1秒後に実行 */
		long timeInMilliseconds = System.currentTimeMillis() + 1000;

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// If the alarm service is missing, no restart is scheduled but the activity still
		// finishes.
		if(am != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				am.set(AlarmManager.RTC, timeInMilliseconds, pendingIntent);
			} else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				am.setExact(AlarmManager.RTC, timeInMilliseconds, pendingIntent);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				am.setExact(AlarmManager.RTC, timeInMilliseconds, pendingIntent);
			}
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters here: the layout must be set before any findViewById, and the static
		// instance must be published before changeFooterMode, which passes getInstance() to
		// ChatController.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

		setContentView(R.layout.activity_main);
		MainActivity.instance = this;
		this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		this.appsChatObject = new AppsChatObject(this);

		if (ServerConnection.SERVER.DEV_SERVER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Notifications on Android O and later need a channel; creating it again with the same id
		// is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = getString(R.string.notification_channel_id);
			String channelName = getString(R.string.notification_channel_name);
			NotificationManager notificationManager =
					getSystemService(NotificationManager.class);
			NotificationChannel mChannel = new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_HIGH);
			mChannel.enableVibration(true);
			mChannel.setShowBadge(true);
			notificationManager.createNotificationChannel(mChannel);
		}

		WebView webView = this.getWebView();
		webView.setWebChromeClient(new WebChromeClientWrapper());
		webView.setWebViewClient(new WebViewClientWrapper());

		WebSettings webSettings = webView.getSettings();
		// JavaScript has to be enabled and ClientObject attached before any page loads, which only
		// happens later, after permission and login checks.
		webSettings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this.appsChatObject, "ClientObject");
		if (ServerConnection.SERVER.DEV_SERVER) {
			webView.clearCache(true);
		}

		this.changeFooterMode(AppsChatObject.FooterMode.MENU, 0L);
		this.btnMgr.initButtonAction(ButtonDefines.HEADER_HELP, "page/doc-faq");
		this.btnMgr.initButtonAction(ButtonDefines.HEADER_CONF, "page/setting");
		// Reload is the only footer action given a listener; the other buttons are handed page
		// paths.
		this.btnMgr.initButtonAction(ButtonDefines.FOOTER_RELOAD, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.this.reloadPage();
			}
		});
		this.btnMgr.initButtonAction(ButtonDefines.FOOTER_HOME, "page/home");
		this.btnMgr.initButtonAction(ButtonDefines.FOOTER_SEARCH, "page/search/empty");
		this.btnMgr.initButtonAction(ButtonDefines.FOOTER_FRIENDS, "page/friends/0");
		this.btnMgr.focus(ButtonDefines.FOOTER_HOME);

		this.changeFooterMode(AppsChatObject.FooterMode.MENU, 0L);

		// キーボード外した時イベントにつけ加える
		EditText editText = this.findViewById(R.id.chat_text_form);
		// The keyboard is hidden whenever the chat field loses focus, which also happens when
		// clearEditText calls clearFocus.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocused) {
				if (!isFocused) {
					// Input Method Managerを取得
					InputMethodManager inputManager = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					//システムキーボードを閉じる
					inputManager.hideSoftInputFromWindow(view.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		this.sendUserId = getIntent().getLongExtra("sendUserId", 0L);

		// The managers are set up before the permission check, so onActivityResult and later calls
		// find their instances even while permissions are still pending.
		IapManager.initialize(this);
		ImagePickupManager.initialize(this);
		VoiceRecorder.initialize(this);

		// initActivity runs only after every default permission is granted; until then
		// checkDefaultPermission keeps asking.
		this.checkDefaultPermission(new ValueCallback<Void>() {
			@Override
			public void onReceiveValue(Void arg) {
				MainActivity.this.initActivity();
			}
		});
	}

	private void initActivity() {
		// Installation.load reports whether an installation id is saved; without one the device
		// registers first, starting at attempt 0.
		boolean registered = Installation.load(this);
		if (registered) {
			this.checkLogin();
		} else {
			this.checkRegister(0);
		}
	}

	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data) {
		// 購入処理
		IapManager iapManager = IapManager.getInstance();
		if (iapManager != null && iapManager.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}

		// 画像、カメラの取得
		ImagePickupManager imageManager = ImagePickupManager.getInstance();
		if (imageManager != null && imageManager.handleActivityResult(requestCode, resultCode, data)) {
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.chatController != null) {
			// The ping starts again only if a chat was open when the activity paused.
			this.chatController.startChatPing(0L);
		}
		this.isPaused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.chatController != null) {
			this.chatController.stopChatPing();
		}
		this.isPaused = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MainActivity.instance = null;
		IapManager.destroy();
		ImagePickupManager.destroy();
		VoiceRecorder.destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// With no WebView history, Back clicks the home footer button instead of leaving
				// the page; both branches return false without calling the superclass for this
				// key.
				if (!this.getWebView().canGoBack()) {
					callBtnOnClick(ButtonDefines.FOOTER_HOME);
					return false;
				}
				this.execBack();
				return false;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	private void execBack() {
		WebView webView = this.getWebView();
		if (webView.canGoBack()) {
			webView.goBack();
		}
		// Going back from a chat leaves chat mode, which stops the ping and drops the controller.
		if (this.chatController != null) {
			this.changeFooterMode(AppsChatObject.FooterMode.MENU, 0L);
		}
	}

	/**
	 * 端末登録（失敗時は再試行）
	 * @param count 試行回数
	 */
	private void checkRegister(final int count) {
		// showConnecting is called here and again below; showPopupWindow skips a popup that is
		// already shown, so the overlay appears once. Attempts run with count 0 through 5, six in
		// all, and the call with count 6 shows the failure message.
		this.showConnecting();
		if (count > 5) {
			this.hideConnecting();
			this.displayMessage("初回起動に失敗しました。何度アプリを起動しても動作しない場合は、サポートまでお問合わせください。");
			return;
		}
		// A new UUID is generated for each attempt, and registration counts only when the server
		// echoes that same UUID back.
		final String uuid = UUID.randomUUID().toString();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("puid", uuid);
		this.showConnecting();
		ApiConnection.executeJson("api/register", params, new ValueCallback<JSONObject>() {
			@Override
			public void onReceiveValue(JSONObject resultObj) {
				try {
					String result = resultObj.getString("result");
					if (result.equals("OK")) {
						String serverUuid = resultObj.getString("uuid");
						if (serverUuid.equals(uuid)) {
							MainActivity.this.hideConnecting();
							Installation.save(MainActivity.this, uuid);
							MainActivity.this.checkLogin();
						} else {
							MainActivity.this.checkRegister(count + 1);
						}
					} else {
						MainActivity.this.checkRegister(count + 1);
					}
				} catch (Exception e) {
					// An exception here, such as a missing key in the response, ends the retry
					// chain without hiding the connecting popup.
					ApplicationFunc.catchException(e);
				}
			}
		});
	}

	private void checkLogin() {
		this.showConnecting();
		ApiConnection.executeJson("api/login", null, new ValueCallback<JSONObject>() {
			@Override
			public void onReceiveValue(JSONObject resultObj) {
				try {
					String result = resultObj.getString("result");
					// USER_RESET clears the saved id and starts registration again from attempt 0.
					if (result.equals("USER_RESET")) {
						Installation.save(MainActivity.this, "");
						MainActivity.this.checkRegister(0);
						return;
					}
					if (result.equals("NO_ACCOUNT")) {
						MainActivity.this.hideConnecting();
						MainActivity.this.displayMessage("ユーザーアカウントがありません");
						return;
					}
					if (!result.equals("OK")) {
						MainActivity.this.hideConnecting();
						MainActivity.this.displayMessage("サーバーで問題が発生しています");
						return;
					}
					JSONArray shopItems = resultObj.getJSONArray("shopItems");
					if (shopItems != null) {
						for (int i = 0; i < shopItems.length(); i++) {
							JSONObject shopItemObj = shopItems.getJSONObject(i);
							ShopItem.addItem(
									shopItemObj.getInt("point"),
									shopItemObj.getString("storeItemId")
							);
						}
					}
					// Waits up to 50 × 100 ms = 5 seconds for billing to connect; purchases are
					// checked only if it connected in time.
					for (int i = 0; i < 50; i++) {
						if (IapManager.isEstablished()) {
							break;
						}
						Thread.sleep(100L);
					}
					if (IapManager.isEstablished()) {
						ShopFunc.checkPurchaseItems();
					}
					MainActivity.this.loadPage("page/entrance");
					// When a partner id came in the intent, the friends tab is clicked first, then
					// the loop waits until setLoadedPageFlag(true) is called before loading that
					// user's chat page. The id and the flag are reset afterwards so this runs only
					// once.
					if (MainActivity.this.sendUserId != 0L) {
						MainActivity.this.callBtnOnClick(ButtonDefines.FOOTER_FRIENDS);
						while (true) {
							if (MainActivity.this.loadedPageFlag) {
								break;
							}
							Thread.sleep(100L);
						}
						MainActivity.this.loadPage(PagePath.CHAT(MainActivity.this.sendUserId));
						MainActivity.this.sendUserId = 0L;
						MainActivity.this.loadedPageFlag = false;
					}
					MainActivity.this.hideConnecting();
					MessagingListenerService.onLogin();
				} catch (Exception e) {
					ApplicationFunc.catchException(e);
				}
			}
		});
	}

	/**
	 * Posting lets this run from any thread; callOnClick runs the button's listener directly, and
	 * a missing view is ignored.
	 */
	private void callBtnOnClick(final ButtonDefines btnDefine) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				View button = findViewById(btnDefine.id);
				if (button != null) button.callOnClick();
			}
		});
	}

	/**
	 * デフォルトの権限チェック
	 */
	private void checkDefaultPermission(final ValueCallback<Void> callback) {
		// A refusal asks again instead of failing, so the callback runs only after every requested
		// permission is granted.
		ValueCallback<Boolean> resultCallback = new ValueCallback<Boolean>() {
			@Override
			public void onReceiveValue(Boolean granted) {
				if (!granted) {
					MainActivity.this.checkDefaultPermission(callback);
				} else {
					callback.onReceiveValue(null);
				}
			}
		};
		PermissionChecker.checkPermission(this, PermissionChecker.DEFAULT_PERMISSIONS, resultCallback);
	}

	/**
	 * カメラの権限チェック
	 */
	public void checkCameraPermission(final ValueCallback<Void> callback) {
		ValueCallback<Boolean> resultCallback = new ValueCallback<Boolean>() {
			@Override
			public void onReceiveValue(Boolean granted) {
				if (!granted) {
					MainActivity.this.checkCameraPermission(callback);
				} else {
					callback.onReceiveValue(null);
				}
			}
		};
		PermissionChecker.checkPermission(this, PermissionChecker.CAMERA_PERMISSIONS, resultCallback);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults)
	{
		// Permission results are routed to PermissionChecker's single instance, which delivers
		// them to the callback passed to checkPermission.
		PermissionChecker.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * ポップアップ表示（表示済みなら何もしない）
	 * @param spaceId
	 * @param viewResourceId
	 */
	private void showPopupWindow(int spaceId, int viewResourceId) {
		// The popup root's id works as a marker: if it is already in the hierarchy the layout is
		// not inflated again, which keeps repeated show calls from stacking copies.
		View foundView = this.findViewById(spaceId);
		if (foundView != null) {
			return;
		}
		ViewGroup spaceView = this.findViewById(R.id.popup_space);
		this.getLayoutInflater().inflate(viewResourceId, spaceView);
		// The popup root consumes every touch that lands on it.
		this.findViewById(spaceId).setOnTouchListener(TOUCH_INVALID);
	}

	/**
	 * Removes the popup added by showPopupWindow under the same spaceId.
	 */
	private void hidePopupWindow(int spaceId) {
		ViewGroup spaceView = this.findViewById(R.id.popup_space);
		spaceView.removeView(findViewById(spaceId));
	}

	public void showConnecting () {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
				MainActivity.this.showPopupWindow(R.id.popup_connecting, R.layout.popup_connecting);
				ImageView loadingImg = findViewById(R.id.loading);
				DrawableImageViewTarget loadingImgTarget = new DrawableImageViewTarget(loadingImg);
				// The loading image is looked up after inflation, so it must be part of the
				// popup_connecting layout; Glide plays the raw animation into it.
				Glide.with(MainActivity.this).load(R.raw.loading).into(loadingImgTarget);
            }
        });
	}

	public void hideConnecting () {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
				MainActivity.this.hidePopupWindow(R.id.popup_connecting);
            }
        });
	}

	public void showRecording() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				MainActivity.this.showPopupWindow(R.id.popup_recording, R.layout.popup_recording);
				// modeReady runs after the popup is inflated, so the recorder works with views
				// that already exist.
				VoiceRecorder.getInstance().modeReady();
			}
		});
	}

	public void hideRecording() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				MainActivity.this.hidePopupWindow(R.id.popup_recording);
			}
		});
	}

	public void showPopupConfirm(final PopupConfirmSetting setting) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// If the popup is already shown, it is not inflated again, but its text, labels
				// and listeners are still replaced by this setting.
				MainActivity.this.showPopupWindow(R.id.popup_confirm, R.layout.popup_confirm);
				TextView confirmText = MainActivity.this.findViewById(R.id.popup_confirm_text);
				confirmText.setText(setting.text);
				TextView leftBtnText = MainActivity.this.findViewById(R.id.popup_confirm_btn_left_text);
				Button leftBtn = MainActivity.this.findViewById(R.id.popup_confirm_btn_left);
				leftBtnText.setText(setting.leftBtnText);
				leftBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A null callback just closes the popup. Otherwise the popup closes only
						// when the callback returns TRUE; null or FALSE keeps it open.
						if (setting.leftBtnCallback == null) {
							MainActivity.this.hideConfirmPopup();
							return;
						}
						Boolean allowHide = setting.leftBtnCallback.apply();
						if (allowHide != null && allowHide) {
							MainActivity.this.hideConfirmPopup();
						}
					}
				});
				TextView rightBtnText = MainActivity.this.findViewById(R.id.popup_confirm_btn_right_text);
				Button rightBtn = MainActivity.this.findViewById(R.id.popup_confirm_btn_right);
				rightBtnText.setText(setting.rightBtnText);
				rightBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (setting.rightBtnCallback == null) {
							MainActivity.this.hideConfirmPopup();
							return;
						}
						Boolean allowHide = setting.rightBtnCallback.apply();
						if (allowHide != null && allowHide) {
							MainActivity.this.hideConfirmPopup();
						}
					}
				});
			}
		});
	}

	public void hideConfirmPopup () {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
				MainActivity.this.hidePopupWindow(R.id.popup_confirm);
            }
        });
	}

	/**
	 * Looked up on every call instead of being cached, so it needs setContentView to have run
	 * first.
	 */
	private WebView getWebView() {
		return this.findViewById(R.id.webView);
	}

	/**
	 * 外部URLはブラウザで開き、それ以外はサーバーのページを読み込む
	 * @param path
	 */
	public void loadPage(final String path) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Absolute http or https links open in an external app through ACTION_VIEW. Other
				// paths are server-relative: "page/home" loads BASE_URL followed by "page/home",
				// sent with the shared request headers.
				if (path.startsWith("http://") || path.startsWith("https://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
					startActivity(intent);
					return;
				}
				getWebView().loadUrl(ServerConnection.SERVER.BASE_URL + path, ServerConnection.getHeaderParams());
			}
		});
	}

	public void reloadPage() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				getWebView().reload();
			}
		});
	}

	/**
	 * メッセージ表示
	 */
	public void displayMessage(final String msg) {
		// Closes on its own after the delay and runs no callback.
		this.displayMessageWithCallback(msg, true, null);
	}

	/**
	 * メッセージ表示
	 * @param msg
	 */
	public void displayMessage(final String msg, boolean dismissFlag) {
		this.displayMessageWithCallback(msg, dismissFlag, null);
	}

	/**
	 * メッセージ表示
	 * @param msg
	 * @param url
	 * @param finishActivity
	 */
	public void displayMessage(final String msg, final String url, final boolean finishActivity) {
		// Runs when the dialog is destroyed, whether the timer or the user closes it: a non-empty
		// url is loaded first, then the activity finishes if asked to.
		ValueCallback<Void> callback = new ValueCallback<Void>() {
			@Override
			public void onReceiveValue(Void value) {
				if (url != null && url.length() > 0) {
					MainActivity.this.loadPage(url);
				}
				if (finishActivity) {
					MainActivity.this.finish();
				}
			}
		};
		this.displayMessageWithCallback(msg, true, callback);
	}

	/**
	 * メッセージ表示
	 * @param msg
	 */
	public void errorMessage(final String msg) {
		// Stays open until the user dismisses it, and then the app restarts through reboot.
		this.displayMessageWithCallback(
			msg, 
			false, 
			new ValueCallback<Void>() {
				@Override
				public void onReceiveValue(Void value) {
					MainActivity.this.reboot();
				}
			}
		);
	}

	/**
	 * エラーメッセージ表示
	 * @param msg
	 * @param callback
	 */
	public void errorMessage(final String msg, ValueCallback<Void> callback) {
		this.displayMessageWithCallback(msg, false, callback);
	}

	private void displayMessageWithCallback(
			final String msg, 
			final boolean dismissFlag, 
			final ValueCallback<Void> callback) 
	{
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Each call shows a new fragment under the same tag. Exceptions are only
					// logged, for example when showing after the activity state is saved.
					FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
					final AlertDialogFragment dialogFragment = new AlertDialogFragment();
					dialogFragment.setMessage(msg);
					dialogFragment.setCallback(callback);
					dialogFragment.show(fragmentManager, "message_dialog");
					// Auto-dismissed dialogs close after MILLISEC_WAIT_DIALOG = 2000 ms; without
					// the flag the dialog stays until the user closes it.
					if (dismissFlag) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// dismissAllowingStateLoss still works if the state was saved
								// during the wait, where a plain dismiss could throw.
								dialogFragment.dismissAllowingStateLoss();
							}
						}, MainActivity.MILLISEC_WAIT_DIALOG);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}

	public static final int MILLISEC_WAIT_DIALOG = 2000;

	/**
	 * メッセージ表示
	 * @param message
	 */
	public void displayToastMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Java Script実行
	 * @param script
	 */
	public void evaluateJavascript(final String script) {
		final WebView webView = this.getWebView();
		// Posted to the WebView itself so the script runs on its thread. Android 4.4 and later
		// evaluate it directly and drop the result; older versions load it as a javascript: URL.
		webView.post(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webView.evaluateJavascript(script, null);
				} else {
					webView.loadUrl("javascript:" + script);
				}
			}
		});
	}

	/**
	 * フッターモード変更
	 * @param newMode
	 */
	public void changeFooterMode(AppsChatObject.FooterMode newMode, long oppUserId) {
		// Entering CHAT while a controller exists does nothing at all, not even rebinding buttons,
		// so a different oppUserId is ignored until the footer leaves chat mode. Leaving chat mode
		// stops the ping before the controller is dropped.
		if (newMode == AppsChatObject.FooterMode.CHAT) {
			if (this.chatController != null) return;
			this.chatController = new ChatController(oppUserId, MainActivity.getInstance());
		} else if (this.chatController != null) {
			this.chatController.stopChatPing();
			this.chatController = null;
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				MainActivity.this.changeFooterBar(newMode);
				if (newMode == AppsChatObject.FooterMode.CHAT) {
					// The chat listeners read chatController when clicked, not when bound, and the
					// image button checks checkBlock before starting an upload tied to this
					// partner.
					MainActivity.this.btnMgr.initButtonAction(ButtonDefines.CHAT_IMG, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (MainActivity.this.chatController.checkBlock()) {
								return;
							}
							MainActivity.this.appsChatObject.imgUpload("CHAT_MESSAGE", oppUserId);
						}
					});
					MainActivity.this.btnMgr.initButtonAction(ButtonDefines.CHAT_MSG, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							EditText textForm = MainActivity.this.findViewById(R.id.chat_text_form);
							String sendingMsg = textForm.getText().toString();
							MainActivity.this.chatController.sendMessage(sendingMsg);
						}
					});
					MainActivity.this.btnMgr.initButtonAction(ButtonDefines.CHAT_NICE, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							MainActivity.this.chatController.sendNice();
						}
					});
					// The profile link is rebound to the current partner each time chat mode
					// starts.
					MainActivity.this.btnMgr.initButtonAction(ButtonDefines.HEADER_PROF_LINK, PagePath.PROF(oppUserId));
					MainActivity.this.btnMgr.initButtonAction(ButtonDefines.CHAT_STAMP, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							MainActivity.this.chatController.toggleStampList();
						}
					});
				}
			}
		});
	}

	/**
	 * チャットバーの変更
	 * @param newMode
	 */
	private void changeFooterBar(AppsChatObject.FooterMode newMode) {
		View sendMsgLayout = this.findViewById(R.id.layout_send_msg);
		View profLinkLayout = this.findViewById(R.id.layout_prof_link);
		if (newMode == AppsChatObject.FooterMode.CHAT) {
			sendMsgLayout.setVisibility(View.VISIBLE);
			profLinkLayout.setVisibility(View.VISIBLE);
			// Entering chat mode clears any draft left in the input field.
			this.clearEditText();
		} else {
			sendMsgLayout.setVisibility(View.GONE);
			profLinkLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * チャット入力欄クリア
	 */
	public void clearEditText() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				EditText textForm = MainActivity.this.findViewById(R.id.chat_text_form);
				// Clearing focus also fires the focus listener set in onCreate, which hides the
				// keyboard.
				textForm.getEditableText().clear();
				textForm.clearFocus();
			}
		});
	}

	/**
	 * 未読数バッジの更新
	 */
	public void changeChatBadge() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				TextView textBadge = MainActivity.this.findViewById(R.id.batch_text);
				// The badge is hidden at 0 or below and otherwise shows the count, capped in text:
				// 7 shows "7", 99 shows "99", and 100 or more shows "99+".
				if (MainActivity.this.noReadCount <= 0) {
					textBadge.setVisibility(View.INVISIBLE);
				} else {
					String badgeStr = String.valueOf(MainActivity.this.noReadCount);
					if (MainActivity.this.noReadCount >= 100) {
						badgeStr = "99+";
					}
					textBadge.setText(badgeStr);
					textBadge.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void setPageTitle(final String text) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				TextView titleText = MainActivity.this.findViewById(R.id.text_bar);
				titleText.setText(text);
			}
		});
	}

	/**
	 * Back Buttonの表示可否変更（現在は何もしない）
	 * @param isVisible 表示可否
	 */
	public void setVisibilityForBackButton(final boolean isVisible) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	public void callJsInsertMsg(final JSONObject msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The message JSON is placed as a literal argument, so an object {"id":5} becomes
				// ClientCallback.insertMsg({"id":5}); in the page.
				String script = String.format("ClientCallback.insertMsg(%s);", msg.toString());
				MainActivity.this.evaluateJavascript(script);
			}
		});
	}

	public void callJsChangeToReaded(final int fromMsgId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The id is formatted as an integer: 42 becomes
				// ClientCallback.changeToReaded(42);.
				String script = String.format("ClientCallback.changeToReaded(%d);", fromMsgId);
				MainActivity.this.evaluateJavascript(script);
			}
		});
	}

	public void callJsToggleStampList() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				String script = "ClientCallback.toggleStampList();";
				MainActivity.this.evaluateJavascript(script);
			}
		});
	}

	/**
	 * Shows a plain message dialog and runs the callback once when the fragment is destroyed,
	 * however it was closed. Message and callback live in fields set before show.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		private String msg;
		private ValueCallback<Void> callback;

		public void setMessage(String msg) {
			this.msg = msg;
		}

		public void setCallback(ValueCallback<Void> callback) {
			this.callback = callback;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			if (this.msg != null) builder.setMessage(msg);
			return builder.create();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (this.callback != null) {
				this.callback.onReceiveValue(null);
				// The callback is cleared after it runs so a later destroy cannot run it a second
				// time.
				this.callback = null;
			}
		}
	}

	/**
	 * タッチ無効
	 */
	private View.OnTouchListener TOUCH_INVALID = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			return true;
		}
	};

	/**
	 * クリック無効
	 */
	private View.OnClickListener CLICK_INVALID = new View.OnClickListener() {
		@Override
		public void onClick(View view) {}
	};

	/**
	 * Settings for showPopupConfirm; a null callback makes its button just close the popup, and a
	 * callback returning TRUE closes it after running.
	 */
	public static class PopupConfirmSetting {
		public String text;
		public ReturnValueFunction<Boolean> leftBtnCallback;
		public String leftBtnText;
		public ReturnValueFunction<Boolean> rightBtnCallback;
		public String rightBtnText;
	}

}
