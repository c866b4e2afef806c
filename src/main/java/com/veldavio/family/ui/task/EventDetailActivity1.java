/*
 * Loads one event by its id from the server and shows its time, place, people and description,
 * together with expert suggestions that are drawn either as text or as audio rows. onCreate checks
 * the id extra and builds the views and the adapter. onResume schedules queryEventDetail after a
 * short delay until one load succeeds, and the response fills the screen through refreshUI. For
 * audio, the first click on a row lazily builds an MP3Player, and playMP3 registers it per
 * position in mp3PlayerMap. playerHandler shows progress and duration, onPause pauses every
 * registered player, and onDestroy releases them.
 */
package com.veldavio.family.ui.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.common.widgets.FullListView;
import com.veldavio.family.R;
import com.veldavio.family.bean.EventDetail;
import com.veldavio.family.bean.EventSuggest;
import com.veldavio.family.bean.Player;
import com.veldavio.family.ui.BaseActivity;
import com.veldavio.family.widgets.MP3Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件详情
 */
public class EventDetailActivity1 extends BaseActivity {
    private static final String TAG = EventDetailActivity1.class.getSimpleName();
    private View lyTaskDetail;
    private TextView tvTime;
    private TextView tvPlace;
    private TextView tvPeople;
    private TextView tvDetail;
    private TextView tvSuggestContent;
    private FullListView lvSuggest;
    private View lySuggestAudio;
    private CommonAdapter<EventSuggest> eventAdapter;
    private List<EventSuggest> eventSuggestList = new ArrayList<>();
    private EventDetail eventDetail;
    private ProgressDialog progressDialog;
    /**
     * Zero stands for "no usable event"; onCreate finishes the screen in that case.
     */
    private int eventId = 0;
    /**
     * Read once in onCreate from preferences, with an empty default, and sent as the accessToken
     * header on every detail request.
     */
    private String accessToken;
    /**
     * Maps an adapter position to the Player that playMP3 registered for it. The handler, onPause
     * and onDestroy work only through this map.
     */
    private Map<Integer,Player> mp3PlayerMap = new HashMap();
    public static final String EVENT_ID = "eventId";
    public static final String EVENT_TITLE = "eventTitle";
    /**
     * Set only after a response parses into an EventDetail, so each onResume before that point
     * schedules another query.
     */
    private boolean hasLoadData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // With no extras, or with an id of 0, the screen shows a toast and finishes without
        // setting a layout, so none of the view fields are assigned on that path.
        if(bundle == null){
            CommonUtils.showToast(this, "获取不到事件信息");
            finish();
        }else{
            eventId = bundle.getInt(EVENT_ID,0);
            if(eventId == 0){
                CommonUtils.showToast(this, "获取不到事件信息");
                finish();
            }else{
                setContentView(R.layout.activity_event_task_detail);
                //标题
                setHeadTitle(bundle.getString(EVENT_TITLE,"性感事件"));
                showBack(true);
                lyTaskDetail = findViewById(R.id.lyTaskDetail);
                tvTime = (TextView)findViewById(R.id.tvTime);
                tvPlace = (TextView)findViewById(R.id.tvPlace);
                tvPeople = (TextView)findViewById(R.id.tvPeople);
                tvDetail = (TextView)findViewById(R.id.tvDetail);
                lvSuggest = (FullListView)findViewById(R.id.lvSuggest);
                lySuggestAudio = findViewById(R.id.lySuggestAudio);
                tvSuggestContent = (TextView)findViewById(R.id.tvSuggestContent);
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("正在查询");
                progressDialog.setCanceledOnTouchOutside(false);
                // The adapter is built over the initial eventSuggestList; refreshUI later hands it
                // the server's list through setData.
                eventAdapter = new CommonAdapter<EventSuggest>(this,eventSuggestList,R.layout.listview_item_event_task_suggest) {
                    @Override
                    public void convert(final ViewHolder holder, final EventSuggest eventSuggest) {
                        Log.e(TAG, "convert position:" + holder.getPosition());
                        holder.setText(R.id.tvSuggest,eventSuggest.getTitle());
                        // lyViewText opens the text viewer for every suggestion. The audio branch
                        // below sets the same listener on it again.
                        holder.getView(R.id.lyViewText).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(EventDetailActivity1.this,EventViewTextActivity.class);
                                intent.putExtra("suggestTitle",eventSuggest.getTitle());
                                intent.putExtra("suggestContent",eventSuggest.getContentDetail());
                                startActivity(intent);
                            }
                        });
                        //没有音频
                        if(TextUtils.isEmpty(eventSuggest.getVoiceUrl())){
                            TextView tvSuggestContent = holder.getView(R.id.tvSuggestContent);
                            tvSuggestContent.setVisibility(View.VISIBLE);
                            tvSuggestContent.setText(eventSuggest.getContentDetail());
                            tvSuggestContent.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(EventDetailActivity1.this,EventViewTextActivity.class);
                                    intent.putExtra("suggestTitle",eventSuggest.getTitle());
                                    intent.putExtra("suggestContent",eventSuggest.getContentDetail());
                                    startActivity(intent);
                                }
                            });
                            holder.getView(R.id.lySuggestAudio).setVisibility(View.GONE);
                        }else{
                            //有音频
                            holder.getView(R.id.tvSuggestContent).setVisibility(View.GONE);
                            holder.getView(R.id.lySuggestAudio).setVisibility(View.VISIBLE);
                            // 播放器在第一次点击时才创建, 并由playMP3登记
                            final Player player =new Player();
                            final SeekBar pg = holder.getView(R.id.pg);
                            final int position =holder.getPosition();
                            player.setIvPlayIcon(holder.getView(R.id.ivPlay));
                            player.setTvCurTime(holder.getView(R.id.tvCurTime));
                            player.setTvWholeTime(holder.getView(R.id.tvWholeTime));
                            holder.getView(R.id.ivPlay).setTag(holder.getPosition());
                            holder.setOnClickListener(R.id.ivPlay, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.e(TAG, "player position:" + position + ", isPlaying:" + player.isPlaying());
                                    // 之后绑定这些控件时会新建Player, 但控制播放的是登记过的那个, 所以点击交给它
                                    Player registered = mp3PlayerMap.get(holder.getPosition());
                                    if (registered != null && registered.getIvPlayIcon() == v) {
                                        playMP3(registered, holder.getPosition());
                                        return;
                                    }
                                    if (player.getPlayer() == null) {
                                        player.setPlayer(new MP3Player(position, pg, eventSuggest.getVoiceUrl(), playerHandler, player.getTvCurTime(), player.getTvWholeTime()));
                                    }
                                    playMP3(player, holder.getPosition());

                                }
                            });
                            holder.getView(R.id.lyViewText).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(EventDetailActivity1.this,EventViewTextActivity.class);
                                    intent.putExtra("suggestTitle",eventSuggest.getTitle());
                                    intent.putExtra("suggestContent",eventSuggest.getContentDetail());
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                };
                lvSuggest.setAdapter(eventAdapter);
                accessToken = PreferenceManager.getInstance().getString("accessToken", "");
                lyTaskDetail.setFocusable(true);
                lyTaskDetail.setFocusableInTouchMode(true);
                lyTaskDetail.requestFocus();
                lyTaskDetail.requestFocusFromTouch();
            }
        }

    }

    /**
     * Messages carry the sender's list position in arg1. PREPARED and UPDATE are ignored when no
     * Player is registered at that position, while STOP expects one to exist.
     */
    private Handler playerHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MP3Player.STOP://播放完成
                    int completionPlayerIndex = msg.arg1;
                    mp3PlayerMap.get(completionPlayerIndex).getIvPlayIcon().setImageResource(R.drawable.button_play);
                    mp3PlayerMap.get(completionPlayerIndex).setPlaying(false);
                    break;
                // PLAY messages are read but change no state.
                case MP3Player.PLAY://不作处理
                    ((Integer) msg.obj).intValue();
                    break;
                case MP3Player.PREPARED://准备已完成
                    int preparedPlayerIndex = msg.arg1;
                    Log.e(TAG, "receive PREPARED:" + preparedPlayerIndex);
                    String totalTimeStr = (String) msg.obj;
                    Player preparedPlayer = mp3PlayerMap.get(preparedPlayerIndex);
                    if (preparedPlayer != null) {
                        preparedPlayer.getTvWholeTime().setText(totalTimeStr);
                    }
                    break;
                case MP3Player.UPDATE://当前已播放多长时间的消息
                    int updatePlayerIndex = msg.arg1;
                    Log.e(TAG, "receive UPDATE:" + updatePlayerIndex);
                    String curTimeStr = (String) msg.obj;
                    Player updatePlayer = mp3PlayerMap.get(updatePlayerIndex);
                    if (updatePlayer != null) {
                        updatePlayer.getTvCurTime().setText(curTimeStr);
                    }
                    break;

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if(!hasLoadData){
            // The query runs 200 ms after the resume. Because hasLoadData stays false after a
            // failed or unparsable response, coming back to the screen tries again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryEventDetail(eventId);
                }
            },200);
        }
    }

    private void queryEventDetail(final int eventId){
        progressDialog.show();
        // The event id is placed in the query string of a GET request, and the request has no
        // body.
        String requestUrl = String.format("https://api.example:21410/v1/app/event/detail?eventId=%s",eventId);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObj) {
                // The dialog is closed before parsing, so it is gone whichever branch follows.
                progressDialog.dismiss();
                Log.e(TAG,"Query event detail result:" + jsonObj.toString());
                boolean resultStatus = false;
                String result = "";
                String errorMessage = "";
                // A response without resultStatus or resultData is only logged. No toast is shown,
                // and hasLoadData stays false.
                try{
                    resultStatus = jsonObj.getBoolean("resultStatus");
                    result = jsonObj.getString("resultData");
                }catch(JSONException e){
                    Log.e(TAG,"Query event detail failed.",e);
                    return ;
                }
                if(!resultStatus){
                    //获取失败
                    CommonUtils.showToast(EventDetailActivity1.this,errorMessage);
                }else{
                    // resultData is a JSON string that is mapped to EventDetail. A null result
                    // only shows a toast, while success fills the views and marks the load as
                    // done.
                    eventDetail = JsonUtils.json2obj(result,EventDetail.class);
                    if(eventDetail == null){
                        CommonUtils.showToast(EventDetailActivity1.this,"获取不到事件详情");
                    }else{
                        refreshUI(eventDetail);
                        hasLoadData = true;
                    }
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError e) {
                progressDialog.dismiss();
                Log.e(TAG,"Query week task falied.",e);
                CommonUtils.showToast(EventDetailActivity1.this,"查询事件详情失败");

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("accessToken", accessToken);
                return headers;
            }
        };
        // Volley sends the request in the background and delivers both listeners on the main
        // thread, which is why they can update views directly.
        requestQueue.add(request);
    }

    private void refreshUI(EventDetail eventDetail){
        // Clearing the map drops the registrations from any earlier load, so each position in the
        // new list gets its Player on its first click.
        mp3PlayerMap.clear();
        tvTime.setText(eventDetail.getEventTime());
        tvPlace.setText(eventDetail.getEventAddr());
        tvPeople.setText(eventDetail.getAllegedPersonal());
        tvDetail.setText(eventDetail.getDetail());
        eventSuggestList = eventDetail.getSuggest();
        // A missing or empty suggestion list becomes an immutable empty list, so the adapter never
        // receives null.
        if(CollectionUtils.isEmpty(eventSuggestList)){
            eventSuggestList = Collections.emptyList();
        }
        eventAdapter.setData(eventSuggestList);
        eventAdapter.notifyDataSetChanged();
    }
    /**
     * Toggles playback for the row at playerPosition. When no Player is registered there, or a
     * different one is, the clicked holder is registered first. Example: with row 0 (A) playing,
     * tapping row 1 (B) registers B, starts it, and sets A to paused with the play icon.
     */
    private void playMP3(final Player player, final int playerPosition) {

        Player existPlayer = mp3PlayerMap.get(playerPosition);

        // 之前登记的播放器的控件可能已属于其它行: 停止并释放它, 由点击的这一行的播放器代替
        if (existPlayer != null && existPlayer != player) {
            existPlayer.getIvPlayIcon().setImageResource(R.drawable.button_play);
            existPlayer.getPlayer().pause();
            existPlayer.getPlayer().release();
            existPlayer = null;
        }
        if (existPlayer == null) {
            existPlayer = player;
            mp3PlayerMap.put(playerPosition, player);
        }
        MP3Player playerToUpdate = existPlayer.getPlayer();
        //当前正在播放,点击后停止播放
        if(existPlayer.isPlaying()){
            existPlayer.setPlaying(false);
            existPlayer.getIvPlayIcon().setImageResource(R.drawable.button_play);
            playerToUpdate.pause();
        }else{
            //当前没有播放，点击后要去播放
            existPlayer.setPlaying(true);
            existPlayer.getIvPlayIcon().setImageResource(R.drawable.button_pause);
            playerToUpdate.play();

            //暂停其它播放器
            Set<Integer> keySet = mp3PlayerMap.keySet();
            for (Integer playerIndex : keySet) {
                if (playerIndex != playerPosition) {
                    mp3PlayerMap.get(playerIndex).setPlaying(false);
                    mp3PlayerMap.get(playerIndex).getPlayer().pause();
                    mp3PlayerMap.get(playerIndex).getIvPlayIcon().setImageResource(R.drawable.button_play);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog is dismissed here as well, because a query may still be pending when
        // the screen ends.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        //关闭音频播放空间
        if (!CollectionUtils.isEmpty(mp3PlayerMap)) {
            for (int position : mp3PlayerMap.keySet()) {
                Player player = mp3PlayerMap.get(position);
                if (player != null) {
                    player.getPlayer().release();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses every registered player and sets each flag and icon to
        // stopped, so on return every row shows as ready to play.
        if (!CollectionUtils.isEmpty(mp3PlayerMap)) {
            for (int position : mp3PlayerMap.keySet()) {
                Player player = mp3PlayerMap.get(position);
                if (player != null) {
                    player.setPlaying(false);
                    player.getPlayer().pause();
                    player.getIvPlayIcon().setImageResource(R.drawable.button_play);
                }
            }
        }
    }



}
