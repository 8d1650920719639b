/*
 * Searches help questions and answers and opens one in a detail view. Typing and pressing send or
 * Enter trims the keyword and sends it with the SDK token as an HTTPS GET. The JSON reply is
 * parsed into a list, which goes to the adapter, and either the list or the rl view is shown.
 * Tapping a row adds a HelpDetialFragment with that row's id and hides this fragment in one
 * back-stack transaction. The cancel text pops this fragment's back-stack entry, and the keyboard
 * is dismissed whenever the fragment is hidden.
 */
package com.dalnovo.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.dalnovo.utils.Logd;
import com.dalnovo.utils.SoftKeyboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchHelpFragment extends BaseFragment{
	public static final String TAG = "SearchFragment";
	private EditText etContent;
	private TextView tvBack;
	private ImageView ivClear;
	
	private List<QADataModle> datas;
	private ListView lv;
	private RelativeLayout rl;
	private QAListadapter adapter;
	
	private Context context;
	/**
	 * Holds this fragment so anonymous listeners, where this means the listener, can pass it to
	 * FragmentTransaction.hide.
	 */
	private SearchHelpFragment instance;
    private LinearLayout mainLayout;
    /** 键盘 */
    SoftKeyboard softKeyboard;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity serves as the context for every resource lookup below, which resolves
		// layouts, ids and strings from name strings.
		context = mActivity;
		View view = inflater.inflate(ResUtil.getLayoutId(context, "ilong_frag_search"), container, false);
		initView(view);
		return view;
	}
	
	private void initView(View view){
		instance = this;
		mainLayout = (LinearLayout)view.findViewById(ResUtil.getId(context, "ll_search"));
		ivClear = (ImageView)view.findViewById(ResUtil.getId(context, "iv_clear"));
		etContent = (EditText)view.findViewById(ResUtil.getId(context, "et_search"));
		tvBack = (TextView)view.findViewById(ResUtil.getId(context, "tv_cancel"));
		lv = (ListView)view.findViewById(ResUtil.getId(context, "lv")); 
		rl = (RelativeLayout)view.findViewById(ResUtil.getId(context, "rl_bg"));
		
		// The list starts empty, so nothing shows until a search returns.
		datas = new ArrayList<QADataModle>();
		adapter = new QAListadapter(mActivity, datas);
		
		
		etContent.requestFocus();
		
		try {
			 InputMethodManager im = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			 softKeyboard = new SoftKeyboard(mainLayout, im);
			 // Any exception from setting up or opening the keyboard is caught and only printed,
			 // so the view still builds.
			 softKeyboard.unRegisterSoftKeyboardCallback();
			 softKeyboard.openSoftKeyboard();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		lv.setAdapter(adapter);
		
		tvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etContent.clearFocus();
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0 );
				getFragmentManager().popBackStackImmediate(SearchHelpFragment.class.getName(),
		                FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		
		ivClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etContent.setText("");				
			}
		});
		
		etContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_ACTION_SEND or a key event with KEYCODE_ENTER starts a search. Other editor
				// actions fall through.
				if(actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					searchList();
				}
				// Returning false leaves the action unconsumed, so the default editor handling
				// still runs.
				return false;
			}
		});
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position , long id) {
				etContent.clearFocus();
				softKeyboard.closeSoftKeyboard();
				FragmentManager fm = getFragmentManager();
		        FragmentTransaction ts = fm.beginTransaction();
		        
		        Bundle bundle = new Bundle();
		        HelpDetialFragment fragment = new HelpDetialFragment();
		        
		        // Places the detail view in the activity's fl_view container, tagged with its
		        // class name.
		        ts.add(ResUtil.getId(context, "fl_view"), fragment, HelpDetialFragment.class.getName());
		        // datas is the same list last given to the adapter, so the clicked position
		        // indexes the row that was tapped.
		        bundle.putString(HelpDetialFragment.ID,datas.get(position).getId());
		        fragment.setArguments(bundle);
		        
		        ts.show(fragment);
		        // Hiding this fragment fires onHiddenChanged(true), which dismisses the keyboard.
		        ts.hide(instance);
		        
		        // Because this transaction is on the back stack, Back removes the detail view and
		        // shows this fragment again.
		        ts.addToBackStack(HelpDetialFragment.class.getName());
		        
		        ts.commit();
			}
		});
	}
	
	private void searchList(){
		String keyword = etContent.getText().toString().trim();
		// An empty or whitespace-only keyword sends no request and shows no progress dialog.
		if(TextUtils.isEmpty(keyword)){
			return;
		}
		String url = CSSDK.getInstance().getApiUrl() + "/QA/QASearch";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", CSSDK.getInstance().getToken()); 
		params.put("keyword", keyword); 
		// The dialog is stopped in both callbacks, at the end of ReqYes and in ReqNo.
		LoadingDialogHelper.startProgressDialog(mActivity);
		HttpUtil.newHttpsIntance(mActivity).httpsGet(mActivity, url, params, new JsonReqHandler(params,mActivity) {
			
			@Override
			public void ReqYes(Object reqObject, String content) {
				Logd.i(content);
				ReqQADataModle qaModel = null;
				try {
					// A parse exception is caught and printed, which leaves qaModel null.
					qaModel = JSON.parseObject(content, ReqQADataModle.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// All three checks must pass to accept the reply. For example, code 500 or a null
				// data field takes the else branch.
				if(qaModel != null && qaModel.getCode()==200 && qaModel.getData() != null){
					// The field is replaced rather than refilled, so the item click handler reads
					// the same list the adapter now holds.
					datas = qaModel.getData();
					adapter.setDatas(datas);
					Logd.i("搜索到的结果条数:"+datas.size());
					// An empty result, a non-200 code, or a reply that cannot be read or has no data
					// shows rl in place of the list.
					if(datas.size()==0){
						lv.setVisibility(View.GONE);
						rl.setVisibility(View.VISIBLE);
					}else{
						lv.setVisibility(View.VISIBLE);
						rl.setVisibility(View.GONE);
					}
				}else{
					lv.setVisibility(View.GONE);
					rl.setVisibility(View.VISIBLE);
				}
				LoadingDialogHelper.stopProgressDialog();
			}
			
			@Override
			public void ReqNo(Object reqObject, NetException exception) {
				exception.printStackTrace();
				LoadingDialogHelper.stopProgressDialog();
				// Network failures leave the list and rl views as they were and only show a short
				// toast.
				Toast.makeText(mActivity, ResUtil.getStringId(context, "network_anomaly"), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Only hiding acts: the keyboard is hidden, and showing the fragment again does not reopen it.
     */
    public void onHiddenChanged(boolean hidden) {
        Logd.i(hidden+"");
        if (hidden) {
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0 );
		}
    }
}
