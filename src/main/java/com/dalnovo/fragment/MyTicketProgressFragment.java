/*
 * Loads the progress entries of one ticket from /Ticket/progress, using the serial passed as the
 * "id" argument, and shows them in a RecyclerView. The adapter gets mList and this fragment as its
 * click listener, and onClick dispatches on the clicked view. The refuse control opens
 * TicketDetialFragment to add an entry whose parent is the first progress serial. The agree
 * control turns on the evaluation display, and a view tagged with a ProgressBean opens
 * MyTicketDetialFragment for that entry. mainData and showEvaluate are shared by writing the
 * adapter's fields directly, and on destroy this fragment notifies "MyTicketFragment" so the list
 * screen reloads.
 */
package com.dalnovo.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalnovo.CSSDK;
import com.dalnovo.adapter.TicketProgressAdapter;
import com.dalnovo.inf.FragmentListener;
import com.dalnovo.inf.JsonReqHandler;
import com.dalnovo.model.NetException;
import com.dalnovo.model.TicketDetialFirstModle;
import com.dalnovo.model.TicketModle;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.tool.http.HttpUtil;
import com.dalnovo.utils.LoadingDialogHelper;
import com.dalnovo.utils.Logd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyTicketProgressFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "MyTicketProgress";
    private Context mContext;
    private TicketProgressAdapter mAdapter;
    /**
     * Ticket serial taken from the "id" argument and sent back as the "id" request parameter.
     */
    private String mSerial = "";
    /**
     * Last successful response, or null until the first load succeeds; addTicket reads the first
     * progress serial from it.
     */
    TicketDetialFirstModle mainData;

    /**
     * Same instance given to the adapter, so reloads clear and refill it in place instead of
     * replacing it.
     */
    private List<TicketDetialFirstModle.DataBean.ProgressBean> mList = new ArrayList<>();

    /**
     * Reloads the progress only when notified with this fragment's own name.
     */
    private FragmentListener mFragmentListener = new FragmentListener() {
        @Override
        public void onDestroy(String name) {
            if (name.equals("MyTicketProgressFragment")){
                getTicketPregress();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        CSSDK.getInstance().addListener("MyTicketProgressFragment", mFragmentListener);
        mContext = mActivity;
        View view = inflater.inflate(ResUtil.getLayoutId(mContext,"ilong_frag_myticket_progress"), container, false);
        // Requires arguments to be set before the fragment is added, as MyTicketFragment does;
        // otherwise getArguments returns null here.
        mSerial = getArguments().getString("id");
        initView(view);
        // The saved state is only logged, and the data is refetched from the server either way.
        if (null != savedInstanceState) {
            Logd.e(TAG, "savedInstanceState != null");
        } else {
            Logd.e(TAG, "savedInstanceState == null");
        }
        getTicketPregress();
        return view;
    }


    private void initView(View view) {
        TextView mTitle = view.findViewById(ResUtil.getId(mContext,"actionBar_tv_title"));
        mTitle.setText(getResources().getString(ResUtil.getStringId(mContext,"ilong_ticket_progress_title")));
        ImageView mback = view.findViewById(ResUtil.getId(mContext,"actionBar_iv_back"));
        mback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the top back-stack entry at once, which undoes the transaction that showed
                // this screen when it is the latest one.
                getFragmentManager().popBackStackImmediate();
            }
        });
        view.findViewById(ResUtil.getId(mContext,"actionBar_rl_msg")).setVisibility(View.GONE);
        RecyclerView mRecyclerView = view.findViewById(ResUtil.getId(mContext,"recycler_ticket_progress"));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // Passes this fragment as the adapter's View.OnClickListener, which is how row controls
        // reach onClick below.
        mAdapter = new TicketProgressAdapter(mActivity,mList,this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void getTicketPregress() {
        String url = CSSDK.getInstance().getApiUrl() + "/Ticket/progress";
        Map<String, Object> params = new HashMap<>();
        params.put("token", CSSDK.getInstance().getToken());
        params.put("id", mSerial);
        Logd.i("getTicketPregress, ticketId: " + mSerial);
        LoadingDialogHelper.startProgressDialog(mActivity);
        HttpUtil.newHttpsIntance(mActivity).httpsGet(mActivity, url, params, new JsonReqHandler(params, mActivity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                try {
                    Logd.i(content);
                    JSONObject jsonObject = JSON.parseObject(content);
                    if (jsonObject.getIntValue("code") == 200) {
                        mainData = JSON.parseObject(content, TicketDetialFirstModle.class);
                        mAdapter.mainData = mainData;
                        String score = mainData.getData().getScore();
                        // A non-empty score turns evaluation display on; a null or empty score
                        // leaves the flag as it was, since it is never reset to false here.
                        if(score != null && score.length() > 0){
                            mAdapter.showEvaluate = true;
                        }
                        mList.clear();
                        mList.addAll(mainData.getData().getProgress());
                        mAdapter.notifyDataSetChanged();
                    } else {
                        Logd.e("ImJsonHttpResponseHandler", "/Ticket/progress  error");
                    }
                } catch (Exception e) {
                    Logd.i(e.toString());
                    e.printStackTrace();
                } finally {
                    LoadingDialogHelper.stopProgressDialog();
                }
            }
            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                LoadingDialogHelper.stopProgressDialog();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Object tag = v.getTag();
        // Both control ids are resolved by name on each click and compared with the clicked view's
        // id.
        int idAgree = ResUtil.getId(mActivity,"ll_notDeal_nice");
        int idRefuse = ResUtil.getId(mActivity,"ll_notDeal_bad");
        Logd.e(TAG, tag.toString() + ", " + id + ", " + idAgree + ", " + idRefuse);
        if(id == idRefuse){
            addTicket();
        }else if(id == idAgree){
            mAdapter.showEvaluate = true;
            mAdapter.notifyDataSetChanged();
        }
        // This check runs independently of the id branches, so a tagged view that also has one of
        // those ids triggers both actions.
        if (tag instanceof TicketDetialFirstModle.DataBean.ProgressBean){

            TicketDetialFirstModle.DataBean.ProgressBean pb = (TicketDetialFirstModle.DataBean.ProgressBean) tag;
            toDetail(pb.getSerial());
        }
    }

    private void toDetail(String id) {
        String fragTag = MyTicketDetialFragment.class.getName();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ts = fm.beginTransaction();
        Fragment fragment =  new MyTicketDetialFragment();
        // Adds the detail screen into fl_view and hides MainFragment.instance, the same way the
        // list screen opens this one.
        ts.add(ResUtil.getId(mActivity,"fl_view"), fragment, fragTag);
        Bundle bundle = new Bundle();
        bundle.putString("id",id);
        fragment.setArguments(bundle);
        ts.show(fragment).hide(MainFragment.instance).addToBackStack(null).commit();

    }

    /**
     * Reuses a TicketDetialFragment already registered under its class-name tag, otherwise adds a
     * new one into fl_view. The argument is a TicketModle with id "0", isAdd set, and pid equal to
     * the first progress entry's serial, so mainData must hold at least one entry.
     */
    private void addTicket() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ts = fm.beginTransaction();
        Bundle bundle = new Bundle();
        Fragment fragment = fm.findFragmentByTag(TicketDetialFragment.class.getName());
        if (fragment == null) {
            fragment = new TicketDetialFragment();
            ts.add(ResUtil.getId(mActivity,"fl_view"), fragment, TicketDetialFragment.class.getName());
        }
        ts.hide(this);
        TicketModle tm = new TicketModle();
        tm.setId("0");
        tm.setPid(mainData.getData().getProgress().get(0).getSerial());
        tm.isAdd = true;
        bundle.putSerializable("data",tm);
        fragment.setArguments(bundle);
        // The back-stack entry is named after TicketDetialFragment, so popping it shows this
        // screen again.
        ts.hide(this).show(fragment).addToBackStack(TicketDetialFragment.class.getName()).commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends the list screen's name rather than this fragment's, so MyTicketFragment's listener
        // reloads the ticket list.
        CSSDK.getInstance().notifyDestroy("MyTicketFragment");
    }
}
