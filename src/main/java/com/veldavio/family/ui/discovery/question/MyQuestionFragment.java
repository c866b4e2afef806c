/*
 * Lists the questions the signed-in user has asked, in a pull-to-refresh list paged from a JSON
 * service, with a tvAdd button that opens AddQuestionActivity. onCreateView reads the access
 * token, wires the views and the adapter, and loads page 1. Becoming visible, or any message on
 * the static handler, reloads page 1 via showData. A top swipe restarts at page 1 and a bottom
 * swipe fetches the page after startIndex. Every reply replaces or appends to listQuestionAck
 * before the list or the no-data view is shown.
 */
package com.veldavio.family.ui.discovery.question;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.widgets.refresh.view.SwipyRefreshLayout;
import com.veldavio.common.widgets.refresh.view.SwipyRefreshLayoutDirection;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.QuestionAck;
import com.veldavio.family.ui.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyQuestionFragment extends BaseFragment implements SwipyRefreshLayout.OnRefreshListener {

	private static final String TAG = MyQuestionFragment.class.getSimpleName();

	/**
	 * Static, so it is reachable without a fragment reference. Any message calls showData, and
	 * each new view replaces it, so earlier instances stop receiving messages.
	 */
	public static Handler handler;

	private String accessToken;
	private ListView lvMyQuestion;
	private LinearLayout llNoData;
	private TextView tvAdd;
	private CommonAdapter<QuestionAck> adapterQuestion;
	private SwipyRefreshLayout mSwipyRefreshLayout;
	/**
	 * Highest page appended so far. Bottom swipes ask for startIndex + 1, and the value only
	 * advances once that page parses, so a page that fails is retried on the next swipe.
	 */
	private int startIndex = 1;
	/**
	 * dataOption switches only on default, so both refresh kinds run the same query.
	 */
	private final int TOP_REFRESH = 1;
	private final int BOTTOM_REFRESH = 2;
	/**
	 * All loaded rows. Cleared by a page-1 reply and passed to the adapter in refreshUI.
	 */
	private List<QuestionAck> listQuestionAck = new ArrayList<QuestionAck>();
	/**
	 * The latest parsed page, kept until it is merged into listQuestionAck.
	 */
	private List<QuestionAck> pageQuestionAckList = new ArrayList<QuestionAck>();
	/**
	 * Loading in showData happens only while this holds.
	 */
	private boolean isInit = true;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_my_question, null);
		// Stored for getHeaders, which attaches it to each query.
		accessToken = PreferenceManager.getInstance().getString("accessToken", "");
		initViews(rootView);
		initAdapter();
		showData();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				showData();
			}
		};
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Every time the page becomes visible, page 1 is requested again, dropping pages that were
		// appended earlier.
		if (isVisibleToUser) {
			showData();
		}
	}

	private void showData() {
		if (isInit) {
			// Back to the first page, so a later bottom swipe fetches page 2.
			startIndex = 1;
			queryMyQuestionList(1);
		}
	}

	private void initViews(View view) {
		lvMyQuestion = view.findViewById(R.id.lvMyQuestion);
		llNoData = view.findViewById(R.id.llNodata);
		tvAdd = view.findViewById(R.id.tvAdd);
		// The fragment itself is the click listener; onClick below dispatches on the view id.
		tvAdd.setOnClickListener(this);
		mSwipyRefreshLayout = view.findViewById(R.id.main_SwipyRefreshLayout);
		mSwipyRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.blue));
		mSwipyRefreshLayout.setOnRefreshListener(this);
	}

	/**
	 * 初始化 适配器
	 **/
	private void initAdapter() {
		// Created empty; refreshUI supplies the rows.
		adapterQuestion = new CommonAdapter<QuestionAck>(getActivity(), new ArrayList<QuestionAck>(), R.layout.listview_item_question) {
			@Override
			public void convert(ViewHolder holder, final QuestionAck questionAck) {
				ImageLoader.getInstance().displayImage(questionAck.getAvatar(), (ImageView) holder.getView(R.id.cvAvatar));
				holder.setText(R.id.tvQuestion, questionAck.getTitle());
				LinearLayout llLike = holder.getView(R.id.llLike);
				// Unanswered questions get a placeholder text and hide the like/collect counts.
				// For answered ones, the answer line is written only when the content is not
				// empty.
				if (questionAck.getAnswer() != null) {
					if (!StringUtils.isEmpty(questionAck.getAnswer().getContent())) {
						holder.setText(R.id.tvAnswer, "答:" + questionAck.getAnswer().getContent());
					}
					llLike.setVisibility(View.VISIBLE);
					holder.setText(R.id.tvLikeNum, questionAck.getAnswer().getApprovalCount() + "");
					holder.setText(R.id.tvCollectNum, questionAck.getAnswer().getFavorCount() + "");
				} else {
					holder.setText(R.id.tvAnswer, "等待回答");
					llLike.setVisibility(View.GONE);
				}

				holder.setText(R.id.tvCommentNum, questionAck.getCommentCount() + "");

				// Opens AnswerActivity with the tapped question and "MyQuestionFragment" as the
				// "isFrom" extra.
				holder.getView(R.id.llAll).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(), AnswerActivity.class);
						intent.putExtra("isFrom", "MyQuestionFragment");
						intent.putExtra("question", questionAck);
						startActivity(intent);
					}
				});
			}
		};
		lvMyQuestion.setAdapter(adapterQuestion);
	}

	@Override
	public void onClick(View view) {
		// tvAdd is the only matched id; other ids do nothing.
		switch (view.getId()) {
			case R.id.tvAdd:
				Intent intent = new Intent(getActivity(), AddQuestionActivity.class);
				startActivity(intent);
				break;
		}
	}

	/**
	 * 添加数据源
	 */
	private void addListData(int pageNo) {
		queryMyQuestionList(pageNo);
	}

	private void dataOption(int refreshType, int pageNo) {
		switch (refreshType) {
			default:
				addListData(pageNo);
				// The query runs asynchronously, so the spinner stops right after queuing, before
				// any reply.
				mSwipyRefreshLayout.setRefreshing(false);
				break;
		}
	}

	/**
	 * 查询我的问题列表
	 */
	private void queryMyQuestionList(int pageNo) {
		String path = "https://api.example:21410/v1/qa/question/mine?pageNo=%s&pageSize=%s";
		int pageSize = 20;
		// Example: pageNo 2 gives pageNo=2&pageSize=20.
		String url = String.format(path, pageNo, pageSize);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				Log.e(TAG, "Query question list result:" + jsonObject.toString());
				boolean result;
				String data;
				String errorMessage;
				// getBoolean and getString in org.json throw on a missing key. Any absent field,
				// errorMessage included, sends the reply to the server-error toast.
				try {
					result = jsonObject.getBoolean("resultStatus");
					data = jsonObject.getString("resultData");
					errorMessage = jsonObject.getString("errorMessage");
				} catch (JSONException e) {
					CommonUtils.showToast(getActivity(), "服务器异常");
					return;
				}

				if (!result) {
					CommonUtils.showToast(getActivity(), errorMessage);
					return;
				} else {
					// A blank resultData skips merging; the current list then decides which view
					// is shown.
					if (!StringUtils.isEmpty(data)) {
						pageQuestionAckList = JsonUtils.json2list(data, QuestionAck.class);
						if (pageQuestionAckList != null) {
							// Page 1 overwrites the list; other pages are appended and become
							// startIndex. Example: 20 rows, startIndex 1, then page 2 parses 20
							// more, giving 40 rows with startIndex 2.
							if (pageNo == 1) {
								if (listQuestionAck != null) {
									listQuestionAck.clear();
								} else {
									listQuestionAck = new ArrayList<>();
								}
								listQuestionAck.addAll(pageQuestionAckList);
							} else {
								if (listQuestionAck == null) {
									listQuestionAck = new ArrayList<>();
								}
								listQuestionAck.addAll(pageQuestionAckList);
								startIndex = pageNo;
							}
						} else {
							// If json2list returns null for a later page, a toast is shown and
							// nothing else changes. For page 1, the list is cleared so the no-data
							// view shows.
							if (pageNo != 1) {
								CommonUtils.showToast(getActivity(), "没有更多提问了");
								return;
							} else {
								if (listQuestionAck != null) {
									listQuestionAck.clear();
								}
							}
						}
					}
					// When empty, only notifyDataSetChanged runs, because refreshUI ignores empty
					// lists.
					if (CollectionUtils.isEmpty(listQuestionAck)) {
						adapterQuestion.notifyDataSetChanged();
						llNoData.setVisibility(View.VISIBLE);
					} else {
						llNoData.setVisibility(View.GONE);
						refreshUI();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				CommonUtils.showToast(getActivity(), "网络异常");
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<>();
				// Attaches the token from onCreateView as the accessToken header.
				headers.put("accessToken", accessToken);
				return headers;
			}
		};
		// requestQueue is inherited from BaseFragment; the reply is handled later by the listeners
		// above.
		requestQueue.add(jsonObjectRequest);
	}

	private void refreshUI() {
		// Passes the rows to the adapter only when there are any.
		if (!CollectionUtils.isEmpty(listQuestionAck)) {
			adapterQuestion.setData(listQuestionAck);
			adapterQuestion.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefresh(SwipyRefreshLayoutDirection direction) {
		// TOP resets to page 1; every other direction requests the following page. Example: with
		// startIndex 3, a bottom swipe asks for page 4.
		if (direction.equals(SwipyRefreshLayoutDirection.TOP)) {
			startIndex = 1;
			dataOption(TOP_REFRESH, startIndex);
		} else {
			dataOption(BOTTOM_REFRESH, startIndex + 1);
		}
	}
}
