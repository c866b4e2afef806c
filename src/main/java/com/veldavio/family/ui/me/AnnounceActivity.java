package com.veldavio.family.ui.me;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.CollectionUtils;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.Announce;
import com.veldavio.family.bean.Child;
import com.veldavio.family.bean.UserProfile;
import com.veldavio.family.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AnnounceActivity extends BaseActivity {
	private static final String TAG = AnnounceActivity.class.getSimpleName();
	private ListView lvAnnounce;
	private Child child;
	private UserProfile userProfile;
	private CommonAdapter<Announce> announceAdapter;
	private List<Announce> announceList = new ArrayList<>();
	private String accessToken;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announce);
        showBack(true);
        setHeadTitle(getString(R.string.school_announce));
		lvAnnounce = (ListView) findViewById(R.id.lvAnnounce);
		announceAdapter = new CommonAdapter<Announce>(
				this, announceList, R.layout.listview_item_notice) {
			@Override
			public void convert(ViewHolder holder, Announce announce) {
				holder.setText(R.id.tvNoticeTime, DateTimeUtils.getInstance().
						getUpdateDateString((DateTimeUtils.toDate(announce.getAnnounceTime())), new Date()));
				holder.setText(R.id.tvNotice, announce.getMessage());
				holder.setText(R.id.tvNickname, announce.getAnnouncer());
				ImageLoader.getInstance().displayImage(
						announce.getAnnounceIcon(), (ImageView)holder.getView(R.id.ivAvatar));
				// Unread entries use colour z1 and read ones z3. The stored list is marked read
				// only after it is displayed, so this visit still shows the previous read state.
				holder.setTextColorRes(R.id.tvNotice, announce.isReaded() ? R.color.z3 : R.color.z1);
			}
		};
		// The empty header and footer are added before setAdapter, the order that older ListView
		// versions require.
		lvAnnounce.addFooterView(new View(this), null, true);
		lvAnnounce.addHeaderView(new View(this), null, true);
		lvAnnounce.setAdapter(announceAdapter);
		accessToken = PreferenceManager.getInstance().getString("accessToken", "");
	}
	
	@Override
	protected void onResume()
	{
		Log.e(TAG, "onResume...");
		super.onResume();
		child = PreferenceManager.getInstance().get("child", Child.class);
		// The key is the child id followed by announceList, so each child has its own stored list.
		// The write at the end of onResume uses the same key.
		announceList = PreferenceManager.getInstance().getList(
				child.getChildId()+"announceList", Announce.class);
		// The field now holds a new list object, so the adapter is given it explicitly before the
		// refresh.
		announceAdapter.setData(announceList);
		announceAdapter.notifyDataSetChanged(); // refresh
		if(CollectionUtils.isEmpty(announceList)) {
			return;
		}
		// Each entry is cloned before setReaded(true), and the adapter keeps the loaded list, so
		// the rows already drawn keep their flags while only the saved JSON marks every entry
		// read. For example, three entries with one unread show one z1 row, and all three are
		// saved as read.
		List<Announce> allAnnounce = new ArrayList<Announce>(announceList.size());
		for(Announce announce : announceList) {
			Announce cloneAnnounce = announce.clone();
			cloneAnnounce.setReaded(true);
			allAnnounce.add(cloneAnnounce);
		}
		PreferenceManager.getInstance().putString(
				child.getChildId()+"announceList", JsonUtils.obj2json(allAnnounce));
	}
}
