/*
 * Tests the my-tickets tab under Robolectric: each test creates tickets on the backend through
 * TestSupport.call (apply, reply), opens the customer activity, and drives the list, progress,
 * detail and rating screens by clicks and touch events. The helpers chain. tickets opens the tab
 * and waits for a row count, progress taps a row and waits for its progress rows, holder waits
 * until a position holds a given view holder class, and detail opens a progress entry's detail
 * screen. Every wait runs through waitFor, which idles the main looper until the HTTP callbacks
 * have landed, so each assert follows the state it waited for. Expected times, scores and statuses
 * are cross-checked against the server's own /Ticket/view and /Ticket/progress answers.
 */
package com.dalnovo;

import static com.dalnovo.TestSupport.call;
import static com.dalnovo.TestSupport.string;
import static com.dalnovo.TestSupport.view;
import static com.dalnovo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dalnovo.activity.CustomerActivity;
import com.dalnovo.adapter.holder.ProgressEvaluateHolder;
import com.dalnovo.adapter.holder.ProgressHolder;
import com.dalnovo.adapter.holder.ProgressSubmitHolder;
import com.dalnovo.control.StarBar;
import com.dalnovo.fragment.MainFragment;
import com.dalnovo.fragment.MyTicketDetialFragment;
import com.dalnovo.fragment.MyTicketProgressFragment;
import com.dalnovo.fragment.TicketDetialFragment;
import com.dalnovo.tool.ResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import uk.co.senab.photoview.activity.ImagePagerActivity;

/** The my-tickets tab: the list and its search, a ticket's progress, follow-up, detail, rating and pictures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // every progress row on screen
public class MyTicketTest {
    /** A ticket of class 1 → lv2 made on the server for the signed-in user; more: pid, pictures. */
    private static String apply(String lv2, String detail, String... more) {
        // Five fixed key/value pairs fill ten slots, and copyOf grows the array by more.length
        // null slots for the extra pairs. For example, more = {"pid", root} gives a twelve-entry
        // array. The detail text is placed inside the content JSON under the detail key.
        String[] kv = Arrays.copyOf(new String[]{"token", CSSDK.getInstance().getToken(), "quest_class_lv1", "1",
                "quest_class_lv2", lv2, "contact", "me@mail.com", "content", "{\"detail\":\"" + detail + "\"}"}, 10 + more.length);
        // The extras must come as key/value pairs, an even count. call reads keyValues[i + 1] for
        // every even i, so an odd count ends in an index error that call rethrows as a
        // RuntimeException.
        System.arraycopy(more, 0, kv, 10, more.length);
        // The new ticket's serial, from data.serial in the apply answer, is what reply, server and
        // the pid extra take as the ticket's id.
        return call("/Ticket/apply", kv).getJSONObject("data").getString("serial");
    }

    /**
     * Answers the ticket as an agent would; no token is sent.
     */
    private static void reply(String serial, String response) {
        call("/Agent/replyTicket", "serial", serial, "response", response);
    }

    /** The usual ticket, answered. */
    private static String answered(String... more) {
        // Class 11 is the ticket the tests then expect to see titled "Cannot log in"; once it is
        // replied to, it lists as "Finished".
        String serial = apply("11", "I cannot log in", more);
        reply(serial, "Reset your password");
        return serial;
    }

    /**
     * Posts the signed-in user's token with the serial as id and returns only the data object, for
     * comparing the screen with what the server stored.
     */
    private static JSONObject server(String path, String serial) {
        return call(path, "token", CSSDK.getInstance().getToken(), "id", serial).getJSONObject("data");
    }

    /**
     * The server sends seconds, and SimpleDateFormat takes milliseconds, hence the times 1000;
     * formatting uses the JVM's default time zone, as the app's own formatting is expected to.
     */
    private static String time(String seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Long.parseLong(seconds) * 1000);
    }

    /**
     * Waits until the fragment is both added and visible, since a fragment found by tag may still
     * be hidden behind another; it is then looked up again, because the lambda's local cannot be
     * returned.
     */
    private static Fragment shown(Activity a, String tag) {
        waitFor(tag, () -> {
            Fragment f = a.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.isVisible();
        });
        return a.getFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View root, String id) {
        return str(view(root, id));
    }

    private static String str(TextView v) {
        return v.getText().toString();
    }

    /**
     * Returns one of View.VISIBLE, INVISIBLE or GONE for the view with that id name inside the
     * fragment's view.
     */
    private static int shows(Fragment f, String id) {
        return view(f.getView(), id).getVisibility();
    }

    /**
     * Checks both the status text and its colour. The colour name is resolved to a resource id
     * through ResUtil, then to a colour value, and compared with the TextView's current text
     * colour.
     */
    private static void status(View root, String text, String color) {
        assertEquals(text, text(root, "tv_dealResult"));
        assertEquals(TestSupport.app().getResources().getColor(ResUtil.getColorId(TestSupport.app(), color)),
                ((TextView) view(root, "tv_dealResult")).getCurrentTextColor());
    }

    /** Opens the my-tickets tab and waits for count tickets. */
    private static Fragment tickets(CustomerActivity a, int count) {
        // Clicking the tab can finish before the list's HTTP load returns, so the helper first
        // waits for the tab fragment and then for the adapter to report exactly count rows.
        view(a, "tab_myticket").performClick();
        Fragment f = shown(a, MainFragment.TAB_TAG);
        waitFor(count + " tickets", () -> count(f) == count);
        return f;
    }

    private static ListView list(Fragment f) {
        return view(f.getView(), "lv");
    }

    /**
     * Counts the adapter's items, not the ListView's children, so rows that were never laid out
     * still count.
     */
    private static int count(Fragment f) {
        return list(f).getAdapter().getCount();
    }

    /**
     * Builds a fresh row view from the adapter with no recycled view, so the row's texts can be
     * read without the list being laid out.
     */
    private static View row(Fragment f, int i) {
        return list(f).getAdapter().getView(i, null, list(f));
    }

    /** Taps the list's ticket i and waits for its progress rows. */
    private static Fragment progress(CustomerActivity a, Fragment list, int i, int rows) {
        // Clicks position i with no item view; the id passed is the position itself.
        list(list).performItemClick(null, i, i);
        Fragment p = shown(a, MyTicketProgressFragment.class.getName());
        // getChildCount counts only the rows laid out on screen, which is why the class-level
        // tall-screen qualifier is needed for this wait to reach the full row count.
        waitFor(rows + " progress rows", () -> rows(p).getChildCount() == rows);
        return p;
    }

    private static RecyclerView rows(Fragment p) {
        return view(p.getView(), "recycler_ticket_progress");
    }

    /** The progress row at i, once it is of the given kind. */
    private static <T> T holder(Fragment p, int i, Class<T> kind) {
        // The holder at a position can change class when the adapter swaps a row's kind, such as
        // the submit bar turning into the rating row after agreeing. isInstance is false for a
        // null holder too, so the wait covers both cases.
        waitFor(kind.getSimpleName() + " " + i, () -> kind.isInstance(rows(p).findViewHolderForAdapterPosition(i)));
        return kind.cast(rows(p).findViewHolderForAdapterPosition(i));
    }

    /** Opens the detail of a progress row and waits for the ticket's data. */
    private static View detail(CustomerActivity a, Fragment p, int i) {
        // Opens the entry's detail through the row's main line, not through its itemView.
        holder(p, i, ProgressHolder.class).lineMain.performClick();
        View d = shown(a, MyTicketDetialFragment.class.getName()).getView();
        // The detail screen is created empty and filled by an HTTP answer, so a non-empty ticket
        // title marks the data as loaded.
        waitFor("the ticket", () -> !text(d, "tv_ticket").isEmpty());
        return d;
    }

    private static void tap(StarBar bar, int star) {
        // Splits the bar's width into three equal slots and aims at the middle of slot star. On a
        // 300-pixel bar, star 2 gives x = (2 − 0.5) × 300 / 3 = 150. The down and up events go to
        // the same point, 5 pixels from the top.
        float x = (star - 0.5f) * bar.getWidth() / 3f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
    }

    private static void click(RecyclerView reasons, int i) {
        // Clicks the reason text of the i-th laid-out child, not an adapter position, so the
        // reasons list must already hold i + 1 children.
        view(reasons.getChildAt(i), "ilong_evaluate_item_content").performClick();
    }

    @Test
    public void theTabListsTheTicketsAndTheSearchFiltersThemLocally() {
        CustomerActivity a = TestSupport.openCustomer();
        String login = answered();
        apply("12", "My account was stolen");
        Fragment f = tickets(a, 2);
        View newest = row(f, 0);
        View finished = row(f, 1);
        assertEquals("Account stolen", text(newest, "tv_ticket"));
        status(newest, "Waiting", "colorNotDeal");
        assertEquals("Cannot log in", text(finished, "tv_ticket"));
        assertEquals(time(server("/Ticket/view", login).getString("create_time")), text(finished, "tv_time"));
        status(finished, "Finished", "colorFinish");

        EditText search = view(f.getView(), "et");
        // Each count is asserted right after the edit with no waitFor, so the filter has to work
        // synchronously on the loaded list, without a server round trip.
        search.append("l");
        assertEquals(2, count(f));
        search.append("z");
        assertEquals(0, count(f));
        assertEquals(View.VISIBLE, shows(f, "rl_bg_nosearchresult"));
        // The clear icon empties the search, bringing both rows back and hiding the no-result view
        // again.
        view(f.getView(), "iv_del").performClick();
        assertEquals(2, count(f));
        assertEquals(View.GONE, shows(f, "rl_bg_nosearchresult"));

        search.setText("gl");
        assertEquals("Cannot log in", text(row(f, 0), "tv_ticket"));
        // Position 0 of the filtered list must open the login ticket: its entry row plus the
        // submit bar make two rows.
        Fragment p = progress(a, f, 0, 2);
        assertEquals("I cannot log in", str(holder(p, 0, ProgressHolder.class).textUser));
    }

    @Test
    public void noTicketsShowTheEmptyViewAndAFailedLoadTheNoNetworkViewWhoseButtonRetries() {
        CustomerActivity a = TestSupport.openCustomer();
        Fragment f = tickets(a, 0);
        // With no tickets the empty background replaces the list.
        waitFor("the empty view", () -> shows(f, "rl_bg") == View.VISIBLE);
        assertEquals(View.GONE, shows(f, "lv"));

        // After the account switch the token is refused, so the reload fails and the no-network
        // view replaces the list; the row count stays 0.
        CSSDK.switchAccount(a);
        Fragment refused = tickets(a, 0);
        waitFor("the no-network view", () -> shows(refused, "rl_bg_nonetwork") == View.VISIBLE);
        assertEquals(View.GONE, shows(refused, "lv"));

        TestSupport.signIn();
        // apply uses the newly signed-in token, so the retry sees one ticket for that account.
        apply("11", "I cannot log in");
        view(refused.getView(), "btn").performClick();
        waitFor("the list", () -> count(refused) == 1);
        assertEquals(View.GONE, shows(refused, "rl_bg_nonetwork"));
    }

    @Test
    public void theProgressListsTheEntriesAndAgreeingRatesTheTicket() {
        CustomerActivity a = TestSupport.openCustomer();
        String root = answered();
        // The follow-up carries pid root, so it joins the root's progress instead of its own list
        // row. The list still shows one ticket, and the progress shows root, follow-up and the
        // submit bar: three rows.
        reply(apply("11", "Still no luck", "pid", root), "Fixed now");
        Fragment p = progress(a, tickets(a, 1), 0, 3);
        JSONObject flow = server("/Ticket/progress", root).getJSONArray("progress").getJSONObject(0);
        ProgressHolder first = holder(p, 0, ProgressHolder.class);
        assertEquals(string("ilong_ticket_progress_first"), str(first.theme));
        assertEquals("I cannot log in", str(first.textUser));
        assertEquals(time(flow.getString("create_time")), str(first.timeUser));
        assertEquals("Reset your password", str(first.textReply));
        // Entry 1 of the first progress item's flow array is taken as the reply's time, entry 0
        // being the user's own post.
        assertEquals(time(flow.getJSONArray("flow").getJSONObject(1).getString("time")), str(first.timeReply));
        ProgressHolder second = holder(p, 1, ProgressHolder.class);
        assertEquals("Still no luck", str(second.title));
        assertEquals("Fixed now", str(second.textReply));
        ProgressSubmitHolder bar = holder(p, 2, ProgressSubmitHolder.class);
        assertEquals(View.VISIBLE, bar.viewMain.getVisibility());

        bar.viewAgree.performClick();
        // Agreeing turns row 2 into the rating row, preset to the excellent description; sending
        // it as is stores score 3 on the server.
        View rating = holder(p, 2, ProgressEvaluateHolder.class).itemView;
        assertEquals(string("evaluate_exellent"), text(rating, "ilong_evaluate_describe"));
        view(rating, "ilong_evaluate_send").performClick();
        waitFor("the rating", () -> view(rating, "ll_eva").getVisibility() == View.VISIBLE);
        assertEquals(string("evaluate_exellent"), text(rating, "myeva"));
        assertEquals(string("evaluate_success"), ShadowToast.getTextOfLatestToast());
        assertEquals("3", server("/Ticket/view", root).getString("score"));
    }

    @Test
    public void refusingAddsAFollowUpWhichTheProgressThenLists() {
        CustomerActivity a = TestSupport.openCustomer();
        answered();
        Fragment p = progress(a, tickets(a, 1), 0, 2);
        // Row 1 is the submit bar, since the ticket has one entry; refusing opens the follow-up
        // form instead of rating.
        holder(p, 1, ProgressSubmitHolder.class).viewRefuse.performClick();
        Fragment form = shown(a, TicketDetialFragment.class.getName());
        RecyclerView fields = view(form.getView(), "rv_content");
        waitFor("the follow-up form", () -> fields.getChildCount() == 2);
        ((EditText) view(fields.getChildAt(0), "ev")).setText("It still fails");
        view(form.getView(), "btn").performClick();

        // After the follow-up is sent, the form pops itself off the back stack and the tab list
        // reloads.
        waitFor("the back stack popped", () -> a.getFragmentManager().getBackStackEntryCount() == 0);
        Fragment f = shown(a, MainFragment.TAB_TAG);
        waitFor("the list again", () -> count(f) == 1);
        Fragment again = progress(a, f, 0, 3);
        ProgressHolder added = holder(again, 1, ProgressHolder.class);
        assertEquals(string("ilong_ticket_progress_again"), str(added.theme));
        assertEquals("It still fails", str(added.textUser));
        // The new entry has no answer yet, so its reply line is hidden and the submit bar stays
        // hidden: there is nothing to agree with or refuse.
        assertEquals(View.GONE, added.lineReply.getVisibility());
        assertEquals(View.GONE, holder(again, 2, ProgressSubmitHolder.class).viewMain.getVisibility());
    }

    @Test
    public void anEntryOpensItsDetailWhosePictureOpensThePager() {
        CustomerActivity a = TestSupport.openCustomer();
        String u = "//localhost:8089/upload/";
        // Three comma-separated pictures: two protocol-relative, one with an explicit http scheme.
        String root = answered("pictures", u + "a.png," + u + "b.png,http:" + u + "c.png");
        View d = detail(a, progress(a, tickets(a, 1), 0, 2), 0);
        assertEquals("Cannot log in", text(d, "tv_ticket"));
        assertEquals(time(server("/Ticket/view", root).getString("create_time")), text(d, "tv_time"));
        status(d, "Finished", "colorFinish");
        assertEquals("I cannot log in", text(d, "tv_mycontent"));
        assertEquals("me@mail.com", text(d, "tv_contact"));
        assertEquals("Reset your password", text(d, "tv_response"));
        RecyclerView pictures = view(d, "rv_img");
        waitFor("the pictures", () -> pictures.getChildCount() == 3);

        view(pictures.getChildAt(1), "iv").performClick();
        Intent intent = TestSupport.nextActivity(a, ImagePagerActivity.class);
        // The pager gets every picture, with https prefixed to the protocol-relative ones and the
        // explicit http one left as is.
        assertEquals(Arrays.asList("https:" + u + "a.png", "https:" + u + "b.png", "http:" + u + "c.png"),
                intent.getStringArrayListExtra("image_urls"));
        // The second picture was tapped, so the index is 1, and the pager's indicator shows it
        // one-based as 2/3.
        assertEquals(1, intent.getIntExtra("image_index", -1));
        Activity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        assertEquals("2/3", text(pager.getWindow().getDecorView(), "ilong_image_indicator"));
    }

    @Test
    public void oneStarNeedsAReasonAndARatedTicketOpensShowingItsRating() {
        CustomerActivity a = TestSupport.openCustomer();
        String root = answered();
        Fragment p = progress(a, tickets(a, 1), 0, 2);
        View d = detail(a, p, 0);
        // The detail's rating starts at the excellent description before any star is tapped.
        assertEquals(string("evaluate_exellent"), text(d, "ilong_evaluate_describe"));
        StarBar stars = view(d, "ilong_evaluate_star");
        RecyclerView reasons = view(d, "ilong_evaluate_list");
        tap(stars, 2);
        assertEquals(string("evaluate_good"), text(d, "ilong_evaluate_describe"));
        tap(stars, 1);
        assertEquals(string("evaluate_worse"), text(d, "ilong_evaluate_describe"));
        // Going down to one star reveals three reasons to pick from.
        waitFor("the reasons", () -> reasons.getChildCount() == 3);
        assertEquals("Problem not solved", text(reasons.getChildAt(1), "ilong_evaluate_item_content"));

        // Clicking the same reason twice deselects it again, so the send below has no reason
        // chosen; it is refused with a toast and the server score stays empty.
        click(reasons, 0);
        click(reasons, 0);
        view(d, "ilong_evaluate_send").performClick();
        assertEquals(string("evaluate_choice"), ShadowToast.getTextOfLatestToast());
        assertEquals("", server("/Ticket/view", root).getString("score"));

        click(reasons, 1);
        view(d, "ilong_evaluate_send").performClick();
        waitFor("the rating", () -> view(d, "ll_eva").getVisibility() == View.VISIBLE);
        assertEquals(string("evaluate_worse"), text(d, "myeva"));
        // The shown reason text begins with a space, as the app formats it.
        assertEquals(" Problem not solved", text(d, "myeva_reason"));
        assertEquals(string("evaluate_success"), ShadowToast.getTextOfLatestToast());
        assertEquals("1", server("/Ticket/view", root).getString("score"));

        view(d, "actionBar_iv_back").performClick();
        // Going back reloads the progress, so its row 1 is now a rating row that shows the stored
        // one-star result.
        assertEquals(string("evaluate_worse"), text(holder(p, 1, ProgressEvaluateHolder.class).itemView, "myeva"));
        View again = detail(a, p, 0);
        // Reopening the detail reads the stored rating back from the server instead of offering
        // the form again.
        waitFor("the stored rating", () -> view(again, "ll_eva").getVisibility() == View.VISIBLE);
        assertEquals(" Problem not solved", text(again, "myeva_reason"));
    }

    @Test
    public void returningFromATicketsScreensReloadsTheProgressAndTheList() {
        CustomerActivity a = TestSupport.openCustomer();
        String root = apply("11", "I cannot log in");
        Fragment f = tickets(a, 1);
        Fragment p = progress(a, f, 0, 2);
        // An unanswered ticket has no reply line and no submit bar.
        assertEquals(View.GONE, holder(p, 0, ProgressHolder.class).lineReply.getVisibility());
        assertEquals(View.GONE, holder(p, 1, ProgressSubmitHolder.class).viewMain.getVisibility());
        View d = detail(a, p, 0);
        status(d, "Waiting", "colorNotDeal");

        // The agent answers while the detail is open; only going back makes the progress reload
        // and show it.
        reply(root, "Reset your password");
        view(d, "actionBar_iv_back").performClick();
        waitFor("the answer", () -> holder(p, 0, ProgressHolder.class).lineReply.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, holder(p, 1, ProgressSubmitHolder.class).viewMain.getVisibility());

        view(p.getView(), "actionBar_iv_back").performClick();
        // Going back again reloads the list, whose row then reads "Finished".
        waitFor("the finished ticket", () -> "Finished".equals(text(row(f, 0), "tv_dealResult")));
        assertTrue(MainFragment.instance.isVisible());
    }

    @Test
    public void theRatingRowWantsAReasonAtOneStarAndKeepsTheStarsWhenSendingFails() {
        CustomerActivity a = TestSupport.openCustomer();
        answered();
        Fragment p = progress(a, tickets(a, 1), 0, 2);
        holder(p, 1, ProgressSubmitHolder.class).viewAgree.performClick();
        View rating = holder(p, 1, ProgressEvaluateHolder.class).itemView;
        // One star without a reason is refused before any request is sent.
        tap(view(rating, "ilong_evaluate_star"), 1);
        RecyclerView reasons = view(rating, "ilong_evaluate_list");
        waitFor("the reasons", () -> reasons.getChildCount() == 3);
        view(rating, "ilong_evaluate_send").performClick();
        assertEquals(string("evaluate_choice"), ShadowToast.getTextOfLatestToast());

        click(reasons, 2);
        // With the reason chosen, the send goes out under the refused token and fails; the rating
        // form stays on screen.
        CSSDK.switchAccount(a);
        view(rating, "ilong_evaluate_send").performClick();
        waitFor("the error", () -> string("network_anomaly").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view(rating, "ll_noteva").getVisibility());
    }

    @Test
    public void theDetailsRatingStopsLoadingAndTellsWhenSendingFails() {
        CustomerActivity a = TestSupport.openCustomer();
        answered();
        View d = detail(a, progress(a, tickets(a, 1), 0, 2), 0);
        CSSDK.switchAccount(a); // HTTP 401
        view(d, "ilong_evaluate_send").performClick();
        waitFor("the error", () -> string("network_anomaly").equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog opened by the send must be dismissed on failure too.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        TestSupport.signIn(); // another account, whose ticket this is not: code 404
        // The refusal is expected to show exactly one new toast; its text is not checked.
        int toasts = ShadowToast.shownToastCount();
        view(d, "ilong_evaluate_send").performClick();
        waitFor("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // After the refusal the rating form stays on screen, so the user can send again.
        assertEquals(View.VISIBLE, view(d, "ll_noteva").getVisibility());
    }
}
