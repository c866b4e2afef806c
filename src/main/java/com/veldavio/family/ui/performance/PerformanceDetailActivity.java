/*
 * Shows the evaluation standards passed in by intent as a list with one row per Standard, and
 * plays a row's suggestion audio inline. The adapter's convert fills each row. A failed standard
 * shows either its suggestion text, which opens EventViewTextActivity through onClick, or an audio
 * bar whose play button builds a Player and hands it to playMP3. mp3PlayerMap keys each registered
 * Player by row position and is the state shared by playMP3, playerHandler, onPause and onDestroy.
 * Starting one clip pauses every other registered Player, so only one plays at a time.
 */
package com.veldavio.family.ui.performance;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Standard;
import com.veldavio.family.ui.BaseActivity;
import com.veldavio.family.ui.task.EventViewTextActivity;
import com.veldavio.family.widgets.MP3Player;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PerformanceDetailActivity extends BaseActivity {
    public static final String STANDARDS = "standards";
    private static final String TAG = PerformanceDetailActivity.class.getSimpleName();
    /**
     * Filled with the one-based row number and the standard's requirement, so the row at position
     * 0 puts 1 in the first slot and its requirement in the second.
     */
    private String titleTemplate = "评测%s : %s";
    private String suggestTemplate = "专家建议 : %s";
    private List<Standard> standards;
    private ListView lvPerformance;
    private ScrollView scrollView;
    /**
     * Maps a row position to the Player that last started or toggled that row's audio. Entries are
     * added only in playMP3, and every Player that reaches it already has its MP3Player set.
     */
    private Map<Integer, Player> mp3PlayerMap = new HashMap<>();
    /**
     * Handles the MP3Player message codes. Each MP3Player is built with this handler and its row
     * position, and the position finds the row's views in mp3PlayerMap.
     */
    private Handler playerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MP3Player.PLAY:
                    // Nothing is updated on PLAY, because playMP3 has already switched the icon
                    // and the flag.
                    int startedPosition = (int) msg.obj;
                    break;
                case MP3Player.STOP:
                    // playback finished: reset the icon and show the full duration
                    int position = (int) msg.obj;
                    // If no Player is registered for the position, the lookup yields null and the
                    // exception is logged instead of escaping the handler.
                    try {
                        Player player = mp3PlayerMap.get(position);
                        player.getIvPlayIcon().setImageResource(R.drawable.button_play);
                        player.setPlaying(false);
                        player.getTvCurTime().setText(player.getTvWholeTime().getText());
                    } catch (Exception e) {
                        Log.e(TAG, "position:" + position + ", stop exception:" + e.toString(), e);
                    }
                    break;
                case MP3Player.PREPARED:
                    // PREPARED and UPDATE carry the position in arg1 and the formatted time in
                    // obj, unlike STOP, which carries the position in obj. Positions with no
                    // registered Player are skipped.
                    int preparedPosition = msg.arg1;
                    Log.e(TAG, "receive PREPARED:" + preparedPosition);
                    String wholeTime = (String) msg.obj;
                    Player player = mp3PlayerMap.get(preparedPosition);
                    if (player != null)
                        player.getTvWholeTime().setText(wholeTime);
                    break;
                case MP3Player.UPDATE:
                    int updatedPosition = msg.arg1;
                    Log.e(TAG, "receive UPDATE:" + updatedPosition);
                    String currentTime = (String) msg.obj;
                    Player updatedPlayer = mp3PlayerMap.get(updatedPosition);
                    if (updatedPlayer != null)
                        updatedPlayer.getTvCurTime().setText(currentTime);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_performance_detail);
        showBack(true);
        setHeadTitle("评测标准");

        // The list arrives as a Serializable extra. If it is missing or empty, the copy saved by
        // onSaveInstanceState is used when one exists.
        standards = (List<Standard>) getIntent().getSerializableExtra(STANDARDS);
        if (CollectionUtils.isEmpty(standards) && (savedInstanceState != null)) {
            standards = (List<Standard>) savedInstanceState.getSerializable(STANDARDS);
        }
        // With no standards only a toast is shown, and none of the views, the adapter or the
        // players are set up.
        if (CollectionUtils.isEmpty(standards))
            CommonUtils.showToast(this, "没有评测标准信息");
        else {
            scrollView = (ScrollView) findViewById(R.id.scrollView);
            lvPerformance = (ListView) findViewById(R.id.lvPerformance);
            CommonAdapter<Standard> adapter = new CommonAdapter<Standard>(this, standards, R.layout.lv_item_performance_detail) {

                @Override
                public void convert(ViewHolder holder, Standard standard) {
                    Log.e(TAG, "convert position:" + holder.getPosition());
                    holder.setText(R.id.tvPerformance, String.format(titleTemplate, holder.getPosition() + 1, standard.getRequirement()));
                    // A met standard shows the positive icon and text and hides the whole
                    // suggestion block. Otherwise the block is shown with the expert suggestion.
                    if (standard.isEvaluation()) {
                        holder.setImageResource(R.id.ivEvaluation, R.drawable.icon_can);
                        holder.setText(R.id.tvEvaluation, "能");
                        holder.setTextColorRes(R.id.tvEvaluation, R.color.z2);
                        holder.getView(R.id.lySuggest).setVisibility(View.GONE);
                    } else {
                        holder.setImageResource(R.id.ivEvaluation, R.drawable.icon_cannot);
                        holder.setText(R.id.tvEvaluation, "不能");
                        holder.setTextColorRes(R.id.tvEvaluation, R.color.red);
                        holder.getView(R.id.lySuggest).setVisibility(View.VISIBLE);
                        holder.setText(R.id.tvSuggest, String.format(suggestTemplate, standard.getSuggest()));
                        boolean hasMp3 = false;
                        // Audio is offered only when the voice URL is non-empty. Such a row shows
                        // the audio bar in place of the suggestion content.
                        if (!TextUtils.isEmpty(standard.getVoiceUrl())) {
                            hasMp3 = true;
                        }
                        TextView tvText = holder.getView(R.id.tvText);
                        // The tags hold the row position so onClick can look up the Standard.
                        tvText.setOnClickListener(PerformanceDetailActivity.this);
                        tvText.setTag(holder.getPosition());
                        View ivText = holder.getView(R.id.ivText);
                        ivText.setOnClickListener(PerformanceDetailActivity.this);
                        ivText.setTag(holder.getPosition());

                        //文字音频只显示一个
                        if (!hasMp3) {
                            tvText.setText("");
                            TextView tvSuggestContent = holder.getView(R.id.tvSuggestContent);
                            tvSuggestContent.setVisibility(View.VISIBLE);
                            tvSuggestContent.setText(standard.getContent());
                            holder.getView(R.id.lyAudio).setVisibility(View.GONE);
                            // Only text rows let the whole suggestion block open the full text.
                            holder.setOnClickListener(R.id.lySuggest, PerformanceDetailActivity.this);
                            holder.setTag(R.id.lySuggest, holder.getPosition());
                        } else {
                            holder.getView(R.id.tvSuggestContent).setVisibility(View.GONE);
                            holder.getView(R.id.lyAudio).setVisibility(View.VISIBLE);
                            // Cleared because list rows are reused, so a view last bound as a text
                            // row would otherwise still open the text screen.
                            holder.setOnClickListener(R.id.lySuggest, null);
                            // A new Player is built on every bind with this bind's views. It gets
                            // its MP3Player only at the first tap, when playMP3 registers it.
                            final Player player = new Player();
                            final SeekBar pg = holder.getView(R.id.pg);
                            final String voiceUrl = standard.getVoiceUrl();
                            // Captured once per bind. The click uses it to find the registered
                            // Player for this row.
                            final int position = holder.getPosition();
                            player.setIvPlayIcon(holder.getView(R.id.ivPlay));
                            player.setTvCurTime(holder.getView(R.id.tvCurTime));
                            player.setTvWholeTime(holder.getView(R.id.tvWholeTime));
                            holder.getView(R.id.ivPlay).setTag(holder.getPosition());
                            holder.setOnClickListener(R.id.ivPlay, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.e(TAG, "player position:" + position + ", isPlaying:" + player.isPlaying());
                                    // A later bind of these views builds another Player, but the
                                    // registered one that holds them drives the clip, so it is toggled.
                                    Player registered = mp3PlayerMap.get(position);
                                    if (registered != null && registered.getIvPlayIcon() == v) {
                                        playMP3(registered, position);
                                        return;
                                    }
                                    // The MP3Player is created on the first tap, with this bind's
                                    // seek bar and time views, so rows that are never played hold
                                    // no MP3Player.
                                    if (player.getPlayer() == null) {
                                        player.setPlayer(new MP3Player(position, pg, voiceUrl, playerHandler, player.getTvCurTime(), player.getTvWholeTime()));
                                    }
                                    // The view tag equals position, since it was set on this same
                                    // bind.
                                    playMP3(player, (int) v.getTag());
                                }
                            });
                        }
                    }
                }
            };
            lvPerformance.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Posted to the main thread so it runs after onCreate finishes, resetting the scroll
            // view to its top once the list content is in place.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate can recover the list when the intent extra is empty.
        outState.putSerializable(STANDARDS, (Serializable) standards);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lySuggest:
            case R.id.tvText:
            case R.id.ivText:
                // convert tags all three views with the row position, so the tag indexes standards
                // directly.
                int position = (int) v.getTag();
                Standard standard = standards.get(position);
                Intent intent = new Intent(this, EventViewTextActivity.class);
                intent.putExtra("suggestTitle", standard.getSuggest());
                intent.putExtra("suggestContent", standard.getContent());
                startActivity(intent);
                break;
        }
    }

    /**
     * Registers player for position if needed, then toggles it. A playing Player is paused;
     * otherwise it starts and every other registered Player is paused. For example, with row 0
     * playing, a tap on row 2 registers row 2 and starts it, and the loop pauses row 0 and resets
     * its icon.
     */
    private void playMP3(Player player, int position) {
        Player existPlayer = mp3PlayerMap.get(position);
        // A Player registered from an earlier bind may hold views that now show another row, so
        // it is stopped and released, and the tapped row's Player takes its place.
        if (existPlayer != null && existPlayer != player) {
            existPlayer.getIvPlayIcon().setImageResource(R.drawable.button_play);
            existPlayer.getPlayer().pause();
            existPlayer.getPlayer().release();
            existPlayer = null;
        }
        // existPlayer is null here either because the row was never played or because its older
        // Player was just released.
        if (existPlayer == null) {
            existPlayer = player;
            mp3PlayerMap.put(position, player);
        }
        MP3Player mp3Player = existPlayer.getPlayer();
        // The toggle follows the Player's own flag. The STOP message and onPause set it to false,
        // so the next tap counts as play.
        if (existPlayer.isPlaying()) {
            existPlayer.setPlaying(false);
            existPlayer.getIvPlayIcon().setImageResource(R.drawable.button_play);
            mp3Player.pause();
        } else {
            existPlayer.setPlaying(true);
            existPlayer.getIvPlayIcon().setImageResource(R.drawable.button_pause);
            mp3Player.play();

            //其他MP3播放器暂停
            Set<Integer> keySet = mp3PlayerMap.keySet();
            for (Integer playerIndex : keySet) {
                // The Integer key is unboxed for the comparison, so the current row is skipped by
                // value.
                if (playerIndex != position) {
                    mp3PlayerMap.get(playerIndex).setPlaying(false);
                    mp3PlayerMap.get(playerIndex).getPlayer().pause();
                    mp3PlayerMap.get(playerIndex).getIvPlayIcon().setImageResource(R.drawable.button_play);
                }

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //暂停MP3播放器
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

    /**
     * Sizes the list to the sum of its rows so all rows show without the list scrolling on its
     * own. Each row is inflated fresh through getView(i, null, ...) and measured unconstrained,
     * and its padding is added. For example, three rows of 100 px with no padding and a 2 px
     * divider give 300 + 2 × 2 = 304.
     */
    private void setHeight() {
        ListAdapter listAdapter = lvPerformance.getAdapter();
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, lvPerformance);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight() + listItem.getPaddingBottom() + listItem.getPaddingTop();
            Log.e("setHeight", "totalHeight:" + totalHeight);
        }

        ViewGroup.LayoutParams params = lvPerformance.getLayoutParams();
        int totalDividersHeight = lvPerformance.getDividerHeight() * (listAdapter.getCount() == 0 ? 0 : (listAdapter.getCount() - 1));
        params.height = totalHeight + totalDividersHeight;
        lvPerformance.setLayoutParams(params);
    }

    /**
     * Releases every registered MP3Player. Rows never played have no MP3Player and are not
     * registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!CollectionUtils.isEmpty(mp3PlayerMap)) {
            for (int position : mp3PlayerMap.keySet()) {
                Player player = mp3PlayerMap.get(position);
                if (player != null)
                    player.getPlayer().release();
            }
        }
    }

    /**
     * Ties one row's play icon and time views to its MP3Player and records whether that row is
     * playing. The flag lives here and is not read from MP3Player; playMP3, onPause and the STOP
     * message change it.
     */
    private class Player {
        private MP3Player player;
        private ImageView ivPlayIcon;
        private TextView tvWholeTime, tvCurTime;

        public ImageView getIvPlayIcon() {
            return ivPlayIcon;
        }

        public void setIvPlayIcon(ImageView ivPlayIcon) {
            this.ivPlayIcon = ivPlayIcon;
        }

        public MP3Player getPlayer() {
            return player;
        }

        public void setPlayer(MP3Player player) {
            this.player = player;
        }

        public TextView getTvWholeTime() {
            return tvWholeTime;
        }

        public void setTvWholeTime(TextView tvWholeTime) {
            this.tvWholeTime = tvWholeTime;
        }

        public TextView getTvCurTime() {
            return tvCurTime;
        }

        public void setTvCurTime(TextView tvCurTime) {
            this.tvCurTime = tvCurTime;
        }

        private boolean isPlaying = false;

        public boolean isPlaying() {
            return isPlaying;
        }

        public void setPlaying(boolean isPlaying) {
            this.isPlaying = isPlaying;
        }
    }

}
