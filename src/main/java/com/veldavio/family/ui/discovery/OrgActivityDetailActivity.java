/*
 * Shows a list of club activity entries passed in through the intent, each with a date and a grid
 * of photos. onCreate reads the "orgPictureList" extra, then builds the views and the outer
 * adapter. Each row's convert splits its pictures string on ";" and gives the row its own grid
 * adapter. Tapping a photo opens the preview screen with that row's full photo list and the tapped
 * index.
 */
package com.veldavio.family.ui.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.adapter.CommonAdapter;
import com.veldavio.common.adapter.ViewHolder;
import com.veldavio.common.utils.DateTimeUtils;
import com.veldavio.common.utils.StringUtils;
import com.veldavio.family.R;
import com.veldavio.family.bean.OrgPicture;
import com.veldavio.family.ui.BaseActivity;
import com.veldavio.family.ui.PreviewPictureActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/***
 *
 *   社团活动详情
 *
 *
 */
public class OrgActivityDetailActivity extends BaseActivity{
    private static final String TAG = OrgActivityDetailActivity.class.getSimpleName();
    private ListView lvOrgActivity;
    private List<OrgPicture> orgPictureList = new ArrayList<OrgPicture>();
    private List<String> pictureStrList = new ArrayList<String>();

    private CommonAdapter<OrgPicture> orgPictureCommonAdapter;

    private LinearLayout llBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_activity_detail);

        // Unchecked cast; the sender must put a serializable List of OrgPicture under this key.
        orgPictureList = (List<OrgPicture>) getIntent().getSerializableExtra("orgPictureList");

        initViews();
        initAdapter();

    }

    private void initViews(){
        lvOrgActivity = (ListView) findViewById(R.id.lvOrgActivity);
        llBack = (LinearLayout) findViewById(R.id.lyBack);
        // Back clicks go to this activity's onClick, which finishes it.
        llBack.setOnClickListener(this);
    }

    private void initAdapter(){
        orgPictureCommonAdapter = new CommonAdapter<OrgPicture>(this,orgPictureList,R.layout.listview_item_org_activity) {
            @Override
            public void convert(ViewHolder holder, OrgPicture orgPicture) {
                Log.e(TAG,"orgPicture:"+orgPicture.getDate());
                if(!StringUtils.isEmpty(orgPicture.getDate())) {
                    // Converts a yyyy-MM-dd date into the month-day pattern; an empty date sets
                    // empty text, so a reused row does not keep the previous date.
                    holder.setText(R.id.tvOrgActTime,DateTimeUtils.stringDateToStringData("yyyy-MM-dd","MM月dd日",orgPicture.getDate()));
                } else {
                    holder.setText(R.id.tvOrgActTime,"");
                }
                GridView gvPicture = holder.getView(R.id.gvPhoto);
                String[] photos  = null;
                if(!StringUtils.isEmpty(orgPicture.getPictures()) && orgPicture.getPictures().length() > 0){
                    // A value like "a;b" yields two photo entries; an empty string leaves photos
                    // null, and the grid adapter is then removed below.
                    photos = orgPicture.getPictures().split(";");
                }
                if (photos != null){
                    final List<String> pictureList = Arrays.asList(photos);
                    // A new grid adapter is built on every bind of the row, backed by that row's
                    // split photo list.
                    CommonAdapter<String> pictureAdapter = new CommonAdapter<String>(OrgActivityDetailActivity.this,pictureList,R.layout.gridview_item_org_details) {
                        @Override
                        public void convert(ViewHolder holder, String s) {
                            if(!StringUtils.isEmpty(s)) {
                                ImageLoader.getInstance().displayImage(s+"@300w_300h",(ImageView)holder.getView(R.id.ivOrgDetail));
                            }
                        }
                    };
                    if(pictureAdapter != null){
                        gvPicture.setAdapter(pictureAdapter);
                        pictureAdapter.notifyDataSetChanged();
                    }
                    gvPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(OrgActivityDetailActivity.this, PreviewPictureActivity.class);
                            // The list from Arrays.asList is cast to Serializable for the extra;
                            // the preview receives the whole list plus the tapped position as its
                            // index into it.
                            intent.putExtra("imagePaths", (Serializable) pictureList);
                            intent.putExtra("isFromGrowAlbum",false);
                            intent.putExtra("position",position);
                            startActivity(intent);
                        }
                    });
                } else {
                    // Clears photos left over from an earlier binding of this row.
                    gvPicture.setAdapter(null);
                }
            }
        };
        lvOrgActivity.setAdapter(orgPictureCommonAdapter);
        orgPictureCommonAdapter.notifyDataSetChanged();
    }

    /**
     * Splits the pictures string into the shared pictureStrList field, clearing it first. Each
     * call therefore overwrites the previous result and returns the same list object. A null entry
     * or empty pictures returns the field unchanged.
     */
    private List<String> picturesToPictureStrList(OrgPicture orgPicture){
        if(orgPicture != null && !StringUtils.isEmpty(orgPicture.getPictures())){
            String[] pictureStr = orgPicture.getPictures().split(";");
            if(pictureStr  != null){
                if(pictureStrList==null){
                    pictureStrList = new ArrayList<String>();
                }else{
                    pictureStrList.clear();
                }
                for(int i=0;i<pictureStr.length;i++){
                    pictureStrList.add(pictureStr[i]);
                }
            }
        }
        return pictureStrList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lyBack:
                finish();
                break;
        }
    }

}
