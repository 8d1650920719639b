/*
 * Hosts the customer-service screen: onCreate inflates a full-window layout, publishes the
 * activity through the static instance field and places a MainFragment into the container. Each
 * onResume stores the current default locale string under the key "locale" and initialises the
 * database helper. When a configuration change reports a locale that differs from that stored
 * value, the activity finishes itself.
 */
package com.dalnovo.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.dalnovo.db.LyCsDbHelper;
import com.dalnovo.db.op.LyDBManager;
import com.dalnovo.fragment.MainFragment;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.tool.Tool;
import com.dalnovo.utils.Logd;

import java.util.Locale;

public class CustomerActivity extends Activity {

    /**
     * Holds the most recently created instance. It is assigned in onCreate and cleared in onDestroy
     * while it still points at the instance being destroyed.
     */
    public static CustomerActivity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayoutId(this,"ly_service_main"));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        instance = this;

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ts = fm.beginTransaction();
        MainFragment mainFragment = new MainFragment();
        // The fragment is tagged with its class name, so it can be found again by that tag;
        // replace swaps out whatever the container already holds.
        ts.replace(ResUtil.getId(instance,"fl_view"),mainFragment, MainFragment.class.getName());
        ts.commit();
    }
    @Override
    protected void onResume() {
        super.onResume();
        Logd.i("onResume");
        // The value saved here is what onConfigurationChanged compares against, so it always
        // reflects the locale of the most recent resume.
        Tool.saveData(this,"locale", Locale.getDefault().toString());
        LyDBManager.initLyDB(new LyCsDbHelper(this));
    }
    @Override
    protected void onPause() {
        super.onPause();
        Logd.i("onPause");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Another instance may already have replaced the static field by the time this one is
        // destroyed; clearing it unconditionally would drop the live one.
        if (instance == this) {
            instance = null;
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //本地语言改变处理
        if(!newConfig.locale.toString().equalsIgnoreCase(Tool.getData(this,"locale"))){
            // The comparison ignores case, so "zh_CN" against "en_US" finishes the activity, while
            // "EN_us" against "en_US" does not.
            finish();
        }

    }
}
