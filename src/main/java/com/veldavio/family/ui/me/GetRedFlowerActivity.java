package com.veldavio.family.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavio.family.R;
import com.veldavio.family.ui.BaseActivity;

public class GetRedFlowerActivity extends BaseActivity {
	
	
	private int flowerNum;
	private LinearLayout lyBack;
	private TextView tvFlowerNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_red_flower);
		// Defaults to 0 when the intent carries no flowerNum extra; MeFragment passes the child's
		// score here.
		flowerNum = getIntent().getIntExtra("flowerNum", 0);
		tvFlowerNum = (TextView) findViewById(R.id.tvFlowerNum);
		// Appending an empty string turns the int into text, because an int passed directly to
		// setText is read as a resource id.
		tvFlowerNum.setText(flowerNum+"");
		lyBack = (LinearLayout) findViewById(R.id.lyBack);
		lyBack.setOnClickListener(this);
	}
	
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lyBack:
                finish();
                break;
        }
    }

}
