/*
 * Shows an article's images in a ViewPager, one page per TWContentItem, each with its position and
 * its text. The items come from the intent. The image folder is the edition's tablet-optimised
 * unzip folder for the current day or night edition. The adapter reads both fields, so onCreate
 * sets them before the adapter is attached.
 */
package com.ixtazo.twpublishing.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The images of an article, one at a time and swiped, each with its text. Extras: "images"
 * (ArrayList of TWContentItem) and "contentpackage_id" (long), the edition whose tablet-optimised
 * files hold the images as img-&lt;ContentItemId&gt;.png.
 */
public class TWImageViewerActivity extends AppCompatActivity {

    private ArrayList<TWContentItem> mItems;
    private File mImageFolder;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        // When the extra is missing, the list is empty, so the pager shows no pages and getCount
        // does not fail.
        mItems = (ArrayList<TWContentItem>) getIntent().getSerializableExtra("images");
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        long contentPackageId = getIntent().getLongExtra("contentpackage_id", 0);
        // Night or day is read once here, so the folder does not change if the edition is switched
        // while the activity is open.
        mImageFolder = ContentPackageHelper.unzipFilePathForContentPackageID(contentPackageId, this, TWAppManager.isNightEdition(this));
        ViewPager pager = findViewById(R.id.imageViewerPager);
        pager.setAdapter(new ImagesAdapter());
    }

    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity decides which view belongs
            // to which item.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TWContentItem item = mItems.get(position);
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.reader_image_page, container, false);
            // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves
            // the ImageView empty instead of throwing.
            File image = new File(mImageFolder, "img-" + item.getContentItemId() + ".png");
            ((ImageView) page.findViewById(R.id.imageViewerImage)).setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
            ((TextView) page.findViewById(R.id.imageViewerPosition)).setText(getString(R.string.image_viewer_position, position + 1, mItems.size()));
            // The item text is HTML, and null shows as empty text; the position above is 1-based,
            // so the third of five items passes 3 and 5 to the string.
            String text = item.getHtmlText();
            ((TextView) page.findViewById(R.id.imageViewerText)).setText(text != null ? Html.fromHtml(text) : "");
            // The page must be added to the container here; PagerAdapter leaves adding to
            // instantiateItem and removing to destroyItem.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
