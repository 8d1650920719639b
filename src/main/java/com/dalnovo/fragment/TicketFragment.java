/*
 * Lists the ticket question classes fetched from /Ticket/questList and opens TicketDetialFragment
 * for the chosen one. getData fills rows and builds a label list in the same order, so a list
 * position indexes both. On a non-200 code or a network failure, the list is hidden and rl_bg is
 * shown, with a button that calls getData again. The back arrow pops the back stack.
 */
package com.dalnovo.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalnovo.CSSDK;
import com.dalnovo.inf.JsonReqHandler;
import com.dalnovo.model.NetException;
import com.dalnovo.model.TicketModle;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.tool.http.HttpUtil;
import com.dalnovo.utils.LoadingDialogHelper;
import com.dalnovo.utils.Logd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ticket question classes: each second-level class (pid != "0"), labelled "first - second", opens
 * the ticket form.
 */
public class TicketFragment extends BaseFragment {
    private static final String TAG = "TicketFragment";
    private ListView lv;
    private View rlBg;
    /**
     * Rebuilt on each successful load. Item clicks index into it, so it must stay in step with the
     * adapter's labels.
     */
    private List<TicketModle> rows = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResUtil.getLayoutId(mActivity, "ilong_frag_ticket"), container, false);
        ((TextView) view.findViewById(ResUtil.getId(mActivity, "actionBar_tv_title"))).setText(ResUtil.getStringId(mActivity, "txt_submit_ticket"));
        view.findViewById(ResUtil.getId(mActivity, "actionBar_rl_msg")).setVisibility(View.GONE);
        view.findViewById(ResUtil.getId(mActivity, "actionBar_iv_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        lv = (ListView) view.findViewById(ResUtil.getId(mActivity, "lv"));
        rlBg = view.findViewById(ResUtil.getId(mActivity, "rl_bg"));
        view.findViewById(ResUtil.getId(mActivity, "btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getData();
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openForm(rows.get(position));
            }
        });
        // Loads once when the view is created; the retry button repeats the same request.
        getData();
        return view;
    }

    /**
     * The loading dialog stays up until one of the two callbacks closes it.
     */
    private void getData() {
        String url = CSSDK.getInstance().getApiUrl() + "/Ticket/questList";
        Map<String, Object> params = new HashMap<>();
        params.put("token", CSSDK.getInstance().getToken());
        LoadingDialogHelper.startProgressDialog(mActivity);
        HttpUtil.newHttpsIntance(mActivity).httpsGet(mActivity, url, params, new JsonReqHandler(params, mActivity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                Logd.i(TAG, content);
                LoadingDialogHelper.stopProgressDialog();
                JSONObject json = JSON.parseObject(content);
                // Any code other than 200 shows the retry background and leaves rows and the
                // adapter as they were.
                if (json.getIntValue("code") != 200) {
                    showList(false);
                    return;
                }
                List<TicketModle> all = JSON.parseArray(json.getString("data"), TicketModle.class);
                // Maps each first-level id to its text so that second-level entries can be
                // labelled through their pid.
                Map<String, String> firsts = new HashMap<>();
                rows.clear();
                for (TicketModle tm : all) {
                    if ("0".equals(tm.getPid())) {
                        firsts.put(tm.getId(), tm.getQuest_id_text());
                    } else {
                        rows.add(tm);
                    }
                }
                // When the data holds no second-level entries, every entry becomes a row,
                // first-level ones included, and each is labelled with its own text.
                if (rows.isEmpty()) {
                    rows.addAll(all);
                }
                List<String> labels = new ArrayList<>();
                for (TicketModle tm : rows) {
                    String first = firsts.get(tm.getPid());
                    // For example, an entry with pid 5 and text Password, under a first-level
                    // entry {id 5, Account}, gives "Account - Password"; an unknown pid gives only
                    // the entry's own text.
                    labels.add(first == null ? tm.getQuest_id_text() : first + " - " + tm.getQuest_id_text());
                }
                lv.setAdapter(new ArrayAdapter<>(mActivity, ResUtil.getLayoutId(mActivity, "item_lv_help"),
                        ResUtil.getId(mActivity, "tv_issuename"), labels));
                showList(true);
            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                exception.printStackTrace();
                LoadingDialogHelper.stopProgressDialog();
                showList(false);
            }
        });
    }

    private void showList(boolean ok) {
        lv.setVisibility(ok ? View.VISIBLE : View.GONE);
        rlBg.setVisibility(ok ? View.GONE : View.VISIBLE);
    }

    private void openForm(TicketModle tm) {
        String tag = TicketDetialFragment.class.getName();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ts = fm.beginTransaction();
        Fragment fragment = new TicketDetialFragment();
        Bundle bundle = new Bundle();
        // The chosen entry is passed whole, so TicketModle must be Serializable.
        bundle.putSerializable("data", tm);
        fragment.setArguments(bundle);
        ts.add(ResUtil.getId(mActivity, "fl_view"), fragment, tag);
        // This list is hidden rather than removed, so popping the entry brings it back with its
        // rows intact.
        ts.show(fragment).hide(this).addToBackStack(tag).commit();
    }
}
