/*
 * Builds the support home page: a title bar with an unread-message badge, plus two tabs whose
 * content is swapped inside fl_main_content. The static instance is set in the constructor and
 * again in onCreateView, so HelpLevelFragment can hide this page when it opens over it. MsgHelper
 * pushes unread counts into onMsgReceived, which updates the badge.
 */
package com.dalnovo.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnovo.CSSDK;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.utils.MsgHelper;

/**
 * Service home: title bar (back closes, the message entry opens the chat) and the tabs help (1)
 * and my tickets (2). Tab fragments live in the activity's fragment manager, in fl_main_content.
 */
public class MainFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Holds the most recently constructed or created MainFragment; this class overwrites it but
     * never clears it.
     */
    public static MainFragment instance;
    public static final String TAB_TAG = "MainFragment.tab";
    private TextView tabHelp;
    private TextView tabTicket;
    private TextView msgNumb;

    public MainFragment() {
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        instance = this;
        View view = inflater.inflate(ResUtil.getLayoutId(mActivity, "ilong_frag_main"), container, false);
        ((TextView) view.findViewById(ResUtil.getId(mActivity, "actionBar_tv_title"))).setText(ResUtil.getStringId(mActivity, "actionbar_title"));
        msgNumb = (TextView) view.findViewById(ResUtil.getId(mActivity, "actionBar_tv_msgNumb"));
        tabHelp = (TextView) view.findViewById(ResUtil.getId(mActivity, "tab_help"));
        tabTicket = (TextView) view.findViewById(ResUtil.getId(mActivity, "tab_myticket"));
        view.findViewById(ResUtil.getId(mActivity, "actionBar_iv_back")).setOnClickListener(this);
        view.findViewById(ResUtil.getId(mActivity, "actionBar_rl_msg")).setOnClickListener(this);
        view.findViewById(ResUtil.getId(mActivity, "actionBar_iv_message")).setOnClickListener(this);
        tabHelp.setOnClickListener(this);
        tabTicket.setOnClickListener(this);
        // The direct call below applies the count MsgHelper already holds; later counts arrive
        // through this registration.
        MsgHelper.getInstance().addMsgReceiver(this);
        onMsgReceived(MsgHelper.getInstance().msgNumb);
        // Every time the view is created, it starts on the help tab.
        loadFragment(1);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResUtil.getId(mActivity, "actionBar_iv_back")) {
            // Back closes the whole activity instead of popping a fragment.
            mActivity.finish();
        } else if (id == ResUtil.getId(mActivity, "tab_help")) {
            loadFragment(1);
        } else if (id == ResUtil.getId(mActivity, "tab_myticket")) {
            loadFragment(2);
        } else {
            // Any other registered click, meaning the message area or the message icon, goes to
            // CSSDK.changeCustomerORChat.
            CSSDK.changeCustomerORChat(mActivity, this);
        }
    }

    /**
     * 1 shows a new HelpFragment, 2 a new MyTicketFragment. The help tab's HelpLevelFragment sits in
     * the activity's fragment manager too, so it is removed with the tab.
     */
    public void loadFragment(int index) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ts = fm.beginTransaction();
        // Only a fragment tagged with the bare class name is found here; level 2 help pages, whose
        // tags end in 2, stay in place.
        Fragment level = fm.findFragmentByTag(HelpLevelFragment.class.getName());
        if (level != null) {
            ts.remove(level);
        }
        // Any index other than 2 picks the help tab, so 0 or 3 behave like 1.
        Fragment fragment = index == 2 ? new MyTicketFragment() : new HelpFragment();
        ts.replace(ResUtil.getId(mActivity, "fl_main_content"), fragment, TAB_TAG);
        ts.commit();
        // Both calls use the same test, so exactly one tab is highlighted.
        selectTab(tabHelp, index != 2);
        selectTab(tabTicket, index == 2);
    }

    private void selectTab(TextView tab, boolean selected) {
        tab.setSelected(selected);
        tab.setTextColor(getResources().getColor(ResUtil.getColorId(mActivity, selected ? "colorTextOrange" : "cs_text_light")));
    }

    @Override
    public void onMsgReceived(Object object) {
        // Counts pushed before the view exists are ignored; onCreateView applies the current count
        // once the badge is found.
        if (msgNumb == null) {
            return;
        }
        msgNumb.setText(String.valueOf(object));
        // The badge is hidden only when the value prints as 0. For example, 3 shows "3", and a
        // null object shows "null".
        msgNumb.setVisibility("0".equals(String.valueOf(object)) ? View.GONE : View.VISIBLE);
    }
}
