package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * A small cover with an optional title under it and a "new" badge on its corner, as the side menu
 * and the kiosque row show them.
 */
public class SideMenuCoverView extends LinearLayout {

    private final ImageView mImageCover;
    private final TextView mTextTitle;
    private final View mBadge;

    public SideMenuCoverView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Math.round(6 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        LayoutInflater.from(context).inflate(R.layout.view_side_menu_cover, this, true);
        mImageCover = findViewById(R.id.side_menu_cover_image);
        mTextTitle = findViewById(R.id.side_menu_cover_title);
        mBadge = findViewById(R.id.side_menu_cover_badge);
    }

    /**
     * Loads the cover from a server URL or, when the URL is a path, from that local file.
     */
    public void init(String title, String coverUrl, boolean showBadge, boolean showTitle) {
        if (coverUrl != null && coverUrl.startsWith("/")) {
            Picasso.with(getContext()).load(new File(coverUrl)).into(mImageCover);
        } else if (coverUrl != null && coverUrl.length() > 0) {
            Picasso.with(getContext()).load(coverUrl).into(mImageCover);
        }

        mTextTitle.setText(title);
        mTextTitle.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        initBadge(showBadge);
    }

    public void initBadge(boolean showBadge) {
        mBadge.setVisibility(showBadge ? View.VISIBLE : View.GONE);
    }
}
