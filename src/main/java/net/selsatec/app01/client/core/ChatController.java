/*
 * Runs one chat with a single other user, starting a ping timer on construction whose first
 * request comes about one second later. Each successful ping reply is checked for a newer server
 * update time, which starts a fetch of messages newer than the highest recorded id, and for the
 * other user's unread count, whose drop is passed to the page as messages that became read. Text,
 * nice and stamp sends are refused while a block message set from JavaScript is present. A
 * successful send raises the local unread count and forces an immediate ping. Ids reported through
 * onInsertMsg set the bounds that the new and old message fetches start from.
 */
package net.selsatec.app01.client.core;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.selsatec.app01.client.activity.MainActivity;
import net.selsatec.app01.client.connection.ApiConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * チャットコントローラー
 */
public class ChatController {
	private static final String TAG = ChatController.class.getSimpleName();

	private MainActivity activity;
	/**
	 * 相手ユーザーId
	 */
	private long oppUserId;

	/** 未読数 */
	private int oppUserNoReadCount;

	/** 最終更新時間 */
	private Date lastUpdateTime;

	/** 取得済み最小メッセージId */
	private Long minMsgId = null;

	/** 取得済み最大メッセージId */
	private Long maxMsgId = null;

	/** 送信禁止メッセージ */
	private String chatBlockMessage = null;

	/** 送信禁止リダイレクト先 */
	private String chatBlockRedirect = null;


	/**
	 * Passing 1000 makes PingTimer place its last ping time 9000 ms in the past, so the first ping
	 * is due about one second after construction.
	 */
	public ChatController(long oppUserId, MainActivity activity) {
		this.activity = activity;
		this.oppUserId = oppUserId;

		this.oppUserNoReadCount = 0;
		this.lastUpdateTime = null;
		startChatPing(1000L);
	}

	/**
	 * チャットピングを開始する
	 * @param interval
	 */
	public void startChatPing(long interval) {
		// PingTimer keeps a single current instance, so starting here replaces any ping already
		// set up for another chat.
		PingTimer.startPingTimer("api/chat-ping/" + oppUserId, funcChatPinged, interval);
	}

	/**
	 * チャットピングを停止する
	 */
	public void stopChatPing() {
		if (PingTimer.isActive()) {
			PingTimer.stopTimer();
		}
	}


	/** 更新日時チェック */
	private boolean isUpdate(Date lastUpdateTime) {
		// A null time means no OK ping has been handled yet, so the first one always starts a
		// fetch.
		if (this.lastUpdateTime == null) {
			return true;
		}
		// Only a strictly later server time counts; an equal time does not fetch again.
		return this.lastUpdateTime.before(lastUpdateTime);
	}

	private ValueCallback<JSONObject> funcChatPinged = new ValueCallback<JSONObject>() {
		@Override
		public void onReceiveValue(JSONObject json) {
			try {
				// A reply without result OK is dropped, and the stored time and count stay as they
				// were.
				if (!json.getString("result").equals("OK")) {
					return;
				}
				Date lastUpdateTime = new Date(json.getLong("lastUpdateTime"));
				if (isUpdate(lastUpdateTime)) {
					// getMsgList only sends the request, and the stored time is updated without
					// waiting for its reply.
					getNewMsgList();
					ChatController.this.lastUpdateTime = lastUpdateTime;
				}

				int oppUserNoReadCount = json.getInt("oppUserNoReadCount");
				// A rise is only stored; a drop reports the difference as read, e.g. stored 3 and
				// server 1 gives callJsChangeToReaded(2), then 1 is stored.
				if (oppUserNoReadCount > ChatController.this.oppUserNoReadCount) {
					ChatController.this.oppUserNoReadCount = oppUserNoReadCount;
				} else if (oppUserNoReadCount < ChatController.this.oppUserNoReadCount) {
					ChatController.this.activity.callJsChangeToReaded(ChatController.this.oppUserNoReadCount - oppUserNoReadCount);
					ChatController.this.oppUserNoReadCount = oppUserNoReadCount;
				}

			} catch (JSONException e) {
				Log.d(TAG, e.getMessage(), e);
				ApplicationFunc.displayMessage("Error:" + e.getMessage());
			}
		}
	};

	/**
	 * 挿入されたメッセージのIdを記録する
	 * @param msgId
	 */
	public void onInsertMsg(long msgId) {
		// Both bounds cover every id reported so far, and the first id sets both; ids 5, 9, 2
		// leave min 2 and max 9.
		if (maxMsgId == null || maxMsgId < msgId) {
			maxMsgId = msgId;
		}
		if (minMsgId == null || minMsgId > msgId) {
			minMsgId = msgId;
		}
	}

	/**
	 * 新規メッセージを取得する
	 */
	public void getNewMsgList() {
		// Before any id has been recorded, maxMsgId is null and is put into the parameters as
		// null.
		getMsgList("new", maxMsgId);
	}

	/**
	 * 過去メッセージを取得する
	 */
	public void getOldMsgList() {
		getMsgList("backup", minMsgId);
	}

	/**
	 * メッセージリストを取得する
	 * @param mode
	 * @param targetMsgId
	 */
	private void getMsgList(String mode, Long targetMsgId) {
		Map<String, Object> params = new HashMap<>();
		params.put("oppUserId", oppUserId);
		params.put("mode",mode);
		params.put("targetMsgId", targetMsgId);
		ApiConnection.executeJson("api/msg", params, new ValueCallback<JSONObject>() {
			@Override
			public void onReceiveValue(JSONObject json) {
				try {
					if (!json.getString("result").equals("OK")) {
						return;
					}
					JSONArray msgList = json.getJSONArray("msgList");
					// Each message is passed to the page in array order, and any exception from a
					// single insert ends the loop and is shown.
					for (int i = 0; i < msgList.length(); i++) {
						activity.callJsInsertMsg(msgList.getJSONObject(i));
					}
				} catch (Exception e) {
					Log.d(TAG, e.getMessage(), e);
					ApplicationFunc.displayMessage("Error:" + e.getMessage());
				}
			}
		});
	}

	/**
	 * テキストメッセージを送信する
	 * @param inputText
	 */
	public void sendMessage(final String inputText) {
		// checkBlock shows the block message itself, so callers only need to return.
		if (checkBlock()) {
			return;
		}
		// Only the empty string is refused; text that is only spaces is still sent.
		if (inputText.isEmpty()) {
			activity.displayMessage("テキストを入力してください。");
			return;
		}
		Map<String, Object> params = new HashMap<>();
		params.put("oppUserId", oppUserId);
		params.put("msgText", inputText);
		ApiConnection.executeJson("api/msg/upload", params,
				new ValueCallback<JSONObject>() {
					@Override
					public void onReceiveValue(JSONObject json) {
						try {
							if (!json.getString("result").equals("OK")) {
								return;
							}
							// Raising the count locally lets a later drop be seen, e.g. stored 0,
							// send gives 1, a ping reporting 1 changes nothing, and a later 0
							// reports one message as read.
							ChatController.this.oppUserNoReadCount++;
							activity.clearEditText();
							// The forced ping ignores the 10-second span, so the update shows
							// without waiting for the timer.
							PingTimer.callPingFunc();
						} catch (Exception e) {
							ApplicationFunc.catchException(e);
						}
					}
				});
	}

	/**
	 * 「すてき」を送信する
	 */
	public void sendNice() {
		if (checkBlock()) {
			return;
		}
		Map<String, Object> params = new HashMap<>();
		params.put("oppUserId", oppUserId);
		ApiConnection.executeJson("api/nice/send", params, makeSendedCallback());
	}

	/**
	 * スタンプを送信する
	 */
	public void sendStamp(int stampId) {
		if (checkBlock()) {
			return;
		}
		Map<String, Object> params = new HashMap<>();
		params.put("oppUserId", oppUserId);
		params.put("stampId", stampId);
		ApiConnection.executeJson("api/stamp/send", params, makeSendedCallback());
	}

	/** 送信完了コールバック作成 */
	private ValueCallback<JSONObject> makeSendedCallback() {
		// Shared by nice and stamp sends; unlike a text send it does not clear the edit text.
		return new ValueCallback<JSONObject>() {
			@Override
			public void onReceiveValue(JSONObject json) {
				try {
					if (!json.getString("result").equals("OK")) {
						return;
					}
					ChatController.this.oppUserNoReadCount++;
					PingTimer.callPingFunc();
				} catch (Exception e) {
					ApplicationFunc.catchException(e);
				}
			}
		};
	}

	/**
	 * スタンプ一覧表示切り替え
	 */
	public void toggleStampList() {
		activity.callJsToggleStampList();
	}

	/**
	 * チャット不可設定を行う
	 *
	 * js から呼び出される
	 * @param msg
	 * @param link
	 */
	@JavascriptInterface
	public void setChatBlock(String msg, String link) {
		// Any non-null msg blocks all later sends until a null msg is set; link may be null.
		chatBlockMessage = msg;
		chatBlockRedirect = link;
	}

	/**
	 * チャット不可かをチェックする
	 * @return
	 */
	public boolean checkBlock() {
		// A null message means sending is allowed.
		if (chatBlockMessage == null) {
			return false;
		}
		activity.displayMessage(chatBlockMessage, chatBlockRedirect, false);
		return true;
	}
}
