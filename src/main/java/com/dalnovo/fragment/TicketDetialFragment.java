/*
 * Loads the input form for one ticket class, shows it in a list, and sends the filled-in ticket to
 * the server. The ticket class comes from the "data" argument; bindData fetches the fields into
 * formList, and bindView hands them to the adapter. Each edit or added picture calls
 * onInputChanged, and the submit button is enabled only when isFormComplete passes. Submitting
 * goes submitText → (submitImg → douploadImg → doUploadAllImg → compressImg → uploadImg, if any
 * field holds pictures) → doPostMsg → postMsg. Pictures upload asynchronously and the form is
 * posted only after every counted picture field reports success. formList, uploadData, imgUploaded
 * and canSubmit are shared across these asynchronous steps.
 */
package com.dalnovo.fragment;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalnovo.CSSDK;
import com.dalnovo.activity.GeneralDialog;
import com.dalnovo.adapter.TicketDetialRecyclerAdapter;
import com.dalnovo.inf.JsonReqHandler;
import com.dalnovo.inf.QACallback;
import com.dalnovo.model.NetException;
import com.dalnovo.model.TicketForm;
import com.dalnovo.model.TicketModle;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.tool.Tool;
import com.dalnovo.tool.http.HttpUtil;
import com.dalnovo.utils.LoadingDialogHelper;
import com.dalnovo.utils.Logd;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

@TargetApi(19)
public class TicketDetialFragment extends BaseFragment {

    public static final String TAG = "TicketDetialFragment";
    private TicketDetialRecyclerAdapter formAdapter;
    private List<TicketForm> formList;
    private TicketModle tm;
    private GeneralDialog dialog;
    /**
     * Top-level request parameters for the apply call. It is never cleared, so keys from an
     * earlier attempt stay until the same key is written again.
     */
    private Map<String, Object> uploadData = new HashMap<>();
    /**
     * Counts picture fields whose pictures have all uploaded during the current submit. submitText
     * resets it to 0.
     */
    private int imgUploaded = 0;
    private Button btnSubmit;
    /**
     * Guards against a second submit while one is in flight. The click handler clears it, and the
     * response or failure callbacks set it again.
     */
    private boolean canSubmit = true;
    private Context context;
    private RecyclerView rvForm;
    /**
     * Set in initView so other screens can reach the live fragment.
     */
    public static TicketDetialFragment instance;
    private LinearLayoutManager lmgr;
    private TextView tvTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = mActivity;
        View view = inflater.inflate(ResUtil.getLayoutId(context, "ilong_frag_ticket_detial"), container, false);
        // The view is set up alike on a fresh creation and on a restore with saved state: the
        // arguments carry the ticket class, and the form is loaded again.
        if (savedInstanceState != null) {
            Logd.e(TAG, "TicketDetialFragment.savedInstanceState != null");
        }
        // dealTile must run before initView, because initView writes to tvTitle, which dealTile
        // looks up.
        dealTile(view);
        initView(view);
        bindData();
        return view;
    }

    /**
     * Wires the action bar. It hides the message area and sets a default title, which initView may
     * replace. The back arrow pops this fragment.
     */
    private void dealTile(View v) {
        ImageView actionBarBack = (ImageView) v.findViewById(ResUtil.getId(context, "actionBar_iv_back"));
        RelativeLayout rl = (RelativeLayout) v.findViewById(ResUtil.getId(context, "actionBar_rl_msg"));
        tvTitle = (TextView) v.findViewById(ResUtil.getId(context, "actionBar_tv_title"));
        rl.setVisibility(View.GONE);
        tvTitle.setText(ResUtil.getStringId(context, "myticket_detial"));

        actionBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backFragment();
            }

        });
    }

    /**
     * isFormComplete returns true only when every required field is filled, so the submit button
     * is enabled just in that case.
     */
    private void onInputChanged() {
        // Orange and enabled when complete, gray and disabled otherwise. This also runs after a
        // picture is added, not only after typing.
        if (isFormComplete()) {
            btnSubmit.setBackgroundResource(ResUtil.getDrawableId(context, "ilong_bg_orange"));
            btnSubmit.setEnabled(true);
        } else {
            btnSubmit.setBackgroundResource(ResUtil.getDrawableId(context, "ilong_bg_gray"));
            btnSubmit.setEnabled(false);
        }
    }

    private void initView(View view) {
        instance = this;
        // The fragment needs a TicketModle under the "data" argument; the id and pid sent to the
        // server come from it.
        tm = (TicketModle) getArguments().getSerializable("data");
        if(tm.getQuest_id_text() != null && tm.getQuest_id_text().length() > 0){
            tvTitle.setText(tm.getQuest_id_text());
        }
        rvForm = (RecyclerView) view.findViewById(ResUtil.getId(context, "rv_content"));
        btnSubmit = (Button) view.findViewById(ResUtil.getId(context, "btn"));
        // Starts disabled because no fields exist yet. It stays disabled until input makes the
        // form complete.
        btnSubmit.setEnabled(false);
        btnSubmit.setBackgroundResource(ResUtil.getDrawableId(context, "ilong_bg_gray"));
        TicketDetialRecyclerAdapter.OnItemTextChangedLsitener textChangedListener = new TicketDetialRecyclerAdapter.OnItemTextChangedLsitener() {
            @Override
            public void onTextChanged(CharSequence s) {
                onInputChanged();
            }
        };
        // The adapter starts with an empty list and gets the real fields in bindView once the
        // server answers.
        formAdapter = new TicketDetialRecyclerAdapter(mActivity, new ArrayList<TicketForm>(), textChangedListener);
        lmgr = new LinearLayoutManager(mActivity);
        rvForm.setLayoutManager(lmgr);
        rvForm.setAdapter(formAdapter);
    }

    private void bindData() {
        String url = CSSDK.getInstance().getApiUrl() + "/Ticket/form";
        Map<String, Object> params = new HashMap<>();
        params.put("token", CSSDK.getInstance().getToken());
        params.put("id", tm.getId());
        // pid is sent only when the ticket model's isAdd flag is set. postMsg applies the same
        // rule.
        if (tm.isAdd)
            params.put("pid", tm.getPid());
        Logd.i(TAG, "params=" + params);
        // The progress dialog is closed in both ReqYes and ReqNo.
        LoadingDialogHelper.startProgressDialog(mActivity);
        HttpUtil.newHttpsIntance(mActivity).httpsGet(mActivity, url, params, new JsonReqHandler(params, mActivity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                JSONObject jsonObject = JSON.parseObject(content);
                Logd.i("ImJsonHttpResponseHandler", content);
                // formList stays null until this response arrives. Methods that loop over it, such
                // as isFormComplete and submitText, run only after this point.
                formList = JSON.parseArray(jsonObject.get("data").toString(), TicketForm.class);
                bindView();
                LoadingDialogHelper.stopProgressDialog();
                // An empty list still reaches bindView and the adapter, so the screen shows no
                // fields and the submit button stays disabled.
                if (formList.size() == 0) {
                    // fromlist为空时，提示无需填写
                    Toast.makeText(mActivity, ResUtil.getStringId(context, "ticket_notUpload"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                LoadingDialogHelper.stopProgressDialog();
                // 提示网络异常
                Toast.makeText(mActivity, ResUtil.getStringId(context, "network_anomaly"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindView() {
        for (int i = 0; i < formList.size(); i++) {
            // The index doubles as the request code for the picture picker. Field 0 gets 1000 and
            // field 2 gets 1002, and onImgSelected matches the returned request code against it.
            formList.get(i).setIndex(1000 + i);
            // A field without a type cannot be routed by submitText or isFormComplete. Because of
            // that, the whole form is dropped and the screen closes before setData is ever called.
            if(formList.get(i).getType() == null){
                Toast.makeText(context, ResUtil.getStringId(context, "ilong_ticket_detail_error"), Toast.LENGTH_SHORT).show();
                backFragment();
                return;
            }
        }
        formAdapter.setData(formList);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canSubmit blocks repeated taps. It goes back to true in postMsg's response
                // handlers, or when a picture's upload fails.
                if (canSubmit) {
                    // submitText only starts the uploads and the post, so the dialog closes right
                    // away. postMsg's success and failure handlers close it again later.
                    LoadingDialogHelper.startProgressDialog(mActivity);
                    submitText();
                    LoadingDialogHelper.stopProgressDialog();
                    canSubmit = false;
                }
            }
        });
    }

    private void submitText() {
        // Resets the per-submit counter before any upload callback can increment it.
        imgUploaded = 0;
        Map<String, Object> mapContent = new HashMap<>();
        int imgTotal = 0;
        for (int i = 0; i < formList.size(); i++) {
            TicketForm form = formList.get(i);
            String type = form.getType();
            // Type "3" fields are left out of the text map; douploadImg fills in their values
            // later.
            if (!type.equals("3")) {
                String key = form.getId();
                // The "contact" value goes to the top level of the request. Every other
                // non-picture field is collected into mapContent, which is later sent as one JSON
                // string under "content".
                if (key.equals("contact")) {
                    uploadData.put(key, form.getInputStr());
                } else {
                    mapContent.put(key, form.getInputStr());
                }
            }
            // A field counts as holding pictures when its list has more than one entry, meaning at
            // least one path besides the adapter's marker. For example, [p1, TYPE_FLAG] counts,
            // while [TYPE_FLAG] alone does not.
            if (form.getImgList() != null && form.getImgList().size() > 1) {
                imgTotal++;
            }
        }

        // With no pictures, the content is serialized and posted at once. Otherwise it is
        // serialized only after every counted field has uploaded.
        if (imgTotal == 0) {
            // 无需上传图片时，直接提交后续表单
            uploadData.put("content", JSON.toJSONString(mapContent));
            doPostMsg();
        } else {
            submitImg(imgTotal, mapContent);
        }
    }

    /**
     * Starts one upload batch per type "3" field. All batches share mapData, so each returned
     * value lands in the same content map.
     */
    private void submitImg(int imgTotal, Map<String, Object> mapData) {
        for (int i = 0; i < formList.size(); i++) {
            TicketForm form = formList.get(i);
            String type = form.getType();
            if (type.equals("3")) {
                douploadImg(form, imgTotal, mapData);
            }
        }
    }

    /**
     * Runs once per picture field. Its success callback fires after every picture in that field
     * has uploaded, with a comma-joined string of the server's returned values.
     */
    private void douploadImg(TicketForm form, final int imgTotal, final Map<String, Object> mapData) {
        final String key = form.getId();
        doUploadAllImg(form.getImgList(), new QACallback() {
            @Override
            public void onSuccess(Object o) {
                Logd.e(TAG, "上传图片返回：" + o.toString());
                imgUploaded++;
                // A field whose id is "pictures" is sent at the top level. Other picture fields go
                // inside the content map.
                if (key.equals("pictures")) {
                    uploadData.put(key, o.toString());
                } else {
                    mapData.put(key, o.toString());
                }
                // Only the callback that brings imgUploaded up to imgTotal serializes the content
                // and posts. With imgTotal = 2, the first callback only logs and the second one
                // posts.
                if (imgUploaded == imgTotal) {
                    Logd.e(TAG, "start upload msg !");
                    uploadData.put("content", JSON.toJSONString(mapData));
                    // 图片全部上传成功，开始上传后续表单
                    doPostMsg();
                }else{
                    Logd.e(TAG, "imgUploaded: " + imgUploaded+", " +imgTotal);
                }
            }

            @Override
            public void onFail(Object o) {
                // Re-arms the submit button so the user can retry. imgUploaded is reset by the
                // next submitText.
                LoadingDialogHelper.stopProgressDialog();
                canSubmit = true;
                if ("compress error".equals(o)) {
                    showDialog("压缩失败", getResources().getDrawable(ResUtil.getDrawableId(context, "icon_warn")));
                }
                showDialog("上传失败", getResources().getDrawable(ResUtil.getDrawableId(context, "icon_warn")));
            }

        });
    }

    /**
     * Walks every field rather than stopping at the first gap; any missing required field makes
     * the result false. Fields whose must value is not "1" are never checked.
     */
    private boolean isFormComplete() {
        boolean valid = true;
        for (int i = 0; i < formList.size(); i++) {
            TicketForm form = formList.get(i);
            String required = form.getMust();
            String input = form.getInputStr();
            // 1为必填项
            if (required.equals("1")) {
                if (input == null || input.trim().length() == 0) {
                    // A required picture field with no text still passes when it holds at least
                    // one picture, meaning at least two list entries counting the marker.
                    if (form.getType().equals("3")) {
                        // 如果有图片逻辑不满足，就不能提交。
                        if (form.getImgList() == null || form.getImgList().size() < 2) {
                            valid = false;
                        }
                    } else {
                        valid = false;
                    }
                }
            }

        }
        return valid;
    }

    private boolean vreifyData(String dataString, String must) {
        if(must.equals("1") && (dataString.isEmpty() || dataString.trim().equals(""))){
            return false;
        }
        return true;
    }


    /**
     * Adds the two class levels and the token just before sending. pid is the first level and id
     * the second.
     */
    private void doPostMsg() {
        uploadData.put("quest_class_lv1", tm.getPid());
        uploadData.put("quest_class_lv2", tm.getId());
        uploadData.put("token", CSSDK.getInstance().getToken());
        postMsg();
    }

    private void postMsg() {
        String url = CSSDK.getInstance().getApiUrl() + "/Ticket/apply";
        // Adds pid here as well, keyed on the same isAdd flag bindData uses.
        if (tm.isAdd) {
            uploadData.put("pid", tm.getPid());
        }
        Logd.e(TAG, uploadData.toString());
        HttpUtil.newHttpsIntance(mActivity).httpsPost(mActivity, url, uploadData, new JsonReqHandler(uploadData, mActivity) {

            @Override
            public void ReqYes(Object reqObject, String content) {
                Logd.i("" + reqObject);
                Logd.i(content);
                try {
                    org.json.JSONObject jsonObj = new org.json.JSONObject(content);
                    int code = jsonObj.getInt("code");
                    // Only a code of 200 counts as success. Any other code shows the failure
                    // dialog and re-arms the button.
                    if (code == 200) {
                        LoadingDialogHelper.stopProgressDialog();
                        showDialog(getResources().getString(ResUtil.getStringId(context, "ticket_success")), getResources().getDrawable(ResUtil.getDrawableId(context, "icon_success")));
                        // Clears the whole back stack, then asks MainFragment's live instance to
                        // load page 2.
                        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        MainFragment.instance.loadFragment(2);
                        canSubmit = true;
                    } else {
                        LoadingDialogHelper.stopProgressDialog();
                        showDialog(getResources().getString(ResUtil.getStringId(context, "ticket_failed")), getResources().getDrawable(ResUtil.getDrawableId(context, "icon_warn")));
                        canSubmit = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that isn't valid JSON or has no integer code is handled like a
                    // network failure.
                    ReqNo(reqObject, new NetException(String.valueOf(e.getMessage()), e));
                }
            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                exception.printStackTrace();
                showDialog(getResources().getString(ResUtil.getStringId(context, "ticket_failed")), getResources().getDrawable(ResUtil.getDrawableId(context, "icon_warn")));
                LoadingDialogHelper.stopProgressDialog();
                canSubmit = true;
            }

        });
    }

    /**
     * Sends one compressed file together with the token. On a 200 code, the callback gets the
     * "data" string; any other outcome goes to onFail.
     */
    private void uploadImg(File file, final QACallback callback) {
        String url = CSSDK.getInstance().getApiUrl() + "/Ticket/uploadImg";
        Map<String, Object> upImg = new HashMap<>();
        upImg.put("pic", file);
        upImg.put("token", CSSDK.getInstance().getToken());
        HttpUtil.newHttpsIntance(mActivity).httpsPost(mActivity, url, upImg, new JsonReqHandler(upImg, mActivity) {

            @Override
            public void ReqYes(Object reqObject, String content) {
                Logd.i("" + reqObject);
                Logd.i(content);
                try {
                    org.json.JSONObject jsonObj = new org.json.JSONObject(content);
                    int code = jsonObj.getInt("code");
                    if (code == 200) {
                        callback.onSuccess(jsonObj.getString("data"));
                    } else {
                        // A non-200 code is reported with an empty string, while parse and network
                        // errors pass the exception itself.
                        callback.onFail("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail(e);
                }
            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                exception.printStackTrace();
                callback.onFail(exception);
            }

        });
    }
    /**
     * Blocking variant. If compression throws, it logs the error and returns the original file, so
     * the caller always gets a file to send.
     */
    public File compressImg(File original){
        Logd.i("原图");
        Logd.i(original.length() / 1024 + "kb");
        File compressedImage;
        try{
            compressedImage = Compressor.getDefault(mActivity).compressToFile(original);
            Logd.i("压缩后图");
            Logd.i(compressedImage.length() / 1024 + "kb");
            return compressedImage;
        }catch (Exception e){
            Logd.e(TAG, "图片压缩失败:\n" + e.toString());
            return original;
        }
    }

    /**
     * Compresses on the io scheduler and delivers the result to onNext on the main thread. Errors
     * are only printed, so onNext is never called for that file.
     */
    public void compressImg(File original, Action1<? super File> onNext){
        Logd.i("压缩");
        Compressor.getDefault(mActivity)
                .compressToFileAsObservable(original)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    public interface OnImgChanged{
        public void onChanged();
    }

    /**
     * The lock covers only the loop that starts compression. The upload callbacks
     * run later, outside the lock; each call counts its own uploads, so fields don't mix.
     */
    private synchronized void doUploadAllImg(List<String> imgUriList, final QACallback callback){
        // A one-element array lets the anonymous callbacks increment a counter shared by all
        // pictures of this field.
        final int[] imgNum = {0};
        // The minus one leaves out the "type_flag" marker, e.g. [p1, p2, "type_flag"] gives 2. The
        // marker is also never uploaded; every other entry is a picture's path.
        final int totalNum = imgUriList.size() - 1;
        final StringBuffer imgsString = new StringBuffer();
        Logd.i("共有"+imgUriList.size());
        for (String imgPath : imgUriList) {
            Logd.i("imgPath: " + imgPath);
            // The marker entry is skipped here, so only real paths are compressed and uploaded.
            if (!TicketDetialRecyclerAdapter.TYPE_FLAG.equals(imgPath)) {
                final File original = new File(imgPath);
                Logd.i(imgPath + ", " + original.length());
                compressImg(original, new Action1<File>() {
                    @Override
                    public void call(File file) {
                        Logd.e(TAG, "file upload success, length: " + file.length()/1000 + "kb");
                        Logd.e(TAG, file.getAbsolutePath());
                        uploadImg(file, new QACallback() {
                            @Override
                            public void onSuccess(Object o) {
                                imgNum[0]++;
                                Logd.i(TAG, "已上传" + imgNum[0]);
                                // The first returned value is written without a leading comma.
                                // Later values are prefixed with one, so "a" and "b" become "a,b".
                                if(imgNum[0]==1){
                                    imgsString.append(o);
                                }else{
                                    imgsString.append(",");
                                    imgsString.append(o);
                                }
                                // The joined string is delivered only once every real picture has
                                // succeeded. Uploads finish in any order, so the order in the
                                // string follows completion, not the list.
                                if (imgNum[0] == totalNum) {
                                    Logd.i(TAG, "回调成功");
                                    callback.onSuccess(imgsString);
                                }
                            }

                            @Override
                            public void onFail(Object o) {
                                // The failure is reported, not counted, so the form is not posted.
                                callback.onFail(o);
                            }
                        });
                    }
                });
            }
        }
    }



    /**
     * Builds a dialog with no title or button, showing the message and icon. A tap outside closes
     * it.
     */
    private void showDialog(String result, Drawable imgDrawable) {
        dialog = new GeneralDialog(mActivity);
        dialog.setMessage(result);
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.hideTitle();
        dialog.hideBtn();
        dialog.setTipImage(imgDrawable);
        dialog.setCloseTime(2000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result returns without changes, so the form is left untouched.
        if (data == null) {
            return;
        }
        Uri uri = data.getData();
        String picturePath = Tool.uriToPath(mActivity, uri);
        Logd.i("picturePath：" + picturePath);
        // GIFs are rejected before the file is opened.
        if (picturePath.endsWith(".gif")) {
            Toast.makeText(mActivity, ResUtil.getStringId(context, "image_nogif"), Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(picturePath);
        // File.length() also returns 0 for a path that doesn't exist, so missing files are
        // rejected here too.
        if (file.length() == 0) {
            Toast.makeText(mActivity, ResUtil.getStringId(context, "image_question"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only .jpg, .png and .jpeg endings are accepted, and the check is case-sensitive.
        if (!(picturePath.endsWith(".jpg") || picturePath.endsWith(".png") || picturePath.endsWith(".jpeg"))) {
            Toast.makeText(mActivity, ResUtil.getStringId(context, "image_choice"), Toast.LENGTH_SHORT).show();
        } else {
            onImgSelected(requestCode, picturePath);
        }
    }

    private void onImgSelected(int requestCode, String uri) {
        for (int i = 0; i < formList.size(); i++) {
            TicketForm form = formList.get(i);
            // The request code is the picker's 1000-based field index set in bindView, so only the
            // field that opened the picker gets the picture.
            if(form.getIndex() == requestCode){

                // 添加图片，更新imgList.
                List<String> list = form.getImgList();
                // Moving the marker to the end keeps it last. [p1, TYPE_FLAG] plus p2 becomes [p1,
                // p2, TYPE_FLAG], which is the layout the size checks and the minus one in
                // doUploadAllImg expect.
                list.remove(TicketDetialRecyclerAdapter.TYPE_FLAG);
                list.add(uri);
                list.add(TicketDetialRecyclerAdapter.TYPE_FLAG);

                // 更新view.
                onInputChanged();
                // 刷新recyclerView
                formAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hides the soft keyboard first so it doesn't stay open over the previous screen.
     */
    private void backFragment() {
        // Hide the soft keyboard.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), 0);
        }
        // Pops only the top back-stack entry, unlike the full clear after a successful submit.
        getFragmentManager().popBackStack();
    }
}
