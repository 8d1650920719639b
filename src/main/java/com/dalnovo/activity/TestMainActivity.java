/*
 * Entry screen: it fills the account field with a random six-character name and offers one spinner
 * for a game id and one for a language code. The enter key or the button calls toCustomerActivity,
 * which passes the language selection to Tool.updateActivity, checks the account, and requests a
 * token through CSSDK. A successful request opens TestGameActivity and a failed one shows a toast.
 * The spinner selections are kept in gameId and languageString, which start with the defaults set
 * in the setup methods and change through the shared selection listener.
 */
package com.dalnovo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.idescout.sql.SqlScoutServer;
import com.dalnovo.CSSDK;
import com.dalnovo.inf.QACallback;
import com.dalnovo.model.LanguageModel;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.tool.Tool;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TestMainActivity extends Activity {
    private String token =  "YOUR_TOKEN";
    private String accountString;
    private EditText accountEt;

    private Spinner spinner_game;
    private String gameId;
    private List<String> data_list;
    private ArrayAdapter<String> arr_adapter;

    private Spinner spinner_language;
    private List<LanguageModel> data_language_list;
    private List<String> data_language_str_list;
    private ArrayAdapter<String> arr_language_adapter;
    private String languageString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayoutId(this,"activity_demo_main"));
        accountEt = (EditText) findViewById(ResUtil.getId(this,"et"));
        SqlScoutServer.create(this,getPackageName());
        String val = "abcdefghijklmnopqrstuvwxyz123456789";
        int len = val.length();
        String res = "";
        for (int i = 0; i < 6; i++){
            // Math.random() * 35 lies in [0, 35) and is truncated to an index from 0 to 34; e.g.
            // 0.5 gives 17.5, index 17, so 'r'. Characters may repeat.
            char ch = val.charAt((int)(Math.random() * len));
            res += ch;
        }
        accountEt.setText(res);

        setGameSpinner();
        setLanguageSpinner();

        accountEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both an IME send action and a hardware enter key trigger the request; returning
                // false still lets the default editor handling run.
                if((actionId == EditorInfo.IME_ACTION_SEND) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
                    //处理事件
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    toCustomerActivity();
                }
                return false;
            }
        });
        findViewById(ResUtil.getId(this,"btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toCustomerActivity();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //每次用完SDK后代要调用一下,包括主动和被动销毁
        CSSDK.onDestroy(this);
    }

    private void toCustomerActivity(){
        // The language selection is handed over on every attempt, before the account is checked,
        // so it happens even when the field is empty.
        Tool.updateActivity(this,languageString);
        accountString = accountEt.getText().toString();
        // An empty account only shows a toast; no token request is made.
        if (TextUtils.isEmpty(accountString)) {
            Toast.makeText(TestMainActivity.this, ResUtil.getStringId(this,"input_user"), Toast.LENGTH_SHORT).show();
            return;
        }

        String appid = "YOUR_TEST_APP_ID";
        String appkey="YOUR_TEST_APP_KEY";

        appid = "YOUR_APP_ID";
        appkey= "YOUR_APP_KEY";

        // gameId and languageString hold the current spinner selections, or the defaults set in
        // the setup methods if nothing was picked.
        CSSDK.getInstance(this).getToken(appid,gameId, accountString, "ly",
                appkey, "100", accountString, "123", "98574",languageString, new QACallback() {

            @Override
            public void onSuccess(Object o) {
                // The game screen opens only from the success callback, so a failed request leaves
                // the user here.
                Intent i = new Intent();
                i.setClass(TestMainActivity.this, TestGameActivity.class);
                startActivity(i);
            }

            @Override
            public void onFail(Object o) {
                Toast.makeText(TestMainActivity.this, ResUtil.getStringId(TestMainActivity.this,"connect_fail"), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setGameSpinner(){
        //获取Spinner控件对象
        spinner_game = (Spinner)findViewById(ResUtil.getId(this,"spinner"));
        //实现回调（要注意，OnItemSelectedListener、onItemSelected 都不能错）
        spinner_game.setOnItemSelectedListener(new OnItemSelectedListenerImpl());

        //数据源（ArrayList类型，但类型T可以是任意）
        data_list = new ArrayList<String>();
        data_list.add("julzz");
        data_list.add("ziyouzhizhan");
        data_list.add("16568");
        data_list.add("deemo");
        data_list.add("jb");
        data_list.add("cea");


        //适配器，把数据源和Spinner视图对象绑定到一起
        arr_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, data_list);

        //设置下拉列表风格（风格1，所有下拉选项均为单选；风格2，弹出全屏对话框）
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //应用
        spinner_game.setAdapter(arr_adapter);

        //设置默认值（默认选中数据源中的第x项）
        //参数１：选项的数组下标；　参数２：设置切换数组时，是否有动画
        spinner_game.setSelection(2, true);

        // gameId is assigned directly so it has a value before any selection callback fires; index
        // 2 matches the setSelection call above.
        gameId= data_list.get(2);

    }
    private void setLanguageSpinner(){
        //获取Spinner控件对象
        spinner_language = (Spinner)findViewById(ResUtil.getId(this,"spinner_language"));
        //实现回调（要注意，OnItemSelectedListener、onItemSelected 都不能错）
        spinner_language.setOnItemSelectedListener(new OnItemSelectedListenerImpl());

        //数据源（ArrayList类型，但类型T可以是任意）
        data_language_list  = new ArrayList<LanguageModel>();
        // This list and data_language_str_list are parallel: the spinner shows the labels and
        // onItemSelected uses the same position to read the code, so both lists need the same
        // order and length.
        data_language_list.add(new LanguageModel("英语","en"));
        data_language_list.add(new LanguageModel("中文（繁体）","zh-TW"));
        data_language_list.add(new LanguageModel("中文（简体）","zh-CN"));
        data_language_list.add(new LanguageModel("默认系统语言","default"));

        //数据源（ArrayList类型，但类型T可以是任意）
        data_language_str_list  = new ArrayList<String>();
        data_language_str_list.add("英语");
        data_language_str_list.add("中文（繁体）");
        data_language_str_list.add("中文（简体）");
        data_language_str_list.add("默认系统语言");

        //适配器，把数据源和Spinner视图对象绑定到一起
        arr_language_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, data_language_str_list);

        //设置下拉列表风格（风格1，所有下拉选项均为单选；风格2，弹出全屏对话框）
        arr_language_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //应用
        spinner_language.setAdapter(arr_language_adapter);

        //设置默认值（默认选中数据源中的第x项）
        //参数１：选项的数组下标；　参数２：设置切换数组时，是否有动画
        spinner_language.setSelection(0, true);

        // Index 0 matches setSelection(0, true), so the starting code is "en".
        languageString = data_language_list.get(0).getCode();

    }

    //实现OnItemSelectedListener接口时，要把类型写上（Spinner或AdapterView<?>），直接写OnItemSelectedListener无法识别，编译失败
    private class OnItemSelectedListenerImpl implements AdapterView.OnItemSelectedListener
    {
        //绑定监听器(重写onltemSelected方法)
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,long id)
        {
            // parent;  输入参数，选择的父控件
            // view;    输入参数，被选中的视图
            // position;输入参数，被选中的下标
            // id;      输入参数，被选中的id

            if(parent == spinner_game){
                //从下拉列表的来源集合，获取被选中的值。（把Object转成String类型）
                gameId = parent.getItemAtPosition(position).toString();
            }else if(parent == spinner_language){
                // A single listener class serves both spinners, telling them apart by comparing
                // the parent with each spinner reference; for language, the position indexes the
                // model list, not the adapter.
                languageString = data_language_list.get(position).getCode();

                // "default" is never sent as is; it is replaced by a code derived from the device
                // locale.
                if(languageString.equalsIgnoreCase("default")) {
                    getDefaultCountryCode();
                }
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // parent;  输入参数，选择的父控件
        }
    }

    /**
     * 获取当前默认的国家
     */
    private void getDefaultCountryCode(){
        // The default locale is compared by value with the Locale constants. Every other default
        // locale maps to "en".
        if(Locale.CHINA.equals(Locale.getDefault())){
            // The codes use a hyphen, unlike Locale's own "zh_CN" form; a default of zh_TW yields
            // "zh-TW".
            languageString = "zh-CN";
        }else if(Locale.TAIWAN.equals(Locale.getDefault())){
            languageString = "zh-TW";
        }else{
            //默认为英文
            languageString = "en";
        }
    }
}
