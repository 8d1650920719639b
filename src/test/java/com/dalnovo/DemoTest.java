/*
 * Robolectric tests that drive the demo's sign-in, game and service screens through views looked
 * up by resource name, then check the state they leave behind: the CSSDK token, started service
 * intents, the default Locale and the SDK's SQLite tables. Sign-in is asynchronous, so results are
 * awaited with TestSupport.waitFor or nextActivity rather than read at once. The tests share
 * process-wide state: the CSSDK singleton, the static MainFragment.instance and
 * Locale.getDefault(). The language test therefore puts the default back to English when it ends.
 * The last test checks how AnnationHelper turns LyDBParams annotations into column definitions.
 */
package com.dalnovo;

import static com.dalnovo.TestSupport.nextActivity;
import static com.dalnovo.TestSupport.string;
import static com.dalnovo.TestSupport.view;
import static com.dalnovo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.dalnovo.activity.CustomerActivity;
import com.dalnovo.activity.TestGameActivity;
import com.dalnovo.activity.TestMainActivity;
import com.dalnovo.db.op.LyDBManager;
import com.dalnovo.db.tools.AnnationHelper;
import com.dalnovo.db.tools.LyDBParams;
import com.dalnovo.fragment.HelpFragment;
import com.dalnovo.fragment.MainFragment;
import com.dalnovo.service.WebSocketService;
import com.dalnovo.tool.ResUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

/** The demo app: sign-in, the game screen, the language and the SDK's database. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    @Test
    public void signInWithTheKeyboardOpensTheGameScreen() {
        TestMainActivity main = Robolectric.buildActivity(TestMainActivity.class).setup().get();
        EditText account = view(main, "et");
        // The screen pre-fills the account with six characters drawn from lowercase letters and
        // the digits 1 to 9; zero is outside the class.
        assertTrue(account.getText().toString().matches("[a-z1-9]{6}"));
        assertEquals("16568", ((Spinner) view(main, "spinner")).getSelectedItem());
        assertEquals(4, ((Spinner) view(main, "spinner_language")).getCount());

        // The send action is routed as if from the soft keyboard, and the focus is set by hand
        // first because Robolectric does not track it itself.
        shadowOf(main).setCurrentFocus(account);
        account.onEditorAction(EditorInfo.IME_ACTION_SEND);
        nextActivity(main, TestGameActivity.class);
        // A successful sign-in leaves a token on the SDK singleton, which the game screen's tests
        // depend on.
        assertNotNull(CSSDK.getInstance().getToken());
    }

    @Test
    public void anEmptyAccountOpensNothingAndARefusalSaysSo() {
        TestMainActivity main = Robolectric.buildActivity(TestMainActivity.class).setup().get();
        EditText account = view(main, "et");
        // An empty account is rejected on the spot with the input_user toast, without any request.
        account.setText("");
        view(main, "btn").performClick();
        assertEquals(string("input_user"), ShadowToast.getTextOfLatestToast());

        // Whitespace-only text passes that local check, so the refusal arrives later as
        // connect_fail; waitFor polls for it.
        account.setText("   ");
        view(main, "btn").performClick();
        waitFor("the refusal", () -> string("connect_fail").equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theGameScreenOpensTheServiceAndSwitchesAccount() {
        ActivityController<TestGameActivity> game = TestSupport.signIn();
        view(game.get(), "game_btn").performClick();
        Intent intent = nextActivity(game.get(), CustomerActivity.class);
        // Robolectric only records started intents, so the service screen is built by hand from
        // the intent the game screen sent.
        CustomerActivity customer = Robolectric.buildActivity(CustomerActivity.class, intent).setup().get();
        assertTrue(MainFragment.instance.isVisible());
        // The help tab is the first tab the service screen shows.
        assertTrue(customer.getFragmentManager().findFragmentByTag(MainFragment.TAB_TAG) instanceof HelpFragment);

        // Switching account finishes the game screen, clears the token and sends an intent to
        // WebSocketService.
        view(game.get(), "game_switch_account").performClick();
        assertTrue(game.get().isFinishing());
        assertNull(CSSDK.getInstance().getToken());
        Intent stop = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(WebSocketService.class.getName(), stop.getComponent().getClassName());

        game.destroy();
        // Destroying the game screen sends a second service intent.
        assertNotNull("leaving the game screen stops the socket", shadowOf(TestSupport.app()).getNextStartedService());
    }

    @Test
    public void theChosenLanguageIsAppliedAndTheServiceClosesOnALocaleChange() {
        // The default must be set before the screen is built so that the system-language choice
        // resolves to it.
        Locale.setDefault(new Locale("zh", "TW")); // a device in traditional Chinese
        TestMainActivity main = Robolectric.buildActivity(TestMainActivity.class).setup().get();
        ((Spinner) view(main, "spinner_language")).setSelection(3); // the system's language
        // The looper is idled so the spinner's selection callback runs before the click reads the
        // choice.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        view(main, "btn").performClick();
        assertEquals(Locale.TRADITIONAL_CHINESE, Locale.getDefault());
        nextActivity(main, TestGameActivity.class);

        ((Spinner) view(main, "spinner_language")).setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        view(main, "btn").performClick();
        assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());
        assertEquals("请输入用户账号", main.getString(ResUtil.getStringId(main, "input_user")));
        nextActivity(main, TestGameActivity.class);

        ActivityController<CustomerActivity> customer = Robolectric.buildActivity(CustomerActivity.class).setup();
        Configuration same = new Configuration(customer.get().getResources().getConfiguration());
        same.locale = Locale.getDefault();
        // A configuration with an unchanged locale leaves the service screen open, while a
        // different locale finishes it.
        customer.get().onConfigurationChanged(same);
        assertFalse(customer.get().isFinishing());
        Configuration other = new Configuration(same);
        other.locale = Locale.ENGLISH;
        customer.get().onConfigurationChanged(other);
        assertTrue(customer.get().isFinishing());
        // The default is restored so that later tests in the same JVM do not run in Chinese.
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    public void theServiceScreenCreatesTheChatMessageTable() {
        // The SDK is initialised with the application before the service screen opens, since
        // LyDBManager's database is read afterwards.
        CSSDK.getInstance(TestSupport.app());
        Robolectric.buildActivity(CustomerActivity.class).setup();
        try (Cursor c = LyDBManager.getDatabase().rawQuery("select * from chat_message", null)) {
            assertTrue(Arrays.asList(c.getColumnNames()).containsAll(Arrays.asList("time", "data", "messageType")));
        }
    }

    /**
     * Columns is an annotated fixture: an int primary key, a long marked autoincrement without a
     * primary key, and a boxed Integer.
     */
    static class Columns {
        @LyDBParams(name = "_id", isPrimaryKey = true, isAutoincrement = true, isNotNull = true)
        int id;
        @LyDBParams(name = "count", isAutoincrement = true)
        long count;
        @LyDBParams(name = "boxed", isNotNull = true)
        Integer boxed;
    }

    @Test
    public void columnDefinitionsFollowTheAnnotations() {
        // The expected list shows the mapping: the id becomes "integer … primary key
        // AUTOINCREMENT", AUTOINCREMENT is dropped when there is no primary key, and a boxed
        // Integer maps to text.
        assertEquals(Arrays.asList("_id integer not null primary key AUTOINCREMENT", "count long", "boxed text not null"),
                AnnationHelper.dealWithParam(Columns.class));
    }
}
