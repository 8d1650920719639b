/*
 * Tests submitting a ticket from the help tab's question classes. openTickets opens the customer
 * activity and the class list, and openForm taps a class by its label. form() looks the
 * TicketDetialFragment up again and refreshes the shared form and fields, so both hold whatever
 * the last form() call found. row, item and strip force a measure and layout pass before reading
 * the RecyclerView's holders. Pictures are fed in by calling the form's onActivityResult directly
 * with a file Uri. Results are checked through the result dialog, toasts and the server's
 * /Ticket/lists and /Ticket/view answers.
 */
package com.dalnovo;

import static com.dalnovo.TestSupport.app;
import static com.dalnovo.TestSupport.call;
import static com.dalnovo.TestSupport.string;
import static com.dalnovo.TestSupport.view;
import static com.dalnovo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalnovo.activity.CustomerActivity;
import com.dalnovo.activity.GeneralDialog;
import com.dalnovo.adapter.TicketImgRecyclerAdapter;
import com.dalnovo.fragment.MainFragment;
import com.dalnovo.fragment.MyTicketFragment;
import com.dalnovo.fragment.TicketDetialFragment;
import com.dalnovo.fragment.TicketFragment;
import com.dalnovo.tool.ResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/** Submitting a ticket from the help tab: the question classes, the form, its pictures and the result dialogs. */
@RunWith(RobolectricTestRunner.class)
public class TicketSubmitTest {
    /**
     * Set by openTickets, which every test calls first; the helpers below read it.
     */
    CustomerActivity activity;
    /**
     * Both this and fields are rewritten by every form() call, null until a form exists with its
     * view.
     */
    TicketDetialFragment form;
    RecyclerView fields;

    void openTickets() {
        activity = TestSupport.openCustomer();
        view(activity, "ticket_btn").performClick();
        // Waits until the class fragment exists, has its view, and its list has an adapter, that
        // is, until the classes have loaded.
        waitFor("the question classes", () -> classes() != null && classes().getAdapter() != null);
    }

    ListView classes() {
        TicketFragment f = (TicketFragment) activity.getFragmentManager().findFragmentByTag(TicketFragment.class.getName());
        // Null while the fragment is missing or its view is not yet created, so waitFor conditions
        // can poll this safely.
        return f == null || f.getView() == null ? null : view(f.getView(), "lv");
    }

    /** Opens a question class; with wait, waits for its form's fields. */
    void openForm(String label, boolean wait) {
        ListView lv = classes();
        int position = 0;
        // The label must match an item's text exactly, since the loop ends only on a match.
        while (!label.equals(lv.getAdapter().getItem(position))) {
            position++;
        }
        lv.performItemClick(null, position, position);
        if (wait) {
            // form() runs first in the condition and sets fields, so fields is non-null by the
            // time the && reaches getAdapter.
            waitFor("the fields", () -> form() != null && form().getView() != null
                    && fields.getAdapter().getItemCount() > 0);
        }
    }

    TicketDetialFragment form() {
        form = (TicketDetialFragment) activity.getFragmentManager().findFragmentByTag(TicketDetialFragment.class.getName());
        fields = form == null || form.getView() == null ? null : view(form.getView(), "rv_content");
        return form;
    }

    /** Lays the list out and returns the item view at position. */
    static View item(RecyclerView list, int position) {
        // Under Robolectric nothing lays the list out on its own. Without this measure and layout
        // in a fixed 480×800 box, findViewHolderForAdapterPosition returns null and itemView
        // fails.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    View row(int position) {
        return item(fields, position);
    }

    /** The pictures of the form's picture row (row 4): their paths, then the add tile. */
    RecyclerView strip() {
        // In the forms used here, the text fields come first and row 4 holds the pictures.
        return view(row(4), "rv_img");
    }

    void fill(int position, String text) {
        ((TextView) view(row(position), "ev")).setText(text);
    }

    Button submit() {
        return view(form.getView(), "btn");
    }

    void assertSubmit(boolean enabled) {
        assertEquals(enabled, submit().isEnabled());
        // The button's state is checked by the drawable resource it was made from: orange when
        // enabled, gray when not.
        assertEquals(ResUtil.getDrawableId(activity, enabled ? "ilong_bg_orange" : "ilong_bg_gray"),
                shadowOf(submit().getBackground()).getCreatedFromResId());
    }

    /** Submits and returns the result dialog once its message is shown. */
    GeneralDialog submitFor(String message) {
        submit().performClick();
        // A one-element array, because the lambda cannot assign a local; if several dialogs match,
        // the last one found is kept.
        GeneralDialog[] shown = new GeneralDialog[1];
        waitFor("the result dialog", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Dialogs from earlier submits stay in getShownDialogs, so only one still showing,
                // with the expected message, counts.
                if (d instanceof GeneralDialog && d.isShowing() && message.equals(((TextView) d.findViewById(
                        ResUtil.getId(activity, "message"))).getText().toString())) {
                    shown[0] = (GeneralDialog) d;
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    JSONObject lastTicket() {
        String token = CSSDK.getInstance().getToken();
        // Takes list entry 0 as the newest ticket, then fetches its full record by serial.
        String serial = call("/Ticket/lists", "token", token).getJSONObject("data").getJSONArray("list")
                .getJSONObject(0).getString("serial");
        return call("/Ticket/view", "token", token, "id", serial).getJSONObject("data");
    }

    /**
     * Writes a 40×30 solid-colour bitmap, compressed at quality 90, when a format is given. With
     * no format, a .gif name gets an empty file, a .bmp name a four-byte BM header, and any other
     * name an empty file. The storage/Pictures folder gives the path a "/storage" part.
     */
    static File picture(String name, Bitmap.CompressFormat format) throws Exception {
        File dir = new File(app().getCacheDir(), "storage/Pictures");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (format != null) {
                bitmap.compress(format, 90, out);
            } else if (!name.endsWith(".gif")) {
                out.write(name.endsWith(".bmp") ? new byte[]{'B', 'M', 0, 0} : new byte[0]);
            }
        }
        return file;
    }

    void pick(int requestCode, File file) {
        // Calls the form's result handler directly, as the picker would, then idles the main
        // looper so the work it posts runs before the test reads the strip.
        form.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFilledInTicketIsPostedAndListedUnderMyTickets() {
        openTickets();
        assertEquals(Arrays.asList("Account problems - Cannot log in", "Account problems - Account stolen"),
                Arrays.asList(classes().getAdapter().getItem(0), classes().getAdapter().getItem(1)));
        // This class's form has three fields; the submit button stays disabled until all three are
        // filled.
        openForm("Account problems - Account stolen", true);
        assertEquals("Account stolen", ((TextView) view(form.getView(), "actionBar_tv_title")).getText().toString());
        assertEquals(3, fields.getAdapter().getItemCount());
        assertEquals("*Contact", ((TextView) view(row(0), "tv_label")).getText().toString());
        assertSubmit(false);
        fill(0, "me@example.com");
        fill(1, "2025-01-30 20:00");
        assertSubmit(false);
        fill(2, "My role is gone");
        assertSubmit(true);

        submit().performClick(); // a second tap below is ignored: one ticket only
        // submitFor clicks a second time; only one ticket must reach the server, and the success
        // dialog has no title and no buttons.
        GeneralDialog dialog = submitFor(string("ticket_success"));
        assertEquals(View.GONE, dialog.findViewById(ResUtil.getId(activity, "title")).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(ResUtil.getId(activity, "ll_btn")).getVisibility());
        waitFor("the dialog to close by itself", () -> !dialog.isShowing());
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertTrue(MainFragment.instance.isVisible());
        MyTicketFragment tickets = (MyTicketFragment) activity.getFragmentManager().findFragmentByTag(MainFragment.TAB_TAG);
        waitFor("my tickets", () -> tickets.getView() != null
                && ((ListView) view(tickets.getView(), "lv")).getAdapter().getCount() == 1);
        ListView list = view(tickets.getView(), "lv");
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("Account stolen", ((TextView) view(item, "tv_ticket")).getText().toString());

        JSONObject ticket = lastTicket();
        assertEquals("me@example.com", ticket.getString("contact"));
        // A new ticket is stored with status "0". The contact is kept as its own field, outside
        // the content JSON, which holds the other answers under their keys.
        assertEquals("0", ticket.getString("status"));
        JSONObject content = JSON.parseObject(ticket.getString("content"));
        assertEquals("2025-01-30 20:00", content.getString("last_login"));
        assertEquals("My role is gone", content.getString("detail"));
        assertFalse(content.containsKey("contact"));
    }

    @Test
    public void picturesAreCheckedAddedRemovedAndUploadedWithTheTicket() throws Exception {
        openTickets();
        openForm("Payment problems - Purchase not received", true);
        fill(0, "me@example.com");
        fill(1, "GPA.1234");
        fill(2, "yesterday");
        fill(3, "100 diamonds missing");
        assertSubmit(false);

        // With no pictures the strip holds only the add tile at position 0; tapping it starts a
        // GET_CONTENT picker for result code 1004.
        view(item(strip(), 0), "iv").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(1004, picker.requestCode);

        // Each rejected file leaves the strip unchanged: just the add tile's "type_flag" entry,
        // and submit stays disabled.
        pick(1004, picture("anim.gif", null));
        assertEquals(string("image_nogif"), ShadowToast.getTextOfLatestToast());
        pick(1004, picture("empty.jpg", null));
        assertEquals(string("image_question"), ShadowToast.getTextOfLatestToast());
        pick(1004, picture("scan.bmp", null));
        assertEquals(string("image_choice"), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("type_flag"), pictures());
        assertSubmit(false);

        File jpg = picture("receipt.jpg", Bitmap.CompressFormat.JPEG);
        File png = picture("order.png", Bitmap.CompressFormat.PNG);
        pick(1004, jpg);
        // One accepted picture is enough to enable submit; deleting it from position 0 disables it
        // again.
        assertSubmit(true);
        view(item(strip(), 0), "iv_delimg").performClick();
        assertEquals(Arrays.asList("type_flag"), pictures());
        assertSubmit(false);
        pick(1004, jpg);
        pick(1004, png);
        File sdcard = new File(app().getCacheDir(), "shot.png"); // a path without "/storage"
        picture("shot.png", Bitmap.CompressFormat.PNG).renameTo(sdcard);
        pick(1004, sdcard);
        // Added pictures keep their pick order, with the add tile last.
        assertEquals(Arrays.asList(jpg.getPath(), png.getPath(), sdcard.getPath(), "type_flag"), pictures());

        CSSDK.switchAccount(activity); // the uploads fail: the user is told, and may send again
        // The uploads fail under the refused token, and the result dialog shows this message.
        submitFor("上传失败");
        shadowOf(activity).getNextStartedActivity(); // the picker's, from above
        TestSupport.signIn();
        submitFor(string("ticket_success"));
        JSONObject ticket = lastTicket();
        JSONArray uploaded = ticket.getJSONArray("pictures");
        // All three pictures are stored, the PNGs included, each fetched back by prefixing http to
        // the stored protocol-relative address.
        assertEquals(3, uploaded.size());
        for (Object address : uploaded) {
            assertTrue(address.toString().startsWith("//localhost:8089/upload/"));
            HttpURLConnection c = (HttpURLConnection) new URL("http:" + address).openConnection();
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                byte[] bytes = in.readAllBytes();
                assertTrue(bytes.length > 0);
                assertEquals((byte) 0xFF, bytes[0]); // the compressor's JPEG
            }
        }
        // The picture addresses are kept as their own field, not inside the content JSON.
        assertFalse(JSON.parseObject(ticket.getString("content")).containsKey("pictures"));
    }

    List<String> pictures() {
        return ((TicketImgRecyclerAdapter) strip().getAdapter()).getData();
    }

    @Test
    public void brokenAndEmptyFormsAndARefusedTicket() {
        openTickets();
        openForm("Account problems - Other account problem", false);
        // A broken form shows an error toast and closes itself, back to the class list.
        waitFor("the form error", () -> string("ilong_ticket_detail_error").equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the form to close", () -> form() == null && classes().isShown());

        openForm("Payment problems - Other payment problem", false);
        // A class with no fields opens an empty form whose submit button stays disabled.
        waitFor("the empty form", () -> string("ticket_notUpload").equals(ShadowToast.getTextOfLatestToast()));
        // Refreshes fields for the assert below.
        form();
        assertEquals(0, fields.getAdapter().getItemCount());
        assertFalse(submit().isEnabled());
        view(form.getView(), "actionBar_iv_back").performClick();

        CSSDK.switchAccount(activity); // the form can't load: the user is told, and not kept waiting
        openForm("Payment problems - Refund request", false);
        waitFor("the load error", () -> string("network_anomaly").equals(ShadowToast.getTextOfLatestToast()));
        // The loading dialog must be dismissed when the form's load fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        view(form().getView(), "actionBar_iv_back").performClick();
        TestSupport.signIn();

        openForm("Payment problems - Refund request", true);
        fill(0, "me@example.com");
        fill(1, "GPA.5678");
        fill(2, "Bought twice");
        CSSDK.switchAccount(activity); // the session ends while the form is open
        // A refused submit shows the failure dialog and leaves the form open with its answers, so
        // signing in again and resending succeeds.
        submitFor(string("ticket_failed"));
        assertTrue(form.isVisible());

        TestSupport.signIn();
        submitFor(string("ticket_success"));
        assertEquals("Refund request", lastTicket().getString("quest_class_lv2_text"));
    }
}
