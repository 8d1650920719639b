/*
 * Shows one help list, which is either the category list or a single category's questions, chosen
 * by the level argument. Tapping a category at level 1 fetches its questions over HTTPS and opens
 * a new level 2 instance of this fragment with them. Tapping a question at level 2 opens
 * HelpDetialFragment with the question's id. Each page is added into fl_view on the back stack,
 * hiding either MainFragment.instance or this page, so Back returns to the previous page.
 */
package com.dalnovo.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.dalnovo.CSSDK;
import com.dalnovo.adapter.QAListadapter;
import com.dalnovo.inf.JsonReqHandler;
import com.dalnovo.model.NetException;
import com.dalnovo.model.QADataModle;
import com.dalnovo.model.ReqQADataModle;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.tool.http.HttpUtil;
import com.dalnovo.utils.LoadingDialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Level 1 lists the help categories (inside the help tab), level 2 the questions of one category
 * (its own page in fl_view, with a title bar). Arguments: "level", "datas", and "title" for level 2.
 */
public class HelpLevelFragment extends BaseFragment {
    /**
     * Read from the arguments in onCreateView; a missing value defaults to 1. Both the item click
     * handler and open branch on it.
     */
    private int level;
    private ArrayList<QADataModle> datas;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResUtil.getLayoutId(mActivity, "ilong_frag_help_level"), container, false);
        Bundle args = getArguments();
        level = args.getInt("level", 1);
        datas = (ArrayList<QADataModle>) args.getSerializable("datas");
        // An empty list keeps the adapter and the click handler working when no data argument was
        // given.
        if (datas == null) {
            datas = new ArrayList<>();
        }
        View titleBar = view.findViewById(ResUtil.getId(mActivity, "fl_help_level_title"));
        if (level == 1) {
            // Level 1 has no title bar of its own. Any other level shows the title argument and a
            // back arrow that pops the back stack.
            titleBar.setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(ResUtil.getId(mActivity, "actionBar_tv_title"))).setText(args.getString("title"));
            view.findViewById(ResUtil.getId(mActivity, "actionBar_rl_msg")).setVisibility(View.GONE);
            view.findViewById(ResUtil.getId(mActivity, "actionBar_iv_back")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
        }
        ListView lv = (ListView) view.findViewById(ResUtil.getId(mActivity, "lv"));
        lv.setAdapter(new QAListadapter(mActivity, datas));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes datas directly because the adapter was built on this same list.
                QADataModle qa = datas.get(position);
                if (level == 1) {
                    getQuestions(qa);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(HelpDetialFragment.ID, qa.getId());
                    open(new HelpDetialFragment(), bundle, HelpDetialFragment.class.getName());
                }
            }
        });
        return view;
    }

    private void getQuestions(final QADataModle category) {
        String url = CSSDK.getInstance().getApiUrl() + "/QA/QAList";
        Map<String, Object> params = new HashMap<>();
        params.put("token", CSSDK.getInstance().getToken());
        params.put("id", category.getId());
        LoadingDialogHelper.startProgressDialog(mActivity);
        HttpUtil.newHttpsIntance(mActivity).httpsGet(mActivity, url, params, new JsonReqHandler(params, mActivity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                LoadingDialogHelper.stopProgressDialog();
                ReqQADataModle model = JSON.parseObject(content, ReqQADataModle.class);
                // On any other code, or when the data list is missing, only the dialog is closed
                // and the user sees no message.
                if (model.getCode() == 200 && model.getData() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("level", 2);
                    // Copied into an ArrayList so the value given to putSerializable is
                    // Serializable, whatever list type getData returns.
                    bundle.putSerializable("datas", new ArrayList<>(model.getData()));
                    bundle.putString("title", category.getName());
                    // The tag gets a 2 suffix. MainFragment.loadFragment looks up the plain class
                    // name, so it does not find or remove this page.
                    open(new HelpLevelFragment(), bundle, HelpLevelFragment.class.getName() + 2);
                }
            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                exception.printStackTrace();
                // The dialog started before the request is closed on failure as well as on
                // success.
                LoadingDialogHelper.stopProgressDialog();
                Toast.makeText(mActivity, ResUtil.getStringId(mActivity, "network_anomaly"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Adds the page over the service home (level 1) or over this page (level 2); Back undoes it.
     */
    private void open(Fragment fragment, Bundle bundle, String tag) {
        fragment.setArguments(bundle);
        FragmentTransaction ts = getFragmentManager().beginTransaction();
        ts.add(ResUtil.getId(mActivity, "fl_view"), fragment, tag);
        // From level 1 the main page is hidden, because this list sits inside it; from level 2
        // only this page is hidden. The tag also serves as the back stack entry name.
        ts.show(fragment).hide(level == 1 ? MainFragment.instance : this).addToBackStack(tag).commit();
    }
}
