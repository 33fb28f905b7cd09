/*
 * Shows the picture URLs passed in the String-list extra "mArrayUri" one per page of a ViewPager,
 * opening at the page given by the int extra "mPagerPosition" (0 if absent). A text view holds an
 * "n/total" label that follows the selected page. It is set once in onCreate and again on every
 * page change. The inner adapter builds each page on demand as an ImageView loaded through
 * Picasso, with one default image as placeholder and on error. Tapping any page closes the screen.
 */
package com.talrivio.talrivio;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;

import java.util.ArrayList;

/**
 * Shows a list of pictures full screen, opening at the given one; swiping shows the others.
 */
public class ImagePagerActivity extends BaseFragmentActivity {

    /**
     * The URLs being shown. After onCreate this is never null, because a missing extra is replaced
     * by an empty list.
     */
    private ArrayList<String> mArrayUri;
    private TextView indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_imagepager);
        mArrayUri = getIntent().getStringArrayListExtra("mArrayUri");
        if (mArrayUri == null) {
            mArrayUri = new ArrayList<String>();
        }
        int position = getIntent().getIntExtra("mPagerPosition", 0);
        indicator = (TextView) findViewById(R.id.indicator);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        // The label is also set directly below, so the first page is labelled without relying on
        // the change listener.
        pager.setCurrentItem(position);
        showIndicator(position);
    }

    /**
     * Page numbers are 1-based: position 2 of 5 URLs shows "3/5". With an empty list, position 0
     * shows "1/0".
     */
    private void showIndicator(int position) {
        indicator.setText((position + 1) + "/" + mArrayUri.size());
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mArrayUri.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Views are not recycled. Each call makes a new ImageView and destroyItem removes it,
            // so isViewFromObject can compare the page view with the returned key directly.
            ImageView image = new ImageView(ImagePagerActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Loading is asynchronous and uses the application context, so the page shows the
            // placeholder until the picture arrives.
            Picasso.with(getApplicationContext()).load(mArrayUri.get(position))
                    .placeholder(R.drawable.kdefaultimage351).error(R.drawable.kdefaultimage351).into(image);
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
