/*
 * The help tab's home screen. Each time its view is built it fetches the Q&A class list from
 * /QA/QAClassList. It passes that list, with level 1, to a HelpLevelFragment inside
 * fl_help_content, reusing one found by its tag. Three views share the area: the content frame, an
 * empty view, and an error view whose button repeats the request. The search row opens
 * SearchHelpFragment and the ticket button opens TicketFragment, each in fl_view, with
 * MainFragment.instance hidden and a back-stack entry named after the class.
 */
package com.dalnovo.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.dalnovo.CSSDK;
import com.dalnovo.inf.JsonReqHandler;
import com.dalnovo.model.NetException;
import com.dalnovo.model.QADataModle;
import com.dalnovo.model.ReqQADataModle;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.tool.http.HttpUtil;
import com.dalnovo.utils.LoadingDialogHelper;
import com.dalnovo.utils.Logd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpFragment extends BaseFragment {
    public static final String TAG = "HelpFragment";
    private LinearLayout llSearch ;
     private HelpFragment instance;
    private FrameLayout fl_help_content;
    private View rLayout ;
    private View svNoContent;
    private Button btn;
    private Button ticketBtn;

    /**
     * Holds the list from the last successful answer, or null before the first one. It survives
     * later failed or non-200 answers and decides whether the content or the empty view shows.
     */
    List<QADataModle> datas;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context=mActivity;
        View view = inflater.inflate(ResUtil.getLayoutId(context, "ilong_frag_main_help"), container, false);
        // Views and listeners are bound with or without saved state, and getData runs in either
        // case.
        if(savedInstanceState!=null){
            Logd.e(TAG,"HelpFragment.savedInstanceState != null");
        }
        setView(view);
        getData();

        return view;
    }

    private void setView(View view) {
        instance = this;
        llSearch = (LinearLayout) view.findViewById(ResUtil.getId(context, "ll_search"));
        fl_help_content = (FrameLayout) view.findViewById(ResUtil.getId(context, "fl_help_content"));
        rLayout  = view.findViewById(ResUtil.getId(context, "rl_bg"));
        btn = (Button) view.findViewById(ResUtil.getId(context, "btn"));
        ticketBtn = (Button) view.findViewById(ResUtil.getId(context, "ticket_btn"));
        svNoContent = view.findViewById(ResUtil.getId(context, "sv_noconten_bg"));
        llSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ts = fm.beginTransaction();
                // Looking up by tag reuses an existing search fragment instead of adding a second
                // copy on repeated taps. show brings it back if it was hidden.
                Fragment fragment = fm.findFragmentByTag(SearchHelpFragment.class.getName());
                if(fragment == null){
                    fragment=new SearchHelpFragment();
                    ts.add(ResUtil.getId(context,"fl_view"),fragment,SearchHelpFragment.class.getName());
                }
                // The back-stack entry lets Back undo this transaction, hiding the search screen
                // and showing the main fragment again.
                ts.show(fragment).hide(MainFragment.instance).addToBackStack(SearchHelpFragment.class.getName());
                ts.commit();
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry from the error view repeats the same request and the same view switching.
                getData();
            }
        });
        ticketBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is logged before and after the transaction. commit only schedules the
                // work, so the count logged afterwards usually does not yet include the new entry.
                int fragCount = mActivity.getFragmentManager().getBackStackEntryCount();
                Logd.i("进入之前："+fragCount);
                String fragTag = TicketFragment.class.getName();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ts = fm.beginTransaction();
                Fragment fragment = fm.findFragmentByTag(fragTag);
                if(fragment == null){
                    fragment=new TicketFragment();
                    ts.add(ResUtil.getId(context,"fl_view"),fragment,fragTag);
                }
                ts.show(fragment).hide(MainFragment.instance).addToBackStack(fragTag).commit();

                fragCount = mActivity.getFragmentManager().getBackStackEntryCount();
                Logd.i("进入之后："+fragCount);
            }
        });
    }

    private void getData() {
        String url = CSSDK.getInstance().getApiUrl() + "/QA/QAClassList";
        Logd.i("CSSDK.getInstance().getToken():"+CSSDK.getInstance().getToken());
        Map<String,Object> params=new HashMap<>();
        params.put("token", CSSDK.getInstance().getToken());
        // Every path through ReqYes and ReqNo ends by closing this dialog.
        LoadingDialogHelper.startProgressDialog(mActivity);
        HttpUtil.newHttpsIntance(mActivity).httpsGet(mActivity, url, params, new JsonReqHandler(params,mActivity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                Logd.i(content);
                ReqQADataModle qaModel = JSON.parseObject(content, ReqQADataModle.class);
                // On any code other than 200, or once the user has left this tab (the fragment is no
                // longer added), datas keeps its previous value, and that value decides the layout
                // below. If nothing was loaded earlier, datas is null and the empty view shows.
                if (qaModel.getCode() == 200 && isAdded()) {
                    datas = qaModel.getData();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction ts = fm.beginTransaction();
                    Fragment helpLevelFragment = fm.findFragmentByTag(HelpLevelFragment.class.getName());
                    if (helpLevelFragment == null) {
                        helpLevelFragment = new HelpLevelFragment();
                        ts.add(ResUtil.getId(context, "fl_help_content"), helpLevelFragment,
                                HelpLevelFragment.class.getName());
                    }
                    // Fresh arguments are set on each successful load. The cast assumes the parsed
                    // list is an ArrayList, so the Bundle can hold it as Serializable.
                    Bundle bundle = new Bundle();
                    bundle.putInt("level", 1);
                    bundle.putSerializable("datas", (ArrayList<QADataModle>) datas);
                    helpLevelFragment.setArguments(bundle);
                    ts.show(helpLevelFragment);
                    ts.commit();
                }

                // Example: a first load with 5 items shows the content frame. A later retry that
                // answers with code 500 keeps those 5 items and the content frame. If the very
                // first answer is not 200, datas is still null and the empty view shows.
                if(datas == null || datas.size() == 0) {
                    svNoContent.setVisibility(View.VISIBLE);
                    rLayout.setVisibility(View.GONE);
                    fl_help_content.setVisibility(View.GONE);
                } else{
                    rLayout.setVisibility(View.GONE);
                    svNoContent.setVisibility(View.GONE);
                    fl_help_content.setVisibility(View.VISIBLE);
                }

                LoadingDialogHelper.stopProgressDialog();
            }
            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                exception.printStackTrace();
                // A network failure always shows the error view with its retry button, even if an
                // earlier load filled datas.
                svNoContent.setVisibility(View.GONE);
                rLayout.setVisibility(View.VISIBLE);
                fl_help_content.setVisibility(View.GONE);
                LoadingDialogHelper.stopProgressDialog();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
