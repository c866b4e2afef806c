/*
 * Shows the stored child's event tasks, fetched with a Volley GET and rendered through a
 * CommonAdapter whose rows open EventDetailActivity with that task's suggestion. A query runs only
 * when the child read from PreferenceManager has a check status equal to "PASS", ignoring case;
 * otherwise the empty-state views are shown. Queries start from onResume, from the static handler
 * on any message, and from setUserVisibleHint after a 500 ms delay. onResume and the handler
 * re-read the child before deciding. onCreateView must run first, because every query and response
 * touches the views, adapter and token it sets up.
 */
package com.veldavio.family.ui.task;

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
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.EventTask;
import com.veldavio.family.ui.BaseFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTaskFragment extends BaseFragment {

    private static final String TAG = EventTaskFragment.class.getSimpleName();

    private ListView lvTask;
    private TextView tvNoRecord;
    /**
     * Bound to lvTask; it starts on eventList and gets a new list through setData after each
     * successful response.
     */
    private CommonAdapter<EventTask> taskAdapter;
    private List<EventTask> eventList = new ArrayList<>();
    /**
     * Set once the views exist, so setUserVisibleHint does not query before onCreateView has run.
     */
    private boolean hasInitedView = false;
    /**
     * Set after the first successful response; it is only read by the log line in
     * setUserVisibleHint.
     */
    private boolean hasLoadedData = false;
    /**
     * True only when the stored child exists and its check status equals "PASS" ignoring case;
     * every query path checks it first.
     */
    private boolean hasReviewed = false;
    /**
     * Read once in onCreateView, defaulting to an empty string, and sent as the accessToken header
     * of each query.
     */
    private String accessToken;
    private View lyNoRecord;
    private Child child;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, TAG + "onCreateView: " + System.currentTimeMillis());
        long curTime = System.currentTimeMillis();
        View view = inflater.inflate(R.layout.fragment_event_task, container, false);
        lvTask = (ListView) view.findViewById(R.id.lvTask);
        tvNoRecord = (TextView) view.findViewById(R.id.tvNoRecord);
        lyNoRecord = view.findViewById(R.id.lyNoRecord);
        // convert fills one row per EventTask; the image loads asynchronously through the
        // ImageLoader singleton.
        taskAdapter = new CommonAdapter<EventTask>(getActivity(), eventList, R.layout.listview_item_event_task) {
            @Override
            public void convert(ViewHolder holder, final EventTask eventTask) {
                holder.setText(R.id.tvTaskName, eventTask.getName());

                ImageView ivTaskIcon = holder.getView(R.id.ivTaskIcon);
                ImageLoader.getInstance().displayImage(eventTask.getIcon(), ivTaskIcon);

                holder.setText(R.id.tvTime, eventTask.getEventTime());
                holder.setText(R.id.tvPlace, eventTask.getEventAddr());
                holder.setText(R.id.tvPeople, eventTask.getAllegedPersonal());
                holder.setText(R.id.tvDetail, eventTask.getDetail());

                // The listener is set on every bind, so a recycled row opens the task it currently
                // shows.
                holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
                        // The cast selects the Serializable putExtra overload; a suggestion that
                        // is not Serializable throws ClassCastException here, at click time.
                        intent.putExtra("suggestDetail", (Serializable) eventTask.getSuggest());
                        startActivity(intent);
                    }
                });
            }
        };
        accessToken = PreferenceManager.getInstance().getString("accessToken", "");
        lvTask.setAdapter(taskAdapter);
        hasInitedView = true;

        // A null child shows a toast and finishes the activity, but the method carries on, so the
        // status check below tests for null again.
        child = PreferenceManager.getInstance().get("child", Child.class);
        if(child == null) {
            CommonUtils.showToast(getActivity(), "请重新登录");
            getActivity().finish();
        }

        // A status of "pass" or "Pass" also counts as reviewed; any other status, or a null child,
        // shows both empty-state views.
        if (child != null && "PASS".equalsIgnoreCase(child.getCheckStatus())) {
            hasReviewed = true;
        } else {
            hasReviewed = false;
            tvNoRecord.setVisibility(View.VISIBLE);
            lyNoRecord.setVisibility(View.VISIBLE);
        }
        Log.d(TAG, TAG + "onCreateView cost:" + (System.currentTimeMillis() - curTime));

        // Re-reads the stored child and reloads the list when a message arrives
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every message is handled the same way, whatever its what or payload: re-read the
                // child, then query only if it is reviewed.
                child = PreferenceManager.getInstance().get("child", Child.class);
                if (child != null && "PASS".equalsIgnoreCase(child.getCheckStatus())) {
                    hasReviewed = true;
                } else {
                    hasReviewed = false;
                    tvNoRecord.setVisibility(View.VISIBLE);
                    lyNoRecord.setVisibility(View.VISIBLE);
                }

                if (hasReviewed) {
                    queryEventList();
                }
            }
        };

        return view;
    }

    /**
     * Public and static so other classes can post to it; each onCreateView replaces it, so
     * messages reach the most recently created view.
     */
    public static Handler handler;

    private void queryEventList() {
        // child must be non-null here; the callers only run this while hasReviewed is true, which
        // required a non-null child.
        String requestUrl = String.format("https://family.example:21410/v1/app/event/list?childId=%s", child.getChildId());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObj) {
                        Log.d(TAG, "Query event list result:" + jsonObj.toString());
                        boolean resultStatus;
                        String result;
                        try {
                            // Both keys must be present with the right types; otherwise the
                            // response is logged and dropped, and the views stay as they were.
                            resultStatus = jsonObj.getBoolean("resultStatus");
                            result = jsonObj.getString("resultData");
                        } catch (JSONException e) {
                            Log.e(TAG, "Query event list failed.", e);
                            return;
                        }
                        // A false status shows tvNoRecord and keeps the old list in the adapter.
                        if (!resultStatus) {
                            tvNoRecord.setVisibility(View.VISIBLE);
                        } else {
                            // resultData is a JSON string that is parsed into EventTask objects.
                            eventList = JsonUtils.json2list(result, EventTask.class);
                            if (CollectionUtils.isEmpty(eventList)) {
                                // A null or empty parse result becomes an empty list, so setData
                                // always gets a non-null list; e.g. "[]" gives zero rows plus the
                                // empty-state views.
                                eventList = Collections.emptyList();
                                tvNoRecord.setVisibility(View.VISIBLE);
                                lyNoRecord.setVisibility(View.VISIBLE);
                            } else {
                                // INVISIBLE hides the empty-state layout but keeps its space in
                                // the layout.
                                lyNoRecord.setVisibility(View.INVISIBLE);
                            }
                            taskAdapter.setData(eventList);
                            taskAdapter.notifyDataSetChanged();
                            hasLoadedData = true;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // Network and HTTP errors are only logged; the list keeps its previous
                        // contents.
                        Log.e(TAG, "Query week task falied.", e);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        // Volley delivers both callbacks on the main thread, so they may touch views directly.
        requestQueue.add(request);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, TAG + " setUserVisibleHint: isVisibleToUser:" + isVisibleToUser + ", hasInitedView:" + hasInitedView + ", hasLoadedData:" + hasLoadedData + ", hasReviewed:" + hasReviewed);
        // This does not re-read the child; it relies on the hasReviewed value set by the last
        // onCreateView, onResume or handler message.
        if (isVisibleToUser && hasInitedView && hasReviewed) {
            Log.d(TAG, "Query event task list..");
            // The handler is bound to the calling thread's looper, and the query runs 500 ms later
            // even if the page has become hidden by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryEventList();
                }
            }, 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so a status change made while away takes effect; when the page
        // is also made visible, two queries can be sent.
        child = PreferenceManager.getInstance().get("child", Child.class);
        if (child != null && "PASS".equalsIgnoreCase(child.getCheckStatus())) {
            hasReviewed = true;
        } else {
            hasReviewed = false;
            tvNoRecord.setVisibility(View.VISIBLE);
            lyNoRecord.setVisibility(View.VISIBLE);
        }

        if (hasReviewed) {
            queryEventList();
        }
    }
}
