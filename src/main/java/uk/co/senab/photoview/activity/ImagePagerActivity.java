/*
 * Shows a list of picture URLs in a ViewPager, one Glide-loaded ImageView per page, with an
 * "n/total" indicator kept in step by a page-change listener. Layout and view ids are looked up by
 * name through ResUtil. A missing list is treated as empty, which gives no pages and a blank
 * indicator.
 */
package uk.co.senab.photoview.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnovo.tool.ResUtil;

import java.util.ArrayList;

/**
 * The SDK's own picture viewer (the PhotoView library has no such class): pages through the
 * "image_urls" extra starting at "image_index" (-1 means the first); a tap closes it.
 */
public class ImagePagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtil.getLayoutId(this, "ilong_ac_image_pager"));
        ArrayList<String> list = getIntent().getStringArrayListExtra("image_urls");
        final ArrayList<String> urls = list == null ? new ArrayList<String>() : list;
        // Negative indexes are clamped to 0; an index past the end is handled below by staying on
        // the first page.
        int index = Math.max(0, getIntent().getIntExtra("image_index", 0));
        final TextView indicator = (TextView) findViewById(ResUtil.getId(this, "ilong_image_indicator"));
        ViewPager pager = (ViewPager) findViewById(ResUtil.getId(this, "ilong_image_pager"));
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own ImageView, so matching is by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(ImagePagerActivity.this);
                String url = urls.get(position);
                Glide.with(ImagePagerActivity.this).load(url.startsWith("//") ? "http:" + url : url).into(iv);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return iv;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setText((position + 1) + "/" + urls.size());
            }
        });
        // With index 5 and 3 URLs the pager stays on page 0, and the indicator reads "1/3".
        if (index < urls.size()) {
            pager.setCurrentItem(index);
        }
        // Set here for the start page whether or not setCurrentItem raised onPageSelected; start
        // page 1 of 3 shows "2/3".
        indicator.setText(urls.isEmpty() ? "" : (pager.getCurrentItem() + 1) + "/" + urls.size());
    }
}
