/*
 * Hosts the question section as three swipeable tabs (the shared question list, the user's own
 * questions and the user's favourites) under a tab strip, with tinted status and navigation bars.
 * The search box takes no typing and acts as a button that opens SearchQuestionActivity. The add
 * icon opens AddQuestionActivity and back closes the screen; all three clicks are routed through
 * onClick.
 */
package com.veldavio.family.ui.discovery.question;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.flyco.tablayout.SlidingTabLayout;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.veldavio.family.R;
import com.veldavio.family.adapter.FragmentAdapter;
import com.veldavio.family.ui.BaseActivity;

import java.util.ArrayList;

public class QuestionMainActivity extends BaseActivity {

    private static final String TAG=QuestionMainActivity.class.getSimpleName();
    private SystemBarTintManager tintManager;

    private ImageView ivBack;
    private ImageView ivAdd;
    private EditText  etSearch;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;

    private ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Tab labels for questions, my questions and favourites. Their order must match the order in
     * which initFragments adds fragments, because the adapter pairs titles and fragments by index.
     */
    private final String[] titles={"提问","我的提问","收藏"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_main);

        initViews();
    }

    private void initViews(){
        tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setNavigationBarTintColor(getResources().getColor(R.color.black));
        tintManager.setStatusBarTintColor(getResources().getColor(R.color.blue));

        ivBack= findViewById(R.id.ivBack);
        ivAdd= findViewById(R.id.ivAdd);
        tabLayout= findViewById(R.id.tabLayout);
        viewPager= findViewById(R.id.vpQuestion);

        etSearch= findViewById(R.id.etSearchKey);
        // TYPE_NULL keeps the soft keyboard from opening on this field, so a tap only reaches
        // onClick and starts the search screen.
        etSearch.setInputType(InputType.TYPE_NULL);

        initFragments();

        FragmentAdapter adapter=new FragmentAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 3 covers both other pages from any tab, so the pager keeps
        // all three fragments alive while switching.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setViewPager(viewPager);

        // All three listeners are this activity, so every click lands in onClick below and is told
        // apart by view id.
        ivBack.setOnClickListener(this);
        ivAdd.setOnClickListener(this);
        etSearch.setOnClickListener(this);
    }

    private void initFragments(){
        if(fragments==null){
            fragments=new ArrayList<>();
        }
        fragments.add(new OtherQuestionFragment());
        fragments.add(new MyQuestionFragment());
        fragments.add(new MyCollectFragment());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                this.finish();
                break;
            case R.id.ivAdd:
                Intent intent=new Intent(this,AddQuestionActivity.class);
                startActivity(intent);
                break;
            case R.id.etSearchKey:
                Log.e(TAG,"onclick llsearch");
                Intent searchIntent=new Intent(this,SearchQuestionActivity.class);
                startActivity(searchIntent);
                break;
        }
    }
}
