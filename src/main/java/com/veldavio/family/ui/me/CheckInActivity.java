package com.veldavio.family.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.family.R;
import com.veldavio.family.bean.Child;
import com.veldavio.family.ui.BaseActivity;

import org.joda.time.LocalDate;

/**
 * 签到：当前孩子每天签到一次，记录最后签到的日期
 */
public class CheckInActivity extends BaseActivity {

    private TextView tvCheckIn;
    private TextView tvStatus;
    private String checkInKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in_card);
        setHeadTitle("签到");
        showBack(true);

        TextView tvChildName = (TextView) findViewById(R.id.tvCheckInChild);
        tvStatus = (TextView) findViewById(R.id.tvCheckInStatus);
        tvCheckIn = (TextView) findViewById(R.id.tvCheckIn);

        Child child = PreferenceManager.getInstance().get("child", Child.class);
        if (child != null) {
            tvChildName.setText(child.getChildName());
            checkInKey = child.getChildId() + "lastCheckInDate";
            tvCheckIn.setOnClickListener(this);
        } else {
            tvCheckIn.setEnabled(false);
        }
        refreshUI();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tvCheckIn) {
            PreferenceManager.getInstance().putString(checkInKey, LocalDate.now().toString());
            refreshUI();
        }
    }

    private void refreshUI() {
        String lastDate = checkInKey == null ? "" : PreferenceManager.getInstance().getString(checkInKey, "");
        boolean checkedIn = LocalDate.now().toString().equals(lastDate);
        tvStatus.setText(checkedIn ? "今日已签到" : "今日未签到");
        tvCheckIn.setEnabled(!checkedIn && checkInKey != null);
    }
}
