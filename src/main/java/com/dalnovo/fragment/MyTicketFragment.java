/*
 * Shows the user's tickets, fetched from /Ticket/lists, filters them locally as text is typed into
 * a search field, and opens a progress screen for a tapped row. onCreateView registers a listener
 * under the name "MyTicketFragment", so a notification with that name reloads the list through
 * bindData, as the retry button also does. bindData replaces datas with the response list and
 * hands it to the adapter. The search watcher builds a separate filtered list for the adapter and
 * leaves datas intact, so an empty query restores it. Depending on the response code and the
 * filter result, the ListView and three overlay views (rl, rl_nonetWork, rl_nosearchresult) are
 * shown or hidden.
 */
package com.dalnovo.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalnovo.CSSDK;
import com.dalnovo.adapter.TicketAdapter;
import com.dalnovo.inf.FragmentListener;
import com.dalnovo.inf.JsonReqHandler;
import com.dalnovo.model.NetException;
import com.dalnovo.model.ReqMyTicketModle;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.tool.http.HttpUtil;
import com.dalnovo.utils.LoadingDialogHelper;
import com.dalnovo.utils.Logd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyTicketFragment extends BaseFragment {

    /**
     * Holds the hosting activity, set in onCreateView before any lookup, because ResUtil resolves
     * layout and view ids by name against it.
     */
    private Context context;
    private ListView lv;
    private ScrollView rl;
    private TicketAdapter adapter;
    private MyTicketFragment instance;
    /**
     * Full, unfiltered list from the last successful load; it starts empty so the adapter can be
     * built before the request returns. Each load replaces the reference rather than mutating it,
     * so the adapter only sees new data through setDatas.
     */
    private ArrayList<ReqMyTicketModle.DataBean.ListBean> datas = new ArrayList<>();
    /**
     * Reloads only when notified with exactly "MyTicketFragment"; other names are ignored.
     * MyTicketProgressFragment.onDestroy sends this name, so leaving a ticket's progress screen
     * refreshes this list.
     */
    private FragmentListener mFragmentListener = new FragmentListener() {
        @Override
        public void onDestroy(String name) {
            if (name.equals("MyTicketFragment")){
                bindData();
            }
        }
    };
    private ImageView iv;
    private LinearLayout llSearch;
    private EditText etSearch;
    private ScrollView rl_nosearchresult;
    private ScrollView rl_nonetWork;
    private Button button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CSSDK.getInstance().addListener("MyTicketFragment", mFragmentListener);
        context = mActivity;
        View view = inflater.inflate(ResUtil.getLayoutId(context,"ilong_frag_main_myticket"), container, false);
        initView(view);
        // Runs after initView because the request callbacks touch lv, rl and rl_nonetWork.
        bindData();
        return view;
    }

    private void initView(View v) {
        lv = (ListView) v.findViewById(ResUtil.getId(context,"lv"));
        iv = (ImageView) v.findViewById(ResUtil.getId(context,"iv_del"));
        rl = (ScrollView) v.findViewById(ResUtil.getId(context,"rl_bg"));
        rl_nonetWork = (ScrollView) v.findViewById(ResUtil.getId(context,"rl_bg_nonetwork"));
        rl_nosearchresult = (ScrollView) v.findViewById(ResUtil.getId(context,"rl_bg_nosearchresult"));

        etSearch = (EditText) v.findViewById(ResUtil.getId(context,"et"));
        llSearch = (LinearLayout)v.findViewById(ResUtil.getId(context,"ll_search"));
        button = (Button) v.findViewById(ResUtil.getId(context,"btn"));

        adapter = new TicketAdapter(mActivity,datas);
        lv.setAdapter(adapter);

        // With touch focus off, tapping the field does not focus it on its own; the two click
        // handlers below turn it back on before requesting focus.
        etSearch.setFocusableInTouchMode(false);

        llSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etSearch.setFocusableInTouchMode(true);
                etSearch.requestFocus();
            }
        });

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with length 0, which restores the full
                // list and hides the no-result view.
                etSearch.setText("");
            }
        });

        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etSearch.setFocusableInTouchMode(true);
                // Only a tap on the field itself moves the text to the left; a tap on the
                // surrounding bar just focuses it.
                llSearch.setGravity(Gravity.LEFT | Gravity.CENTER);
                etSearch.requestFocus();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logd.i(""+s);
                Logd.i(""+count);
                //monitor文本输入
                if (s.length() == 0) {
                    adapter.setDatas(datas);
                    rl_nosearchresult.setVisibility(View.GONE);
                }else{
                    // Re-reads the field, and falls back to the full list if that text is empty.
                    String key = etSearch.getText().toString();
                    if (!TextUtils.isEmpty(key)){
                        searchList(key);
                    }else{
                        adapter.setDatas(datas);
                        rl_nosearchresult.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String fragTag = MyTicketProgressFragment.class.getName();

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ts = fm.beginTransaction();
                Fragment fragment =  new MyTicketProgressFragment();
                // The progress screen is added into fl_view and MainFragment.instance is hidden;
                // addToBackStack lets Back undo both steps.
                ts.add(ResUtil.getId(context,"fl_view"), fragment, fragTag);
                Bundle bundle = new Bundle();
                // The position is looked up in the rows shown, which a search may have filtered.
                bundle.putString("id",adapter.getDatas().get(position).getSerial());
                fragment.setArguments(bundle);
                ts.show(fragment).hide(MainFragment.instance).addToBackStack(null).commit();
                // commit is asynchronous, so the logged count may not include this transaction
                // yet.
                int fragCount = mActivity.getFragmentManager().getBackStackEntryCount();
                Logd.i("数量1："+fragCount);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bindData();
            }
        });
    }

    /**
     * Splits the query into one-character strings and keeps each bean whose hasStr accepts that
     * array. For example, "ab" becomes {"a", "b"}, and the matching rule is left to hasStr.
     */
    private void searchList(String key) {
        Logd.i("搜索");
        List<ReqMyTicketModle.DataBean.ListBean> searchData = new ArrayList<>();
        char[] tempKeys = key.toCharArray();
        String[] keys = new String[tempKeys.length];
        for (int i = 0; i < tempKeys.length; i++) {
            keys[i] = tempKeys[i] + "";
        }
        for (ReqMyTicketModle.DataBean.ListBean bean : datas) {
            if (bean.hasStr(keys)) {
                searchData.add(bean);
            }
        }
        Logd.i(""+searchData.size());
        // Only the adapter gets the filtered list; datas stays whole so the next query filters the
        // full set again.
        adapter.setDatas(searchData);
        if (searchData.size()>0){
            rl_nosearchresult.setVisibility(View.GONE);
        }else{
            // An empty result shows the no-result overlay, while a match hides it.
            rl_nosearchresult.setVisibility(View.VISIBLE);
        }
    }

    private void bindData() {
        instance = this;

        String url = CSSDK.getInstance().getApiUrl() + "/Ticket/lists";
        Map<String, Object> params = new HashMap<>();
        params.put("token", CSSDK.getInstance().getToken());
        // Requests page 1 with size 100, so at most 100 tickets are listed and no further pages
        // are fetched.
        params.put("page", 1);
        params.put("size", 100);

        // Every path closes this dialog: the finally block in ReqYes and the first line of ReqNo.
        LoadingDialogHelper.startProgressDialog(mActivity);
        HttpUtil.newHttpsIntance(mActivity).httpsGet(mActivity, url, params, new JsonReqHandler(params, mActivity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                Logd.i(content);
                try {
                    JSONObject jsonObject = JSON.parseObject(content);
                    int code = jsonObject.getIntValue("code");
                    // Code 200 shows the list, 201 shows rl and hides the list, and any other code
                    // shows the no-network view.
                    if (code == 200) {
                        final ReqMyTicketModle ticketModle = JSON.parseObject(content, ReqMyTicketModle.class);
                        Logd.i(ticketModle.toString());

                        rl_nonetWork.setVisibility(View.GONE);
                        // The cast relies on getList returning an ArrayList; if it does not, the
                        // ClassCastException is caught below and the no-network view is shown.
                        datas = (ArrayList<ReqMyTicketModle.DataBean.ListBean>) ticketModle.getData().getList();
                        Logd.i(""+ticketModle.getData());
                        rl.setVisibility(View.GONE);
                        lv.setVisibility(View.VISIBLE);
                        adapter.setDatas(datas);
                    } else if (code == 201) {
                        rl_nonetWork.setVisibility(View.GONE);
                        rl.setVisibility(View.VISIBLE);
                        lv.setVisibility(View.GONE);
                    } else {
                        rl_nonetWork.setVisibility(View.VISIBLE);
                        rl.setVisibility(View.GONE);
                        lv.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    rl_nonetWork.setVisibility(View.VISIBLE);
                    rl.setVisibility(View.GONE);
                    lv.setVisibility(View.GONE);
                }finally {
                    LoadingDialogHelper.stopProgressDialog();
                }
            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                LoadingDialogHelper.stopProgressDialog();
                Logd.d("LZ", "222222222");
                rl_nonetWork.setVisibility(View.VISIBLE);
                rl.setVisibility(View.GONE);
                lv.setVisibility(View.GONE);
            }
        });

    }
}
