/*
 * Shows a list of images in a ViewPager, one full-screen ImageView per page, with an "n/total"
 * counter and, when the images arrive as Photo objects, the upload date of the current page.
 * onCreate turns the "imagePaths" extra into imageUrls, which the adapter reads for both page
 * count and image URLs. showPageInfo refreshes both labels once at start and again on every page
 * change. Tapping any image closes the activity.
 */
package com.veldavio.family.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.family.R;
import com.veldavio.family.bean.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览，左右滑动翻页，点击图片关闭
 */
public class PreviewPictureActivity extends BaseActivity {

    private ViewPager vpPicture;
    private TextView tvIndex;
    private TextView tvDate;

    /**
     * Starts empty so the adapter and counter work with zero pages when the extra is absent; for
     * plain string input it is replaced by the passed list itself.
     */
    private List<String> imageUrls = new ArrayList<>();
    /**
     * Set only for grow album input and null otherwise, which is what hides the date label.
     */
    private List<Photo> photoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_picture);

        vpPicture = (ViewPager) findViewById(R.id.vpPreviewPicture);
        tvIndex = (TextView) findViewById(R.id.tvPreviewIndex);
        tvDate = (TextView) findViewById(R.id.tvPreviewDate);

        boolean isFromGrowAlbum = getIntent().getBooleanExtra("isFromGrowAlbum", false);
        int position = getIntent().getIntExtra("position", 0);
        List<?> imagePaths = (List<?>) getIntent().getSerializableExtra("imagePaths");

        if (imagePaths != null) {
            // With the flag set, the extra must hold Photo objects, each giving its URL through
            // getPhoto; without it, the extra must hold strings.
            if (isFromGrowAlbum) {
                photoList = (List<Photo>) imagePaths;
                for (Photo photo : photoList) {
                    imageUrls.add(photo.getPhoto());
                }
            } else {
                imageUrls = (List<String>) imagePaths;
            }
        }

        vpPicture.setAdapter(new PictureAdapter());
        vpPicture.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageInfo(position);
            }
        });
        // An out-of-range position is ignored and the pager stays on page 0; false jumps without
        // the scroll animation.
        if (position >= 0 && position < imageUrls.size()) {
            vpPicture.setCurrentItem(position, false);
        }
        // The listener fires only when the page changes, so starting on page 0 needs this explicit
        // call to fill the labels.
        showPageInfo(vpPicture.getCurrentItem());
    }

    private void showPageInfo(int position) {
        if (imageUrls.isEmpty()) {
            tvIndex.setText("");
        } else {
            // For example, the second of five images shows "2/5".
            tvIndex.setText((position + 1) + "/" + imageUrls.size());
        }
        // The date shows only for Photo input; the size check keeps get in range.
        if (photoList != null && position < photoList.size()) {
            tvDate.setText(photoList.get(position).getUploadDate());
            tvDate.setVisibility(View.VISIBLE);
        } else {
            tvDate.setVisibility(View.GONE);
        }
    }

    private class PictureAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the ImageView itself, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(PreviewPictureActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // MATCH_PARENT makes each image fill the page, and FIT_CENTER keeps its aspect ratio
            // inside it.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageLoader.getInstance().displayImage(imageUrls.get(position), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are not reused: each instantiateItem builds a new ImageView, and it is removed
            // here.
            container.removeView((View) object);
        }
    }
}
