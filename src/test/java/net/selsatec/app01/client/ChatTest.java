/*
 * Robolectric tests of chat mode, with a second registered user acting as the partner through
 * direct server calls. Each test logs in and switches the page object into chat mode. It then
 * checks what reaches the stub server and which scripts the WebView evaluates. inserted() parses
 * the ClientCallback.insertMsg scripts and reports each id back to the app, as the page itself
 * would.
 */
package net.selsatec.app01.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.selsatec.app01.client.core.AppsChatObject;
import net.selsatec.app01.client.core.ChatController;
import net.selsatec.app01.client.core.PingTimer;

import org.json.JSONObject;
import org.junit.Test;

/** Chat mode, messages, text, nice and stamps, with a second user as the partner. */
public class ChatTest extends AppTestBase {
    private AppsChatObject page;
    private String partner;
    private long partnerId;

    private void meetPartner() throws Exception {
        launchAndLogin();
        page = activity.getAppsChatObject();
        partner = registerPartner();
        partnerId = server.users.get(partner).id;
    }

    private void enterChat() throws Exception {
        meetPartner();
        page.changeChatMode(partnerId);
        // Chat mode starts the ping, and its first request to the server shows the mode is active.
        waitFor("first ping", () -> server.count("api/chat-ping/" + partnerId) > 0);
    }

    private void partnerSays(String text) throws Exception {
        // The partner uploads a text message addressed to this client's user.
        call(partner, "api/msg/upload", new JSONObject().put("oppUserId", me().id).put("msgText", text));
    }

    /** The messages handed to the page, which tells the app each one it inserted. */
    private List<JSONObject> inserted() {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : scripts) {
            if (!script.startsWith("ClientCallback.insertMsg(")) continue;
            try {
                // 25 is the length of "ClientCallback.insertMsg(", and the last two characters are
                // ");", which leaves the JSON argument.
                JSONObject msg = new JSONObject(script.substring(25, script.length() - 2));
                // Reporting each inserted id lets the app know which messages the page holds;
                // since this runs on every call, the same ids are reported again.
                page.onInsertMsg(msg.getLong("msgId"));
                messages.add(msg);
            } catch (Exception e) {
                throw new AssertionError(script, e);
            }
        }
        return messages;
    }

    private boolean insertedText(String text) {
        return inserted().stream().anyMatch(m -> text.equals(m.optString("text")));
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.chat_text_form)).setText(text);
        activity.findViewById(R.id.send_msg_btn).performClick();
    }

    @Test
    public void chatModeShowsTheBarFetchesMessagesAndCountsUnread() throws Exception {
        meetPartner();
        partnerSays("はじめまして");
        page.changeChatMode(partnerId);
        TextView badge = activity.findViewById(R.id.batch_text);
        // The badge counts the one unread message from the partner.
        waitFor("message and badge", () -> insertedText("はじめまして") && "1".contentEquals(badge.getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_send_msg).getVisibility());
        activity.findViewById(R.id.prof_link_btn).performClick();
        idle();
        // The profile button loads the partner's profile page.
        assertEquals("page/profile/" + partnerId, urls.get(urls.size() - 1));
        page.changeNormalMode();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_send_msg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_prof_link).getVisibility());
        // Leaving chat mode hides both bars and stops the ping timer.
        assertFalse(PingTimer.isActive());
    }

    @Test
    public void sendTextUploadsClearsTheFieldAndPings() throws Exception {
        enterChat();
        type("こんにちは");
        waitFor("sent and fetched", () -> insertedText("こんにちは"));
        // A successful send empties the text field.
        assertEquals("", ((EditText) activity.findViewById(R.id.chat_text_form)).getText().toString());
    }

    @Test
    public void niceIsSentAndFetched() throws Exception {
        enterChat();
        activity.findViewById(R.id.send_nice_btn).performClick();
        waitFor("nice", () -> inserted().stream().anyMatch(m -> "nice".equals(m.optString("type"))));
    }

    @Test
    public void stampButtonTogglesTheListAndThePageSendsAStamp() throws Exception {
        enterChat();
        activity.findViewById(R.id.btn_stamp).performClick();
        // The page sends stamp 7 directly through the bridge, while the button click toggles the
        // stamp list by script.
        page.doSendStamp(7);
        waitFor("stamp", () -> scripts.contains("ClientCallback.toggleStampList();")
                && inserted().stream().anyMatch(m -> m.optInt("stampId") == 7));
    }

    @Test
    public void pingsFetchOnlyNewerMessagesAndReportReads() throws Exception {
        enterChat();
        type("読んでね");
        waitFor("sent", () -> insertedText("読んでね"));
        int fetches = server.count("api/msg");
        int pings = server.count("api/chat-ping/" + partnerId);
        // A ping with nothing new fetches no messages: the msg count is unchanged even 300 ms
        // after the ping.
        PingTimer.callPingFunc();
        waitFor("ping", () -> server.count("api/chat-ping/" + partnerId) > pings);
        Thread.sleep(300);
        assertEquals(fetches, server.count("api/msg"));

        // The partner fetching new messages marks them read, so the next ping makes the client
        // call changeToReaded on the page.
        call(partner, "api/msg", new JSONObject().put("oppUserId", me().id).put("mode", "new"));
        PingTimer.callPingFunc();
        waitFor("read", () -> scripts.contains("ClientCallback.changeToReaded(1);"));
    }

    @Test
    public void oldMessagesAreAskedFromTheSmallestInsertedId() throws Exception {
        meetPartner();
        for (String text : new String[]{"古い", "中", "新しい"}) partnerSays(text);
        page.changeChatMode(partnerId);
        // Waits until three scripts have been recorded, then starts a fresh record.
        waitFor("messages", () -> scripts.size() == 3);
        scripts.clear();
        int last = server.messages.size() - 1;
        // Only the two newest messages are reported as inserted, so the smallest inserted id is
        // the middle message's, and getOldMsg must bring back the oldest one alone.
        page.onInsertMsg(server.messages.get(last).id);
        page.onInsertMsg(server.messages.get(last - 1).id);
        page.getOldMsg();
        waitFor("older", () -> scripts.size() == 1);
        assertTrue(insertedText("古い"));
    }

    @Test
    public void emptyTextAndBlockedChatSendNothing() throws Exception {
        enterChat();
        int uploads = server.count("api/msg/upload");
        // Nice and stamp sends are counted together, since both counts must stay unchanged.
        int others = server.count("api/nice/send") + server.count("api/stamp/send");
        type("");
        // A block message set with setChatBlock makes text, nice and stamp each show it instead of
        // sending; the empty text shows its own message first.
        page.setChatBlock("送信できません", null);
        type("ブロック中");
        activity.findViewById(R.id.send_nice_btn).performClick();
        page.doSendStamp(1);
        idle();
        // The order of the four dialogs matches the order of the four attempts.
        assertEquals("[テキストを入力してください。, 送信できません, 送信できません, 送信できません]", dialogMessages().toString());
        page.setChatBlock(null, null);
        type("解除");
        // Clearing the block with null lets the next text go through.
        waitFor("sent after unblock", () -> server.count("api/msg/upload") == uploads + 1);
        assertEquals(others, server.count("api/nice/send") + server.count("api/stamp/send"));
    }

    @Test
    public void secondChatModeKeepsThePartnerAndPauseStopsThePing() throws Exception {
        enterChat();
        ChatController chat = activity.getChatController();
        page.changeChatMode(partnerId + 1);
        assertSame(chat, activity.getChatController());
        controller.pause();
        assertFalse(PingTimer.isActive());
        controller.resume();
        assertTrue(PingTimer.isActive());
    }
}
