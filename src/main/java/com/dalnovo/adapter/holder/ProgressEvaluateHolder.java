/*
 * Rating row for a ticket, showing either the score already given or a three-star input with a
 * send button. checkData, called with each fresh ticket model, picks the pane and, the first time
 * the ticket is unrated, fetches the one-star reasons from /Config/getConfig. Moving the stars
 * updates the label and shows the reason grid only at one star. Send posts /Ticket/feedback and,
 * on code 200, switches the row to the rated pane locally. The rated and configAsked flags belong
 * to the holder, so they persist for this holder instance across rebinds.
 */
package com.dalnovo.adapter.holder;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.dalnovo.CSSDK;
import com.dalnovo.adapter.EvaluateAdapter;
import com.dalnovo.control.EvaluateGridLayoutManager;
import com.dalnovo.control.StarBar;
import com.dalnovo.inf.JsonReqHandler;
import com.dalnovo.model.NetException;
import com.dalnovo.model.ReqFeedbackModel;
import com.dalnovo.model.TicketDetialFirstModle;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.tool.http.HttpUtil;
import com.dalnovo.utils.LoadingDialogHelper;
import com.dalnovo.utils.Logd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rating row of the progress list (ilong_ticket_evaluate): the given score, or the stars, the
 * reasons (one star only) and send, which posts /Ticket/feedback for the root ticket.
 */
public class ProgressEvaluateHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "ProgressEvaluateHolder";
    private Activity activity;
    private TicketDetialFirstModle mainData;
    private View llEva;
    private View llNotEva;
    private TextView tvEvDes;
    private TextView tvMyEva;
    private TextView tvMyEvaReason;
    private StarBar starBar;
    private RecyclerView reEvaluate;
    private EvaluateAdapter evAdapter;
    /**
     * Replaced by the config response; the span lookup reads this field, so it must refer to the
     * list the adapter shows.
     */
    private List<ReqFeedbackModel.DataBean.Feedback> evaluateDatas = new ArrayList<>();
    /**
     * Indexes 0, 1 and 2 hold the labels for one, two and three stars.
     */
    private String[] levels;
    /**
     * Once true it stays true for this holder; a later checkData with an empty score does not
     * clear it.
     */
    private boolean rated = false;
    /**
     * Makes getEVString run at most once per holder.
     */
    private boolean configAsked = false;

    public ProgressEvaluateHolder(View itemView, TicketDetialFirstModle mainData) {
        super(itemView);
        this.mainData = mainData;
        activity = (Activity) itemView.getContext();
        levels = new String[]{string("evaluate_worse"), string("evaluate_good"), string("evaluate_exellent")};
        llEva = find("ll_eva");
        llNotEva = find("ll_noteva");
        tvEvDes = (TextView) find("ilong_evaluate_describe");
        tvMyEva = (TextView) find("myeva");
        tvMyEvaReason = (TextView) find("myeva_reason");
        starBar = (StarBar) find("ilong_evaluate_star");
        reEvaluate = (RecyclerView) find("ilong_evaluate_list");
        evAdapter = new EvaluateAdapter(activity, evaluateDatas);
        // Six spans let a row hold three items of 2 spans, two of 3 or one of 6.
        GridLayoutManager manager = new EvaluateGridLayoutManager(activity, 6, GridLayoutManager.VERTICAL);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Rows of three on 6 spans; the last partial row shares the width.
                int remainder = evaluateDatas.size() % 3;
                // With 5 reasons the remainder is 2, so positions 0-2 take 2 spans each and
                // positions 3 and 4 take 6/2 = 3; with 4 reasons the last one takes all 6.
                if (remainder == 0 || position < evaluateDatas.size() - remainder) {
                    return 2;
                }
                return 6 / remainder;
            }
        });
        reEvaluate.setLayoutManager(manager);
        reEvaluate.setAdapter(evAdapter);
        // Starts at three stars, so the label starts at levels[2].
        starBar.setStarMark(3);
        tvEvDes.setText(levels[2]);
        starBar.setOnStarChangeListener(new StarBar.OnStarChangeListener() {
            @Override
            public void onStarChange(float mark) {
                // Clamped to 1-3 before indexing levels, so any mark stays inside the array.
                int level = Math.max(1, Math.min(3, (int) mark));
                tvEvDes.setText(levels[level - 1]);
                reEvaluate.setVisibility(level == 1 ? View.VISIBLE : View.GONE);
            }
        });
        find("ilong_evaluate_send").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEva();
            }
        });
    }

    public void checkData(TicketDetialFirstModle data) {
        mainData = data;
        String score = data.getData().getScore();
        if (!rated && score != null && score.length() > 0) {
            rated = true;
            // Scores "1" and "2" map to their own labels; any other non-empty score, such as "3"
            // or "5", shows the top label.
            int level = "1".equals(score) ? 1 : "2".equals(score) ? 2 : 3;
            tvMyEva.setText(levels[level - 1]);
            tvMyEvaReason.setVisibility(View.GONE);
        }
        // Runs on every call, so a rebound view gets the right pane even when rated was set
        // earlier.
        llEva.setVisibility(rated ? View.VISIBLE : View.GONE);
        llNotEva.setVisibility(rated ? View.GONE : View.VISIBLE);
        if (!rated && !configAsked) {
            configAsked = true;
            getEVString();
        }
    }

    private void submitEva() {
        // Sends the star mark as an integer; at one star at least one reason must be picked, and
        // the chosen ids are joined with commas, e.g. ids 2 and 5 give "2,5"; other marks send an
        // empty feedback.
        final float score = starBar.getStarMark();
        String url = CSSDK.getInstance().getApiUrl() + "/Ticket/feedback";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", CSSDK.getInstance().getToken());
        params.put("id", mainData.getData().getId());
        params.put("score", (int) score);
        String feedback = "";
        if (score == 1) {
            if (evAdapter.getSeletedFeed().size() == 0) {
                Toast.makeText(activity, ResUtil.getStringId(activity, "evaluate_choice"), Toast.LENGTH_LONG).show();
                return;
            }
            for (String s : evAdapter.getSeletedFeed()) {
                feedback += feedback.isEmpty() ? s : "," + s;
            }
        }
        params.put("feedback", feedback);
        Logd.d(TAG, "params=" + params);
        // The loading dialog is stopped in both the success and the failure callback.
        LoadingDialogHelper.startProgressDialog(activity);
        HttpUtil.newHttpsIntance(activity).httpsPost(activity, url, params, new JsonReqHandler(params, activity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                LoadingDialogHelper.stopProgressDialog();
                // Any code other than 200 leaves the row unrated and shows nothing.
                if (JSON.parseObject(content).getIntValue("code") != 200) {
                    return;
                }
                rated = true;
                // Copies the label now beside the stars rather than mapping the sent score again.
                tvMyEva.setText(tvEvDes.getText());
                if (score == 1) {
                    String feedString = "";
                    // Looks up each selected id among the loaded reasons and adds its name after a
                    // space, e.g. " Slow Rude"; ids with no match add nothing.
                    for (String s : evAdapter.getSeletedFeed()) {
                        for (ReqFeedbackModel.DataBean.Feedback f : evaluateDatas) {
                            if (f.getId().equals(s)) {
                                feedString += " " + f.getName();
                            }
                        }
                    }
                    tvMyEvaReason.setText(feedString);
                    tvMyEvaReason.setVisibility(View.VISIBLE);
                } else {
                    tvMyEvaReason.setVisibility(View.GONE);
                }
                llEva.setVisibility(View.VISIBLE);
                llNotEva.setVisibility(View.GONE);
                Toast.makeText(activity, ResUtil.getStringId(activity, "evaluate_success"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                exception.printStackTrace();
                LoadingDialogHelper.stopProgressDialog();
                Toast.makeText(activity, ResUtil.getStringId(activity, "network_anomaly"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getEVString() {
        String url = CSSDK.getInstance().getApiUrl() + "/Config/getConfig";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", CSSDK.getInstance().getToken());
        HttpUtil.newHttpsIntance(activity).httpsPost(activity, url, params, new JsonReqHandler(params, activity) {
            @Override
            public void ReqYes(Object reqObject, String content) {
                ReqFeedbackModel model = JSON.parseObject(content, ReqFeedbackModel.class);
                // Here the code is compared as the string "200"; a missing feedback list keeps the
                // reasons loaded before.
                if ("200".equals(model.getCode()) && model.getData().getFeedback() != null) {
                    // The field is reassigned so the span lookup counts the new list.
                    evaluateDatas = model.getData().getFeedback();
                    evAdapter.setDatas(evaluateDatas);
                    evAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void ReqNo(Object reqObject, NetException exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Views and strings are found by resource name through ResUtil with the activity.
     */
    private View find(String name) {
        return itemView.findViewById(ResUtil.getId(activity, name));
    }

    private String string(String name) {
        return activity.getString(ResUtil.getStringId(activity, name));
    }
}
