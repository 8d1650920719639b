/*
 * Shows one support ticket, whose id comes from the fragment arguments, and lets the user rate it
 * with one to three stars. onCreateView registers for messages, builds the views in initView, then
 * calls bindData. bindData fetches the ticket detail over HTTPS GET, and its dealSubTitle step
 * calls getEVString for status "0" or "2" to load the reason options into evaluateDatas. The send
 * button runs submitEva and then doSubmit, which posts the rating and, on code 200, replaces the
 * rating form (llNotEva) with the result panel (llEva). Each request starts the loading dialog,
 * and its callbacks stop it.
 */
package com.dalnovo.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalnovo.CSSDK;
import com.dalnovo.adapter.EvaluateAdapter;
import com.dalnovo.adapter.TicketImgRecyclerAdapter;
import com.dalnovo.control.EvaluateGridLayoutManager;
import com.dalnovo.control.StarBar;
import com.dalnovo.inf.JsonReqHandler;
import com.dalnovo.model.NetException;
import com.dalnovo.model.ReqFeedbackModel;
import com.dalnovo.model.TicketDetialModle;
import com.dalnovo.tool.ResUtil;
import com.dalnovo.tool.http.HttpUtil;
import com.dalnovo.utils.LoadingDialogHelper;
import com.dalnovo.utils.Logd;
import com.dalnovo.utils.MsgHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.activity.ImagePagerActivity;

public class MyTicketDetialFragment extends BaseFragment {

	/**
	 * The server sends the ticket status as a string, so dealSubTitle and bindData compare these
	 * codes with equals rather than as numbers.
	 */
	public static final String STATUE_CODE_NOTDEAL = "0";
	public static final String STATUE_CODE_DEALING = "1";
	public static final String STATUE_CODE_FINISHED = "2";

	/**
	 * These are filled from string resources in onCreateView before initView runs; initEva needs
	 * that order, because it shows EVALUATE_LEVEL_3 as the default description.
	 */
	public String EVALUATE_LEVEL_1 ;
	public String EVALUATE_LEVEL_2 ;
	public String EVALUATE_LEVEL_3 ;

	private static final String TAG = "MyTicketDetialFragment";
	private TextView tvContact;
	private TextView tvMyContent;
	private TextView tvResponse;
	private TextView msgNumb;

	private LinearLayout llResult;

	private RecyclerView recycler;

	private TicketImgRecyclerAdapter adapter;

	public static MyTicketDetialFragment instance;

	private RecyclerView reEvaluate;
	private EvaluateAdapter evAdapter;
	private StarBar starBar;
	private LinearLayout llEva;
	private LinearLayout llNotEva;
	private TextView tvEvDes;
	private TextView tvMyEva;
	private TextView tvMyEvaReason;
	private String id;
	/**
	 * This one list is shared by the image adapter, bindData (which only appends to it) and
	 * imageOnClik (which passes it to the pager), so all three always see the same URLs.
	 */
	private List<String> imgUrls = new ArrayList<String>();
	/**
	 * The span lookup, evAdapter and doSubmit's name lookup all read this field; getEVString
	 * replaces the reference with the server's list, and later reads of the field see the new
	 * list.
	 */
	private ArrayList<ReqFeedbackModel.DataBean.Feedback> evaluateDatas = new ArrayList<>();
	private Context context;
	GridLayoutManager reGridLayoutManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = mActivity;
		View view = inflater.inflate(
				ResUtil.getLayoutId(context, "ilong_frag_myticket_detial"),
				container, false);
		// The arguments must carry the ticket id under "id"; it is sent in both the view request
		// and the feedback request.
		id = getArguments().getString("id");
		EVALUATE_LEVEL_1 = context.getResources().getString(ResUtil.getStringId(context, "evaluate_worse"));
		EVALUATE_LEVEL_2 = context.getResources().getString(ResUtil.getStringId(context, "evaluate_good"));
		EVALUATE_LEVEL_3 = context.getResources().getString(ResUtil.getStringId(context, "evaluate_exellent"));
		// Registering routes message counts to onMsgReceived.
		MsgHelper.getInstance().addMsgReceiver(this);
		initView(view);
		bindData(view, id);
		return view;
	}

	/**
	 * to deal standard title
	 * 
	 * @param v
	 */
	private void dealTitle(View v) {
		TextView title = (TextView) v.findViewById(ResUtil.getId(context, "actionBar_tv_title"));
		ImageView ivBack = (ImageView) v.findViewById(ResUtil.getId(context, "actionBar_iv_back"));
		ImageView ivMessage = (ImageView) v.findViewById(ResUtil.getId(context, "actionBar_iv_message"));

		title.setText(ResUtil.getStringId(context, "myticket_detial"));
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The count is only logged; popBackStackImmediate returns to the previous fragment
				// at once.
				int fragCount = mActivity.getFragmentManager()
				.getBackStackEntryCount();
				Logd.i("回退之前数量：" + fragCount);
				getFragmentManager().popBackStackImmediate();
			}
		});

		// The message area of the action bar is hidden, and msgNumb is never bound, so
		// onMsgReceived returns early.
		v.findViewById(ResUtil.getId(context, "actionBar_rl_msg")).setVisibility(View.GONE);
	}

	/**
	 * deal detial title
	 * 
	 * @param v
	 */
	private void dealSubTitle(View v, String quest, String time, String statusString,
			String status) {
		TextView quest_class_lv2_text = (TextView) v.findViewById(ResUtil.getId(context, "tv_ticket"));
		TextView create_time = (TextView) v.findViewById(ResUtil.getId(context, "tv_time"));
		TextView status_text = (TextView) v.findViewById(ResUtil.getId(context, "tv_dealResult"));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The create time is a string of Unix seconds, scaled to milliseconds: "1500000000"
		// becomes 1500000000000. Text that is not a number throws here, and the exception reaches
		// bindData's catch.
		String timeString = format.format(Long.parseLong(time) * 1000); // standard
																		// time
		quest_class_lv2_text.setText(quest);
		create_time.setText(timeString);
		status_text.setText(statusString);

		// Status decides the panels: "0" hides both the result and the evaluation panels, "1"
		// hides only the result, and "2" shows the result but hides llEva until bindData finds an
		// existing score. Other values change only the text.
		if (status.equals(STATUE_CODE_NOTDEAL)) {
			status_text.setTextColor(getResources().getColor(ResUtil.getColorId(context, "colorNotDeal")));
			llResult.setVisibility(View.GONE);
			llEva.setVisibility(View.GONE); // nodeal not
											// evaluate
			getEVString();
		} else if (status.equals(STATUE_CODE_DEALING)) {
			status_text.setTextColor(getResources().getColor(ResUtil.getColorId(context, "colorIsDealing")));
			llResult.setVisibility(View.GONE);
		} else if (status.equals(STATUE_CODE_FINISHED)) {
			status_text.setTextColor(getResources().getColor(ResUtil.getColorId(context, "colorFinish")));
			llResult.setVisibility(View.VISIBLE);
			llEva.setVisibility(View.GONE); // if is finish,to
											// decide if is
											// evaluate
			getEVString();
		}
	}

	private void initView(View v) {
		// Static reference to the most recently created view of this fragment, cleared when it is
		// destroyed.
		instance = this;

		tvContact = (TextView) v.findViewById(ResUtil.getId(context, "tv_contact"));
		tvMyContent = (TextView) v.findViewById(ResUtil.getId(context, "tv_mycontent"));
		tvResponse = (TextView) v.findViewById(ResUtil.getId(context, "tv_response"));
		llResult = (LinearLayout) v.findViewById(ResUtil.getId(context, "ll_result"));

		recycler = (RecyclerView) v.findViewById(ResUtil.getId(context, "rv_img"));
		adapter = new TicketImgRecyclerAdapter(mActivity, imgUrls, false);
		// Five images per row in a vertical grid.
		GridLayoutManager mgr = new GridLayoutManager(mActivity, 5,
				GridLayoutManager.VERTICAL, false);
		recycler.setLayoutManager(mgr);
		recycler.setAdapter(adapter);

		adapter.setOnItemClickLitener(new TicketImgRecyclerAdapter.OnItemClickLitener() {

			@Override
			public void onTextClick(String uri) {
			}

			@Override
			public void onImageClick(String uri) {
				// Tapping a picture opens the full-screen pager at that picture.
				imageOnClik(uri);
			}

			@Override
			public void onDelCick(String uri) {
			}
		});

		initEva(v);
		dealTitle(v);
	}

	/**
	 * to init evaluate's view and data
	 * 
	 * @param v
	 */
	private void initEva(View v) {
		llEva = (LinearLayout) v.findViewById(ResUtil.getId(context, "ll_eva")); // show
																	// evaluate
																	// view
		llNotEva = (LinearLayout) v.findViewById(ResUtil.getId(context, "ll_noteva"));
		tvEvDes = (TextView) v.findViewById(ResUtil.getId(context, "ilong_evaluate_describe"));
		starBar = (StarBar) v.findViewById(ResUtil.getId(context, "ilong_evaluate_star"));
		reEvaluate = (RecyclerView) v.findViewById(ResUtil.getId(context, "ilong_evaluate_list"));
		evAdapter = new EvaluateAdapter(mActivity, evaluateDatas);

		tvMyEva = (TextView) v.findViewById(ResUtil.getId(context, "myeva"));
		tvMyEvaReason = (TextView) v.findViewById(ResUtil.getId(context, "myeva_reason"));

		// set GridLayoutManager cell position
		reGridLayoutManager = new EvaluateGridLayoutManager(mActivity, 6,
				GridLayoutManager.VERTICAL);
		reGridLayoutManager
				.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						// Example with 5 reasons: row is 1 and remainder is 2, so positions 0–2
						// get span 2 and positions 3 and 4 get 6/2 = 3 each. With 4 reasons,
						// position 3 gets span 6 and fills its row alone. With 3, every position
						// gets span 2.
						int row = evaluateDatas.size() / 3;
						int remainder = evaluateDatas.size() % 3;
						if (row > 0 && position < evaluateDatas.size() - remainder) {
							return 2;
						}
						if (remainder == 0) {
							return 2;
						} else {
							return 6 / remainder;
						}
					}
				});

		reEvaluate.setLayoutManager(reGridLayoutManager);
		reEvaluate.setAdapter(evAdapter);

		// The form starts at three stars; the reason list keeps its layout visibility until the
		// mark changes.
		starBar.setStarMark(3);// set default start mark
		tvEvDes.setText(EVALUATE_LEVEL_3);// default Exellent

		// start bar change observe
		starBar.setOnStarChangeListener(new StarBar.OnStarChangeListener() {

			@Override
			public void onStarChange(float mark) {

				// show different data according to the score
				if ((int) mark == 1) {
					tvEvDes.setText(EVALUATE_LEVEL_1);
					reEvaluate.setVisibility(View.VISIBLE);
				} else if ((int) mark == 2) {
					tvEvDes.setText(EVALUATE_LEVEL_2);
					reEvaluate.setVisibility(View.GONE);
				} else if ((int) mark == 3) {
					tvEvDes.setText(EVALUATE_LEVEL_3);
					reEvaluate.setVisibility(View.GONE);
				}
			}
		});

		v.findViewById(ResUtil.getId(context, "ilong_evaluate_send")).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						submitEva();
					}
				});
	}

	private void doSubmit(final String url,
			Map<String, Object> params, String feedback ) {
		// The feedback is added to the caller's map, so the request carries token, id, score and
		// feedback together.
		params.put("feedback", feedback);
		Logd.d("doSubmit", "params=" + params.toString());
		LoadingDialogHelper.startProgressDialog(mActivity);
		HttpUtil
				.newHttpsIntance(mActivity)
				.httpsPost(
						mActivity,
						url,
						params,
						new JsonReqHandler(params,mActivity) {

							@Override
							public void ReqYes(Object reqObject, String content) {
								Logd.i("" + reqObject);
								// A body that does not parse counts as a failure, as any code but 200 does.
								JSONObject jsonObj = null;
								try {
									jsonObj = JSON.parseObject(content);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// getIntValue yields 0 when "code" is missing, which also counts
								// as a failure.
								int code = jsonObj == null ? 0 : jsonObj.getIntValue("code");
								if (code == 200) {
									llEva.setVisibility(View.VISIBLE); // show evaluate
																		// finish ui
									tvMyEva.setText(tvEvDes.getText());

									// The reason text is rebuilt from the star mark at response
									// time. Each selected id is looked up in evaluateDatas, and
									// each match adds a space and its name: two matches give "
									// nameA nameB", in selection order.
									if ((int) starBar.getStarMark() == 1) { // show
																		// evaluate
																		// detial
										String feedString = "";
										for (String s : evAdapter.getSeletedFeed()) {
											for (ReqFeedbackModel.DataBean.Feedback feedback : evaluateDatas) {
												if (feedback.getId().equals(s)) {
													feedString += " "
															+ feedback.getName();

												}
											}
										}
										tvMyEvaReason.setText(feedString);
									} else {
										// For two or three stars no reasons are sent, so their
										// text view is hidden.
										tvMyEvaReason.setVisibility(View.GONE);
									}
									llEva.setVisibility(View.VISIBLE);
									llNotEva.setVisibility(View.GONE); // evaluate
																		// fresh
																		// status
									LoadingDialogHelper.stopProgressDialog();

									Toast.makeText(context,
											ResUtil.getStringId(context, "evaluate_success"), Toast.LENGTH_SHORT).show();
								} else {
									LoadingDialogHelper.stopProgressDialog();
									Toast.makeText(context,
										ResUtil.getStringId(context, "network_anomaly"), Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void ReqNo(Object reqObject, NetException exception) {
								exception.printStackTrace();
								LoadingDialogHelper.stopProgressDialog();
								Toast.makeText(context,
									ResUtil.getStringId(context, "network_anomaly"), Toast.LENGTH_SHORT).show();
							}
						});
	}

	/**
	 * Ticket evaluate
	 */
	private void submitEva() {
		float score = starBar.getStarMark();
		// The score is sent as the truncated star mark.
		String url = CSSDK.getInstance().getApiUrl() + "/Ticket/feedback";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", CSSDK.getInstance().getToken());
		params.put("id", id);
		params.put("score", (int) score);

		String feedback = "";
		// Only a score of 1 needs reasons; the mark is truncated as for its description, so 1.5
		// counts as 1. At least one must be chosen, and their ids are joined with commas: "3" and
		// "7" become "3,7". Other scores send an empty feedback string.
		if ((int) score == 1) {
			if (evAdapter.getSeletedFeed() == null
					|| evAdapter.getSeletedFeed().size() == 0) {
				Toast.makeText(context, ResUtil.getStringId(context, "evaluate_choice"),
						Toast.LENGTH_LONG).show();
				return;
			} else {
				for (String s : evAdapter.getSeletedFeed()) {
					if (!feedback.equals("")) {
						feedback += "," + s;

					} else {
						feedback = s;
					}
				}
			}
		}
		Logd.e("submitEva", "score isnot 1 ....");
		doSubmit(url, params, feedback);
	}

	/**
	 * Get detial ticket
	 * 
	 * @param v
	 * @param id
	 */
	private void bindData(final View v, String id) {
		// The ticket view is requested with the session token and the ticket id.
		String url = CSSDK.getInstance().getApiUrl() + "/Ticket/view";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", CSSDK.getInstance().getToken());
		params.put("id", id);

		LoadingDialogHelper.startProgressDialog(mActivity);
		HttpUtil.newHttpsIntance(mActivity).httpsGet(mActivity, url, params,
				new JsonReqHandler(params,mActivity) {

					@Override
					public void ReqYes(Object reqObject, String content) {
						try {
							Logd.i(content);
							// The ticket model is parsed from the response's "data" field. Any
							// failure here, such as content that is not JSON or a missing field,
							// jumps to the catch, which only prints; views filled before the
							// failure stay filled, and the finally block still closes the dialog.
							JSONObject jsonObject = JSON.parseObject(content);
							TicketDetialModle ticket = JSON.parseObject(
									jsonObject.getString("data"),
									TicketDetialModle.class);
							Logd.i(ticket.toString());

							dealSubTitle(v, ticket.getQuest_class_lv2_text(),
									ticket.getCreate_time(),
									ticket.getStatus_text(),
									ticket.getStatus());

							// The ticket's content is itself a JSON string, and only its "detail"
							// field is shown.
							JSONObject contentObj = JSON.parseObject(ticket.getContent());

							tvMyContent.setText(contentObj.getString("detail"));
							tvContact.setText(ticket.getContact());
							tvResponse.setText(ticket.getResponse());

							for (String string : ticket.getPictures()) {
								// A picture path without an "http" prefix gets "https:" prepended,
								// so a protocol-relative path beginning with "//" becomes an https
								// URL. Paths that already start with "http" are kept as they are.
								if (!string.startsWith("http")) {
									imgUrls.add("https:" + string);
								} else {
									imgUrls.add(string);
								}
							}

							// The picture grid is shown only when at least one picture was
							// returned.
							if (imgUrls.size() != 0) {
								recycler.setVisibility(View.VISIBLE);
								adapter.setData(imgUrls);
							} else {
								recycler.setVisibility(View.GONE);
							}

							// show the existing evaluation of a finished ticket
							if (ticket.getStatus().equals(STATUE_CODE_FINISHED)) {
								Logd.i("评价：" + ticket.getScore());
								if (!ticket.getScore().equals("")) {
									String myEvaString = "";
									
									if (ticket.getScore().equals("1")) {
										myEvaString = EVALUATE_LEVEL_1;
									} else if (ticket.getScore().equals("2")) {
										myEvaString = EVALUATE_LEVEL_2;
									} else if (ticket.getScore().equals("3")) {
										myEvaString = EVALUATE_LEVEL_3;
									}

									tvMyEva.setText(myEvaString);
									String feedback = "";

									if (ticket.getFeedback() != null) {
										for (String string : ticket.getFeedback()) {
											feedback += " " + string;
										}
									}

									tvMyEvaReason.setText(feedback);
									llEva.setVisibility(View.VISIBLE);
									llNotEva.setVisibility(View.GONE);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}finally{
							LoadingDialogHelper.stopProgressDialog();
						}
					}

					@Override
					public void ReqNo(Object reqObject, NetException exception) {
						LoadingDialogHelper.stopProgressDialog();
					}

				});
	}

	/**
	 * Posts to the config endpoint for the list of reasons a low score can cite. On code "200" the
	 * list replaces evaluateDatas and is handed to evAdapter. If the cast to ArrayList throws, the
	 * catch keeps the previous list.
	 */
	public void getEVString() {
		String url = CSSDK.getInstance().getApiUrl() + "/Config/getConfig";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", CSSDK.getInstance().getToken());

		LoadingDialogHelper.startProgressDialog(mActivity);
		HttpUtil.newHttpsIntance(mActivity).httpsPost(mActivity, url, params,
				new JsonReqHandler(params,mActivity) {
					@Override
					public void ReqYes(Object reqObject, String content) {
						ReqFeedbackModel feedbackModel = JSON.parseObject(content, ReqFeedbackModel.class);
						Logd.i("----------" + content);
						if (feedbackModel.getCode().equals("200")) {
							try {
								// Reassigning the field rather than filling the old list is why
								// the span lookup and doSubmit read evaluateDatas each time
								// instead of keeping a copy.
								evaluateDatas = (ArrayList<ReqFeedbackModel.DataBean.Feedback>) feedbackModel.getData().getFeedback();
								evAdapter.setDatas(evaluateDatas);
								evAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}finally{
								LoadingDialogHelper.stopProgressDialog();
							}
						}
					}

					@Override
					public void ReqNo(Object reqObject, NetException exception) {
						exception.printStackTrace();
						LoadingDialogHelper.stopProgressDialog();
					}
				});
	}

	@Override
	public void onMsgReceived(Object object) {
		super.onMsgReceived(object);
		// the message counter view is not bound in this fragment
		if (msgNumb == null) {
			return;
		}
		msgNumb.setText(String.valueOf(object));

		if (String.valueOf(object).equals("0")) {
			msgNumb.setVisibility(View.GONE);
		} else {
			msgNumb.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String getKey() {
		// The class name serves as this fragment's key.
		return getClass().getName();
	}

	public void imageOnClik(String imgUrl) {
		Intent intent = new Intent(mActivity, ImagePagerActivity.class);
		// The cast holds because imgUrls is created as an ArrayList.
		intent.putExtra("image_urls", (ArrayList<String>) imgUrls);
		// lastIndexOf picks the last copy of a URL listed twice, and gives -1 when the URL is not
		// in the list.
		int index = imgUrls.lastIndexOf(imgUrl);
		Logd.e(TAG, index + "---");
		intent.putExtra("image_index", index);
		context.startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// instance is cleared only while it still points at this fragment, so destroying an older
		// fragment does not wipe a newer one's reference.
		if (instance == this) {
			instance = null;
		}
		// The SDK is notified under the name "MyTicketProgressFragment", not under getKey().
		CSSDK.getInstance().notifyDestroy("MyTicketProgressFragment");
		Logd.e(TAG, "MyTicketDetail onDestroy calling....");
	}

}
