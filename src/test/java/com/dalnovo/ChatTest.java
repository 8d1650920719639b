/*
 * Drives the chat screen end to end under Robolectric. Each test signs in, opens the customer
 * screen from the game screen, opens the chat, and speaks for the agent through TestSupport.call
 * on the /Agent endpoints to queue, accept, message, close and read ratings. Waits poll through
 * waitFor. status() also runs the recorded service intents so the socket service can act, then
 * idles the main looper so posted callbacks reach the list. Rows are read by laying the
 * RecyclerView out at a fixed size, since only laid-out rows have views. The statuses counter ties
 * each status() call to one more chat status read logged by WebSocketService.
 */
package com.dalnovo;

import static com.dalnovo.TestSupport.app;
import static com.dalnovo.TestSupport.call;
import static com.dalnovo.TestSupport.runServices;
import static com.dalnovo.TestSupport.string;
import static com.dalnovo.TestSupport.view;
import static com.dalnovo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dalnovo.activity.CustomerActivity;
import com.dalnovo.activity.TestGameActivity;
import com.dalnovo.adapter.ChatAdapter;
import com.dalnovo.db.op.LyDBManager;
import com.dalnovo.fragment.ChatFragment;
import com.dalnovo.fragment.MainFragment;
import com.dalnovo.model.ChatMessageModel;
import com.dalnovo.model.FqaModel;
import com.dalnovo.model.SysReplyModel;
import com.dalnovo.model.em.MessageFromType;
import com.dalnovo.model.em.MessageSendType;
import com.dalnovo.service.WebSocketService;

import org.java_websocket.client.WebSocketClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.senab.photoview.activity.ImagePagerActivity;

/** The chat, opened from the service's title bar, against the stand-in (the test plays the agent). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * A protocol-relative picture URL that the agent sends as an image message.
     */
    private static final String PICTURE = "//localhost:8089/upload/x.jpg";
    private TestGameActivity game;
    private CustomerActivity activity;
    private ChatFragment chat;
    private RecyclerView list;
    /**
     * How many chat status reads this test has waited for; JUnit creates a new instance for each
     * test, so the count starts at zero.
     */
    private int statuses;

    private void openChat() {
        // Keeps the game activity for the badge checks and for reopening.
        game = TestSupport.signIn().get();
        reopen();
    }

    /** Opens the service from the game screen, then the chat from its title bar. */
    private void reopen() {
        view(game, "game_btn").performClick();
        Intent intent = TestSupport.nextActivity(game, CustomerActivity.class);
        // Builds a new CustomerActivity on each call, so a reopen rebuilds the chat from scratch.
        activity = Robolectric.buildActivity(CustomerActivity.class, intent).setup().get();
        view(activity, "actionBar_iv_message").performClick();
        // The fragment is found by its class-name tag, and it needs a view before the list can be
        // read.
        waitFor("the chat", () -> (chat = (ChatFragment) activity.getFragmentManager()
                .findFragmentByTag(ChatFragment.class.getName())) != null && chat.getView() != null);
        list = view(chat.getView(), "ilong_ac_message_list");
        status();
    }

    /** Runs the recorded service intents until the SDK has read the next chat status. */
    private void status() {
        // The target is one read more than before and must match exactly, so a missed or an extra
        // status read keeps the wait from succeeding.
        int n = ++statuses;
        waitFor("the chat status", () -> {
            // Runs the recorded service intents on every poll so the socket service gets to act.
            runServices();
            return ShadowLog.getLogsForTag("WebSocketService").stream()
                    .filter(l -> l.msg.startsWith("/Chat/status")).count() == n;
        });
        // Lets the main-thread tasks posted by the status handling run before the test looks at
        // the screen.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Object> items() {
        return ((ChatAdapter) list.getAdapter()).getDatas();
    }

    private Object last() {
        return items().get(items().size() - 1);
    }

    private ChatMessageModel lastMessage() {
        return (ChatMessageModel) last();
    }

    /** Lays the list out around the row and returns its view. */
    private View row(int position) {
        // Only rows inside the laid-out window have view holders. The list is therefore scrolled
        // to the row and laid out at 480 by 800 first; otherwise findViewHolderForAdapterPosition
        // would return null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    private <T extends View> T chatView(String id) {
        return view(chat.getView(), id);
    }

    private void send(String message) {
        ((TextView) chatView("ilong_ac_send_message_et")).setText(message);
        chatView("ilong_ac_send_message_bt").performClick();
    }

    private void clickQuestion(View card, int position) {
        RecyclerView questions = view(card, "ilong_chat_fqa_list");
        view(questions.findViewHolderForAdapterPosition(position).itemView, "ilong_chat_fqa_content").performClick();
    }

    /** Waits for the agent's welcome after a hand-over, and returns the user's chat id from the queue. */
    private String queued() {
        waitFor("the agent's welcome", () -> last() instanceof ChatMessageModel);
        assertEquals("You are in the queue. An agent will be with you shortly.",
                text(row(items().size() - 1), "ilong_chat_content"));
        // The hand-over makes the SDK read the chat status once more.
        status();
        List<Object> queue = call("/Agent/queue").getJSONArray("data");
        // The newest queue entry is taken as this user, the one just queued.
        return (String) queue.get(queue.size() - 1);
    }

    /** The no-match text's hand-over, accepted by the agent; returns the chat id. */
    private String chatWithAgent() {
        // A text that matches no question, so the reply offers a human agent.
        send("xyzzy");
        waitFor("the no-match text", () -> last() instanceof SysReplyModel);
        view(row(items().size() - 1), "ilong_chat_noresult_human").performClick();
        String id = queued();
        assertEquals(200, call("/Agent/accept", "id", id).getIntValue("code"));
        return id;
    }

    private void agentSends(String id, String type, String data) {
        call("/Agent/send", "id", id, "type", type, "data", data);
    }

    private void waitForAck() {
        // Checks only the newest message, so call it right after the send it is meant to check.
        waitFor("the acknowledgement", () -> lastMessage().getSendStatu() == MessageSendType.SUCEESS);
    }

    private static void received(String id, String type, String data) {
        // Polls the agent's received list until one entry matches both type and data.
        waitFor("the agent receives " + data, () -> call("/Agent/received", "id", id).getJSONArray("data").stream()
                .anyMatch(o -> type.equals(((JSONObject) o).getString("type")) && data.equals(((JSONObject) o).getString("data"))));
    }

    @Test
    public void questionsShowTheirAnswersAndASolvedOneOffersANewSession() {
        openChat();
        // Row 0 is the question card the chat opens with, listing three questions.
        View card = row(0);
        assertEquals("Hi! Here are some common questions. Type your question, or pick one below.",
                text(card, "ilong_chat_fqa_title"));
        assertEquals(3, ((RecyclerView) view(card, "ilong_chat_fqa_list")).getAdapter().getItemCount());

        send("PASSWORD");
        // The echoed request and the card of matching questions bring the list to 3 rows; the
        // no-match text then adds two more, making 5.
        waitFor("the matching questions", () -> items().size() == 3);
        assertEquals("PASSWORD", text(row(1), "ilong_chat_request_content"));
        View found = row(2);
        assertEquals(1, ((RecyclerView) view(found, "ilong_chat_fqa_list")).getAdapter().getItemCount());
        send("xyzzy");
        waitFor("the no-match text", () -> items().size() == 5);
        assertEquals("Sorry, no answer matches your question. Try other words, or ask for a human agent.",
                text(row(4), "ilong_chat_noresult_content"));

        // Picks the single question on the PASSWORD card, which adds its answer as row 5.
        clickQuestion(row(2), 0);
        waitFor("the answer", () -> items().size() == 6);
        View answer = row(5);
        assertTrue(text(answer, "ilong_chat_reply_content").startsWith("Open the login screen"));
        assertEquals(View.VISIBLE, view(answer, "ilong_chat_reply_unsolve").getVisibility());
        view(answer, "ilong_chat_reply_solve").performClick();
        // Marking the answer solved ends the session: the new-session button shows and the input
        // bar hides.
        waitFor("a new session offered", () -> chatView("ilong_newsession_creat_bt").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, chatView("ilong_ac_send_message_rl").getVisibility());
    }

    @Test
    public void anUnsolvedQuestionHandsOverToAnAgentAndTheMessagesGoBothWays() {
        openChat();
        // Row 1 is the answer to the first opening question.
        clickQuestion(row(0), 0);
        waitFor("the answer", () -> last() instanceof SysReplyModel);
        view(row(1), "ilong_chat_reply_unsolve").performClick();
        String id = queued();
        assertEquals("the user waits in the queue", 200, call("/Agent/accept", "id", id).getIntValue("code"));
        agentSends(id, "text", "Hello, how can I help?");
        // Rows: 0 card, 1 answer, 2 queue welcome, 3 agent text. The user's message then becomes
        // row 4.
        waitFor("the agent's text", () -> items().size() == 4);
        assertEquals("Hello, how can I help?", text(row(3), "ilong_chat_content"));
        assertEquals(MessageFromType.SERVICE.ordinal(), list.getAdapter().getItemViewType(3));

        send("My diamonds are missing");
        View mine = row(4);
        assertEquals("My diamonds are missing", text(mine, "ilong_chat_content"));
        assertEquals(MessageFromType.MYSELF.ordinal(), list.getAdapter().getItemViewType(4));
        // The sending mark shows until the socket acknowledges the message.
        assertEquals(View.VISIBLE, view(mine, "ilong_chat_sending").getVisibility());
        waitForAck();
        assertEquals(View.GONE, view(row(4), "ilong_chat_sending").getVisibility());
        received(id, "text", "My diamonds are missing");

        // Blank input is refused with a toast and adds no row, so the count stays at 5.
        send("  ");
        assertEquals(string("no_empty"), ShadowToast.getTextOfLatestToast());
        assertEquals(5, items().size());
    }

    /**
     * Writes a real 40 by 30 PNG to the cache dir, clicks the picture button and answers the
     * picker it started with the file's URI.
     */
    private void pick(String name) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chatView("ilong_ac_send_picture_bt").performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void picturesAreUploadedAndSentAndOpenInThePager() throws IOException {
        openChat();
        String id = chatWithAgent();
        int before = items().size();
        // Records the fragment's msgNumb so the two pictures can be counted against it.
        int offset = chat.msgNumb;
        pick("shot.png");
        View mine = row(before);
        assertEquals(View.VISIBLE, view(mine, "ilong_chat_img").getVisibility());
        assertEquals(View.VISIBLE, view(mine, "ilong_chat_sending").getVisibility());
        waitForAck();
        // The user's picture is the first entry the agent received.
        JSONObject received = call("/Agent/received", "id", id).getJSONArray("data").getJSONObject(0);
        assertEquals("image", received.getString("type"));
        String url = received.getString("data");
        // The picked file is a PNG, yet the uploaded URL ends in .jpg.
        assertTrue("compressed to a JPEG: " + url, url.matches("//localhost:8089/upload/\\w+\\.jpg"));

        agentSends(id, "image", url);
        waitFor("the agent's picture", () -> items().size() == before + 2);
        assertEquals("the history offset counts each stored picture once", offset + 2, chat.msgNumb);
        View picture = view(row(before + 1), "ilong_chat_img");
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        Intent intent = TestSupport.nextActivity(activity, ImagePagerActivity.class);
        // Two pictures are in the chat, the user's first and then the agent's, so the agent's
        // opens at index 1 with its URL prefixed http:.
        assertEquals(1, intent.getIntExtra("image_index", -1));
        assertEquals("http:" + url, intent.getStringArrayListExtra("image_urls").get(1));
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) view(pager, "ilong_image_pager")).getCurrentItem());

        // A GIF is refused with a toast and adds no row.
        pick("anim.gif");
        assertEquals(string("image_nogif"), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 2, items().size());
    }

    /**
     * Returns the data column of every row in chat_message, where the failed message is kept.
     */
    private static List<String> stored() {
        List<String> data = new ArrayList<>();
        try (Cursor c = LyDBManager.getDatabase().rawQuery("select data from chat_message", null)) {
            while (c.moveToNext()) {
                data.add(c.getString(0));
            }
        }
        return data;
    }

    @Test
    public void anUnacknowledgedMessageFailsIsStoredAndIsSentAgainOnATap() {
        openChat();
        String id = chatWithAgent();
        agentSends(id, "text", "Hello");
        waitFor("the agent's text", () -> "Hello".equals(lastMessage().getData()));
        WebSocketService.actionStop(activity); // the socket drops: nothing is sent, nothing acknowledged
        send("Are you there?");
        status(); // the send's check opens the socket again at once, as the service would
        // Moving the clock past the fragment's connection wait turns the unacknowledged send into
        // a failure.
        TestSupport.advance(ChatFragment.CONNECTE_WAIT);
        assertEquals(View.VISIBLE, view(row(items().size() - 1), "ilong_chat_fail").getVisibility());
        assertEquals(Arrays.asList("Are you there?"), stored());

        reopen();
        // After reopening, the history holds only the agent's Hello and the failed message.
        waitFor("the history", () -> items().size() == 2);
        assertEquals("Hello", text(row(0), "ilong_chat_content"));
        View failed = row(1);
        assertEquals("Are you there?", text(failed, "ilong_chat_content"));
        List<String> notified = new ArrayList<>();
        // Records the adapter notifications caused by the tap on the fail mark.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                notified.add("changed " + start);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notified.add("inserted " + start);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notified.add("removed " + start);
            }
        });
        view(failed, "ilong_chat_fail").performClick();
        assertEquals("the list is told the failed row moves to the end",
                Arrays.asList("removed 1", "inserted 1"), notified);
        // Resending removes the message from the stored failures, leaving the table empty.
        assertEquals(0, stored().size());
        waitForAck();
        received(id, "text", "Are you there?");
    }

    /** What a row shows: its text, [picture] or (note). */
    private static String shown(View row) {
        // Note rows are the ones that have a note view; view returns null for rows that have none.
        View note = view(row, "ilong_chat_note_content");
        if (note != null) {
            return "(" + ((TextView) note).getText() + ")";
        }
        return view(row, "ilong_chat_img").getVisibility() == View.VISIBLE ? "[picture]" : text(row, "ilong_chat_content");
    }

    private void pullDown() {
        SwipeRefreshLayout swipe = chatView("ilong_ac_swipe_ly");
        row(0); // scrolled to the top
        long t = SystemClock.uptimeMillis();
        // One down, moves every 20 px from y 20 to y 600, then up: a drag long enough to start the
        // pull-to-refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // Robolectric draws no frames: end the spinner's animation, whose end starts the refresh
        ReflectionHelpers.callInstanceMethod(swipe.getChildAt(swipe.getChildAt(0) == list ? 1 : 0), "onAnimationEnd");
    }

    private PopupWindow closeQuestion(String id) {
        // Remembers the current popup so the wait can tell when a new one has opened.
        PopupWindow before = shadowOf(app()).getLatestPopupWindow();
        call("/Agent/close", "id", id, "data", "askClose");
        waitFor("the close question", () -> shadowOf(app()).getLatestPopupWindow() != before);
        PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        assertEquals("The agent wants to end this conversation. Is your problem solved?",
                text(pop.getContentView(), "ilong_pop_leave_title"));
        return pop;
    }

    @Test
    public void pullingTheListDownLoadsTheTenEarlierMessages() {
        openChat();
        String id = chatWithAgent();
        // Older part: six texts, one picture, one own message and two close notes, ten rows in
        // all; ten newer texts follow.
        for (int i = 1; i <= 6; i++) {
            agentSends(id, "text", "a" + i);
        }
        agentSends(id, "image", PICTURE);
        waitFor("the agent's messages", () -> "image".equals(lastMessage().getType()));
        send("mine");
        waitForAck();
        // Refusing leaves two notes in the history: the close request and the note that the
        // conversation goes on.
        view(closeQuestion(id).getContentView(), "ilong_pop_leave_negative").performClick();
        received(id, "close", "refuse");
        for (int i = 1; i <= 10; i++) {
            agentSends(id, "text", "b" + i);
        }
        waitFor("the newest", () -> "b10".equals(lastMessage().getData()));

        reopen();
        // The reopened chat loads only the newest ten, starting with b1.
        waitFor("the newest ten", () -> items().size() == 10);
        assertEquals("b1", shown(row(0)));
        pullDown();
        // The pull adds the ten before them at the top, so rows 0 to 9 are the older part and row
        // 10 is b1.
        waitFor("the earlier ten", () -> items().size() == 20);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 11; i++) {
            shown.append(shown(row(i))).append(' ');
        }
        assertEquals("a1 a2 a3 a4 a5 a6 [picture] mine (The agent asked to end the conversation.) "
                + "(The conversation goes on.) b1 ", shown.toString());
    }

    @Test
    public void closingLeadsToTheRatingWhichOffersANewSession() throws InterruptedException {
        openChat();
        String id = chatWithAgent();
        PopupWindow pop = closeQuestion(id);
        view(pop.getContentView(), "ilong_pop_leave_negative").performClick();
        // Refusing closes the popup, sends "refuse" to the agent and keeps both inputs available.
        assertFalse(pop.isShowing());
        received(id, "close", "refuse");
        assertEquals(View.VISIBLE, chatView("ilong_ac_send_message_rl").getVisibility());
        assertEquals(View.VISIBLE, chatView("ilong_ac_send_picture_bt").getVisibility());

        view(closeQuestion(id).getContentView(), "ilong_pop_leave_positive").performClick();
        received(id, "close", "close");
        assertEquals(View.GONE, chatView("ilong_ac_send_message_rl").getVisibility());
        assertEquals(View.VISIBLE, chatView("ilong_ac_evaluate").getVisibility());
        assertEquals("The conversation has ended. Please rate our service.", text(chat.getView(), "ilong_evaluate_end"));

        // A touch at the left edge of the stars picks the lowest score, which opens the list of
        // reasons.
        chatView("ilong_evaluate_star").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 5, 0));
        RecyclerView reasons = chatView("ilong_evaluate_list");
        assertEquals(View.VISIBLE, reasons.getVisibility());
        // Sending without a reason only shows a toast.
        chatView("ilong_evaluate_send").performClick();
        assertEquals(string("evaluate_choice"), ShadowToast.getTextOfLatestToast());
        Thread.sleep(500); // a second tap within 500 ms is ignored
        reasons.measure(0, 0);
        reasons.layout(0, 0, 480, 200);
        // Picks the reason at position 1, after laying the list out so its rows exist.
        view(reasons.findViewHolderForAdapterPosition(1).itemView, "ilong_evaluate_item_content").performClick();
        chatView("ilong_evaluate_send").performClick();
        waitFor("the new session offer", () -> chatView("ilong_newsession_creat_bt").getVisibility() == View.VISIBLE);
        assertEquals(string("evaluate_success"), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, chatView("ilong_ac_evaluate").getVisibility());
        assertEquals("rated, so the chat is over", "FAQ",
                call("/Chat/status", "token", CSSDK.getInstance().getToken()).getString("statuType"));

        // A new session empties the list, reads the status again and starts over with the question
        // card.
        chatView("ilong_newsession_creat_bt").performClick();
        assertEquals(0, items().size());
        status();
        assertTrue(last() instanceof FqaModel);
        assertEquals(View.VISIBLE, chatView("ilong_ac_send_message_rl").getVisibility());
    }

    @Test
    public void rateAndGoOnSendsTheChosenStarsAndRestartsTheSocket() throws InterruptedException {
        openChat();
        String id = chatWithAgent();
        // Closing without asking first goes straight to the rating panel.
        call("/Agent/close", "id", id, "data", "close");
        waitFor("the rating panel", () -> chatView("ilong_ac_evaluate").getVisibility() == View.VISIBLE);
        chatView("ilong_evaluate_star").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 5, 0));
        // The rate-and-go-on button also needs a reason first.
        chatView("ilong_evaluate_creat_bt").performClick();
        assertEquals(string("evaluate_choice"), ShadowToast.getTextOfLatestToast());
        // Reads the service's static client by reflection.
        WebSocketClient socket = ReflectionHelpers.getStaticField(WebSocketService.class, "client");
        assertTrue("the socket stays open while the rating waits", socket != null && socket.isOpen());
        Thread.sleep(500); // a second tap within 500 ms is ignored
        RecyclerView reasons = chatView("ilong_evaluate_list");
        reasons.measure(0, 0);
        reasons.layout(0, 0, 480, 200);
        view(reasons.findViewHolderForAdapterPosition(1).itemView, "ilong_evaluate_item_content").performClick();
        chatView("ilong_evaluate_creat_bt").performClick();
        status(); // the socket is restarted and reads the chat status again
        assertEquals(View.VISIBLE, chatView("ilong_ac_send_message_rl").getVisibility());
        // The agent sees score 1 from the leftmost touch, and the one chosen reason.
        JSONObject rating = call("/Agent/rating", "id", id).getJSONObject("data");
        assertEquals("1", rating.getString("score"));
        assertEquals(1, rating.getJSONArray("feedback").size());
    }

    @Test
    public void agentMessagesWhileTheChatIsHiddenRaiseTheUnreadCount() {
        openChat();
        String id = chatWithAgent();
        agentSends(id, "text", "seen");
        waitFor("the agent's text", () -> "seen".equals(lastMessage().getData()));
        TextView badge = view(MainFragment.instance.getView(), "actionBar_tv_msgNumb");
        TextView gameBadge = view(game, "actionBar_tv_msgNumb");
        // While the chat is showing, new messages raise no badge.
        assertEquals(View.GONE, badge.getVisibility());

        // Back hides the chat fragment without removing it, and agent messages still arrive.
        chatView("actionBar_iv_back").performClick();
        idle();
        assertTrue(chat.isHidden());
        agentSends(id, "text", "one");
        agentSends(id, "image", PICTURE);
        // The text and the picture both count, giving 2 on the service screen's badge and on the
        // game's.
        waitFor("the unread count", () -> "2".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", gameBadge.getText().toString());

        // Showing the chat again clears the count: the service badge hides and the game's badge
        // reads 0.
        view(activity, "actionBar_rl_msg").performClick();
        idle();
        assertFalse(chat.isHidden());
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals("0", gameBadge.getText().toString());
        // The picture is last, so "one" is second to last.
        assertEquals("one", ((ChatMessageModel) items().get(items().size() - 2)).getData());
    }

    @Test
    public void theChatLoadsItsConfigAgainWhenTheNetworkComesBack() {
        game = TestSupport.signIn().get();
        // Saved so the finally block can restore normal routing for the later requests.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // the network is down: no request gets through
            @Override
            public List<Proxy> select(URI uri) {
                return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            view(game, "game_btn").performClick();
            Intent intent = TestSupport.nextActivity(game, CustomerActivity.class);
            activity = Robolectric.buildActivity(CustomerActivity.class, intent).setup().get();
            view(activity, "actionBar_iv_message").performClick();
            waitFor("the failure", () -> string("network_anomaly").equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ProxySelector.setDefault(direct);
        }
        // The fragment exists even though its config failed, and its list is empty.
        chat = (ChatFragment) activity.getFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        list = chatView("ilong_ac_message_list");
        runServices();
        assertEquals(0, items().size());
        // A connectivity broadcast makes the chat load its config again, and the status read that
        // follows fills in the question card.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        status();
        assertTrue(items().get(0) instanceof FqaModel);
    }

    @Test
    public void aConfigTheServerRefusesClosesTheLoadingDialog() throws Exception {
        // The server answers the config request with code 503 only inside this block.
        try (AutoCloseable refusing = TestSupport.serverAnswers("/Config/getConfig", "{\"code\":503,\"msg\":\"busy\"}")) {
            activity = TestSupport.openCustomer();
            view(activity, "actionBar_iv_message").performClick();
            waitFor("the refusal", () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("\"code\":503")));
            // The failure callback is posted to the main looper, so idling runs it before the
            // dialog check.
            idle();
            assertFalse("the loading dialog is closed", ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void theAgentsCloseShowsTheRatingAndTheChatReopensInTheStateTheServerKeeps() {
        openChat();
        String id = chatWithAgent();
        chatView("actionBar_iv_back").performClick();
        idle();
        call("/Agent/close", "id", id, "data", "askClose");
        // With the chat hidden, the close request only hides the picture button; the question
        // waits.
        waitFor("the close question", () -> chatView("ilong_ac_send_picture_bt").getVisibility() == View.GONE);
        PopupWindow none = shadowOf(app()).getLatestPopupWindow();
        assertTrue("not asked while the chat is hidden", none == null || !none.isShowing());
        view(activity, "actionBar_iv_message").performClick();
        idle();
        assertTrue("asked when the chat shows again", shadowOf(app()).getLatestPopupWindow().isShowing());
        shadowOf(app()).getLatestPopupWindow().dismiss();
        // A new activity asks again, so the pending question comes from the state the server
        // keeps.
        reopen();
        assertTrue("asked again on a new open", shadowOf(app()).getLatestPopupWindow().isShowing());

        call("/Agent/close", "id", id, "data", "close");
        waitFor("the rating panel", () -> chatView("ilong_ac_evaluate").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, chatView("ilong_ac_send_message_rl").getVisibility());
        // The rating panel and the hidden input bar also survive a reopen.
        reopen();
        assertEquals(View.VISIBLE, chatView("ilong_ac_evaluate").getVisibility());
        assertEquals(View.GONE, chatView("ilong_ac_send_message_rl").getVisibility());
    }
}
