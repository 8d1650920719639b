/*
 * Robolectric tests of the service screen's help tab, stepping from categories to questions to an
 * answer and back, plus the search, the rating panel and the jump to the chat. Every screen is a
 * fragment tagged with its class name. shown polls until a fragment with a given tag is visible,
 * because the content arrives from a test server through asynchronous requests. Rows are read by
 * inflating adapter views and clicked with performItemClick. Backward steps use the title bar's
 * arrow, which is what keeps the fragment back stack in play. TestSupport.serverAnswers replaces
 * one path's reply for the span of a try block, which lets the tests feed in replies with no data.
 */
package com.dalnovo;

import static com.dalnovo.TestSupport.string;
import static com.dalnovo.TestSupport.view;
import static com.dalnovo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovo.activity.CustomerActivity;
import com.dalnovo.activity.TestGameActivity;
import com.dalnovo.fragment.ChatFragment;
import com.dalnovo.fragment.HelpDetialFragment;
import com.dalnovo.fragment.HelpLevelFragment;
import com.dalnovo.fragment.MainFragment;
import com.dalnovo.fragment.SearchHelpFragment;
import com.dalnovo.utils.MsgHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The help tab: categories, questions, an answer and its rating, the search and the way to the chat. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private static final String LEVEL1 = HelpLevelFragment.class.getName();
    /**
     * The question list reuses the level fragment's tag with the digit 2 appended, so the tag
     * reads as the class name followed by "2".
     */
    private static final String LEVEL2 = LEVEL1 + 2;
    private static final String DETAIL = HelpDetialFragment.class.getName();

    /**
     * Waits until the tagged fragment exists and is visible, then looks it up once more to return
     * it; a fragment that is added but hidden does not count.
     */
    private static Fragment shown(Activity a, String tag) {
        waitFor(tag, () -> {
            Fragment f = a.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.isVisible();
        });
        return a.getFragmentManager().findFragmentByTag(tag);
    }

    private static ListView list(Fragment f) {
        return view(f.getView(), "lv");
    }

    private static String row(ListView lv, int i) {
        // The row is inflated fresh from the adapter with a null convertView, so it can be read
        // even when the ListView has not been laid out.
        return ((TextView) view(lv.getAdapter().getView(i, null, lv), "tv_issuename")).getText().toString();
    }

    private static void click(ListView lv, int i) {
        // Position and id are both the row index; no row view is passed.
        lv.performItemClick(null, i, i);
    }

    /** The title bar's back arrow (Robolectric's system back only finishes the activity). */
    private static void back(Fragment f) {
        view(f.getView(), "actionBar_iv_back").performClick();
    }

    private static String text(Fragment f, String id) {
        return ((TextView) view(f.getView(), id)).getText().toString();
    }

    /** Opens the service, the first category and its question at the given row. */
    private static Fragment openQuestion(CustomerActivity a, int i) {
        // Always goes through the first category, so i picks a question within that category.
        click(list(shown(a, LEVEL1)), 0);
        click(list(shown(a, LEVEL2)), i);
        Fragment detail = shown(a, DETAIL);
        // The detail fragment is visible before its answer loads, so the wait is on non-empty
        // content.
        waitFor("the answer", () -> !text(detail, "tv_help_content").isEmpty());
        return detail;
    }

    @Test
    public void browseCategoriesQuestionsAndAnAnswerThenBackStepByStep() {
        CustomerActivity a = TestSupport.openCustomer();
        Fragment level1 = shown(a, LEVEL1);
        // On first show the category list sits inside the tab's fl_help_content container, and its
        // own title bar is hidden.
        assertTrue(view(a, "fl_help_content") == level1.getView().getParent());
        assertEquals(View.GONE, view(level1.getView(), "fl_help_level_title").getVisibility());
        ListView categories = list(level1);
        // The test server offers three categories, and row 1 is Payment.
        assertEquals(3, categories.getAdapter().getCount());
        assertEquals("Payment", row(categories, 1));

        click(categories, 1);
        Fragment level2 = shown(a, LEVEL2);
        assertEquals("Payment", text(level2, "actionBar_tv_title"));
        // Opening a category hides the main fragment behind the question list.
        assertFalse(MainFragment.instance.isVisible());
        ListView questions = list(level2);
        assertEquals("How do I request a refund?", row(questions, 1));

        click(questions, 1);
        Fragment detail = shown(a, DETAIL);
        waitFor("the answer", () -> text(detail, "tv_help_content").startsWith("Refunds are handled"));
        assertEquals("How do I request a refund?", text(detail, "tv_help_title"));
        assertEquals(string("help_detial"), text(detail, "actionBar_tv_title"));

        back(detail);
        // Each back step returns the same instance that was there before, not a rebuilt one.
        assertTrue(shown(a, LEVEL2) == level2);
        back(level2);
        assertTrue(shown(a, MainFragment.class.getName()) == MainFragment.instance);
        assertTrue(level1.isVisible());

        // Leaving the help tab and coming back replaces the categories with a new fragment,
        // embedded once more in the container.
        view(a, "tab_myticket").performClick();
        view(a, "tab_help").performClick();
        waitFor("the categories again", () -> a.getFragmentManager().findFragmentByTag(LEVEL1) != level1);
        assertTrue(view(a, "fl_help_content") == shown(a, LEVEL1).getView().getParent());

        view(a, "tab_help").performClick();
        // The transactions are run at once so the new tab's view exists before its category
        // request is answered.
        a.getFragmentManager().executePendingTransactions(); // a new help tab asks for the categories
        View left = a.getFragmentManager().findFragmentByTag(MainFragment.TAB_TAG).getView();
        view(a, "tab_myticket").performClick(); // and is left before the answer comes
        a.getFragmentManager().executePendingTransactions();
        // The reply reaches the tab that was already left, and that view ends up showing its empty
        // background.
        waitFor("the answer to the left tab", () -> view(left, "sv_noconten_bg").getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRefusedTokenShowsTheErrorViewAndRetryLoadsOnceSignedInAndAfterARotation() {
        TestGameActivity game = TestSupport.signIn().get();
        // Switching account drops the token, so the service screen's first request is refused.
        view(game, "game_switch_account").performClick();
        assertNull(CSSDK.getInstance().getToken());
        ActivityController<CustomerActivity> c = Robolectric.buildActivity(CustomerActivity.class).setup();
        CustomerActivity a = c.get();
        waitFor("the error view", () -> view(a, "rl_bg").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(a, "fl_help_content").getVisibility());
        // The refusal shows the error view and leaves no categories fragment behind.
        assertNull(a.getFragmentManager().findFragmentByTag(LEVEL1));

        TestSupport.signIn();
        // After signing in again, the error view's retry button loads the categories and swaps the
        // error view for the content.
        view(a, "btn").performClick();
        assertEquals(3, list(shown(a, LEVEL1)).getAdapter().getCount());
        assertEquals(View.GONE, view(a, "rl_bg").getVisibility());
        assertEquals(View.VISIBLE, view(a, "fl_help_content").getVisibility());

        c.recreate(); // the restored help tab asks for the categories again
        assertEquals(3, list(shown(c.get(), LEVEL1)).getAdapter().getCount());
        assertEquals(View.VISIBLE, view(c.get(), "fl_help_content").getVisibility());
    }

    @Test
    public void helpfulAndNotHelpfulVotesThankAndDisableThePanel() {
        CustomerActivity a = TestSupport.openCustomer();
        // thanks and buttons are paired by index: question 0 is voted helpful and question 1 not
        // helpful, and each vote expects its own thanks text.
        String[] thanks = {"help_deal_finish_nice", "help_deal_finish_bad"};
        String[] buttons = {"ll_notDeal_nice", "ll_notDeal_bad"};
        for (int i = 0; i < 2; i++) {
            Fragment detail = openQuestion(a, i);
            View nice = view(detail.getView(), "ll_notDeal_nice");
            View bad = view(detail.getView(), "ll_notDeal_bad");
            view(detail.getView(), buttons[i]).performClick();
            waitFor("the thanks", () -> view(detail.getView(), "ll_isDeal").getVisibility() == View.VISIBLE);
            assertEquals(string(thanks[i]), text(detail, "deal_txt"));
            assertEquals(View.GONE, view(detail.getView(), "ll_notDeal").getVisibility());
            // One vote disables both buttons, which blocks a second vote on the same answer.
            assertFalse(nice.isEnabled() || bad.isEnabled());
            // Two back steps return to the main fragment so the next pass can start from the
            // categories.
            back(detail);
            back(shown(a, LEVEL2));
            shown(a, MainFragment.class.getName());
        }
    }

    @Test
    public void searchListsMatchesOpensOneAndCancels() {
        CustomerActivity a = TestSupport.openCustomer();
        view(a, "ll_search").performClick();
        Fragment search = shown(a, SearchHelpFragment.class.getName());
        EditText keyword = view(search.getView(), "et_search");
        ListView results = list(search);

        // A hundred milliseconds are advanced so the layout and the screen's focus request can
        // both run.
        TestSupport.advance(100); // a frame: the layout, then the focus the screen asked for
        assertTrue(keyword.isFocused());
        shadowOf(a).setCurrentFocus(keyword); // Robolectric's getCurrentFocus does not follow the focus
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Empty and whitespace-only keywords are dropped before any request, which the unchanged
        // dialog count confirms.
        for (String blank : new String[] {"", "   "}) {
            keyword.setText(blank);
            keyword.onEditorAction(EditorInfo.IME_ACTION_SEND);
        }
        assertEquals("no request, no loading dialog", dialogs, ShadowDialog.getShownDialogs().size());

        // The uppercase keyword still matches exactly one question written in lowercase.
        keyword.setText("PASSWORD");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("the matches", () -> results.getAdapter().getCount() == 1);
        assertEquals("How do I reset my password?", row(results, 0));
        click(results, 0);
        Fragment detail = shown(a, DETAIL);
        waitFor("the answer", () -> text(detail, "tv_help_title").equals("How do I reset my password?"));
        back(detail);
        shown(a, SearchHelpFragment.class.getName());

        // With no match the list is hidden and the rl_bg view is shown instead.
        keyword.setText("no such words");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("no result", () -> view(search.getView(), "rl_bg").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, results.getVisibility());

        // Cancel closes the search and shows the main fragment again.
        view(search.getView(), "tv_cancel").performClick();
        assertTrue(shown(a, MainFragment.class.getName()) == MainFragment.instance);
        assertFalse(search.isVisible());
    }

    @Test
    public void answersWithoutDataShowNothingAndCloseTheLoadingDialog() throws Exception {
        CustomerActivity a = TestSupport.openCustomer();
        // For this block the answer endpoint replies with code 404 and no data.
        try (AutoCloseable gone = TestSupport.serverAnswers("/QA/QA", "{\"code\":404,\"msg\":\"no such question\"}")) {
            click(list(shown(a, LEVEL1)), 0);
            click(list(shown(a, LEVEL2)), 0);
            Fragment detail = shown(a, DETAIL);
            // The loading dialog is closed even without data, and the answer stays empty.
            waitFor("the loading dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("", text(detail, "tv_help_content"));
            back(detail);
            back(shown(a, LEVEL2));
        }
        view(a, "ll_search").performClick();
        Fragment search = shown(a, SearchHelpFragment.class.getName());
        EditText keyword = view(search.getView(), "et_search");
        TestSupport.advance(100);
        shadowOf(a).setCurrentFocus(keyword);
        // A reply with code 200 but no data field is treated the same as no results.
        try (AutoCloseable noData = TestSupport.serverAnswers("/QA/QASearch", "{\"code\":200,\"msg\":\"ok\"}")) {
            keyword.setText("PASSWORD");
            keyword.onEditorAction(EditorInfo.IME_ACTION_SEND);
            waitFor("no result", () -> view(search.getView(), "rl_bg").getVisibility() == View.VISIBLE);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void theMessageIconHidesTheAnswerAndOpensTheChatWhoseOpeningClearsTheBadge() {
        CustomerActivity a = TestSupport.openCustomer();
        // MsgHelper is a singleton that persists across tests, so the count is cleared before one
        // message is added, giving a badge of exactly 1.
        MsgHelper.getInstance().clearMsgNumb();
        MsgHelper.getInstance().addMsgNumb(); // as the socket counts an agent message while the chat is not on top
        Fragment detail = openQuestion(a, 0);
        TextView badge = view(detail.getView(), "actionBar_tv_msgNumb");
        assertEquals("1", badge.getText().toString());
        // The badge on the open answer updates while it is shown, going from 1 to 2.
        MsgHelper.getInstance().addMsgNumb();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // The message icon hides the answer instead of removing it, opens the chat, and opening
        // the chat hides the badge.
        view(detail.getView(), "actionBar_iv_message").performClick();
        shown(a, ChatFragment.class.getName());
        assertTrue(detail.isHidden());
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void failedRequestsSayNetworkErrorAndChangeNothing() {
        CustomerActivity a = TestSupport.openCustomer();
        Fragment detail = openQuestion(a, 0);
        // Without a token the vote request fails, and the panel stays visible and enabled so the
        // user can vote again.
        CSSDK.switchAccount(a); // the game switches account while the answer is open: the token is gone
        view(detail.getView(), "ll_notDeal_nice").performClick();
        waitFor("the error", () -> string("network_anomaly").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view(detail.getView(), "ll_notDeal").getVisibility());
        assertTrue(view(detail.getView(), "ll_notDeal_nice").isEnabled());

        back(detail);
        back(shown(a, LEVEL2));
        // Toasts are reset so the second wait cannot match the earlier network_anomaly toast.
        ShadowToast.reset();
        // The category request fails in the same way, so no question list is added.
        click(list(shown(a, LEVEL1)), 2);
        waitFor("the error", () -> string("network_anomaly").equals(ShadowToast.getTextOfLatestToast()));
        assertNull(a.getFragmentManager().findFragmentByTag(LEVEL2));
    }
}
