/*
 * Turns SideMenuObject rows into views, with one view type per Type ordinal so a recycled view
 * only comes back for a row of the same kind. Header, view-mode and link rows bind into inflated
 * layouts, while cover rows rebuild their strip of SideMenuCoverViews on every bind. Cover and
 * price taps go to the SupplementClickListener given to setOnSupplementClickListener; with none
 * set they do nothing. A multi-day supplement not yet stored is opened by first fetching its
 * package's publication list through TWDownloadHelper and then calling the same listener.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.service.CoverDownloadService;
import com.ixtazo.twpublishing.ui.to.TWOnDownloadContentPackagePublicationListener;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.SideMenuCoverView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the side menu rows. Rows of covers are not clickable as a whole: their covers (and the
 * prices of special editions) call the SupplementClickListener.
 */
public class SideMenuAdapter extends ArrayAdapter<SideMenuObject> {

    private static final String TAG = "SideMenuAdapter";

    /**
     * Daily covers call the overload with isDownloaded; multi-day covers call the single-argument
     * one, whether the publication was already stored or was just fetched.
     */
    public interface SupplementClickListener {
        void onSupplementClicked(ContentPackagePublication supplement);

        void onSupplementClicked(ContentPackagePublication supplement, boolean isDownloaded);

        void onContentPackageClicked(ContentPackage contentPackage);

        void onSpecialContentPackageClicked(ContentPackage contentPackage);

        void onSpecialContentPackagePriceClicked(ContentPackage contentPackage);
    }

    private final LayoutInflater mInflater;
    private final Typeface mTypeface;
    private SupplementClickListener mListener;

    public SideMenuAdapter(Context context) {
        super(context, 0);
        mInflater = LayoutInflater.from(context);
        // May be null; setTitle then leaves the layout's own typeface.
        mTypeface = Typefaces.get(context, context.getString(R.string.default_font));
    }

    public void setOnSupplementClickListener(SupplementClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        // Seven types, matching the range 0 to 6 that getItemViewType returns.
        return SideMenuObject.Type.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Every SideMenuObject constructor sets mType, so the ordinal is always defined.
        return getItem(position).mType.ordinal();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Headers and cover rows are never enabled, so not all items are.
        return false;
    }

    /**
     * Only view-mode rows that are not disabled and link rows react to a tap on the row.
     */
    @Override
    public boolean isEnabled(int position) {
        SideMenuObject item = getItem(position);
        switch (item.mType) {
            case VIEW_MODE:
                return !item.mDisabled;
            case LINK:
            case PAGE_LINK:
                return true;
            default:
                return false;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SideMenuObject item = getItem(position);
        switch (item.mType) {
            case VIEW_MODE:
                return getViewModeView(item, convertView, parent);
            case EDITIONS:
            case SUPPLEMENTS:
            case SPECIAL_EDITIONS:
                return getCoversView(item, convertView, parent);
            case LINK:
            case PAGE_LINK:
                return getLinkView(item, convertView, parent);
            default:
                // HEADER rows land here.
                return getHeaderView(item, convertView, parent);
        }
    }

    private View inflate(int layout, View convertView, ViewGroup parent) {
        // Reusing convertView without checking its layout relies on getItemViewType, which makes
        // the list hand back only views inflated for the same row kind.
        return convertView != null ? convertView : mInflater.inflate(layout, parent, false);
    }

    private void setTitle(TextView textView, String title) {
        textView.setText(title);
        if (mTypeface != null) {
            textView.setTypeface(mTypeface);
        }
    }

    private View getHeaderView(SideMenuObject item, View convertView, ViewGroup parent) {
        View view = inflate(R.layout.side_menu_header, convertView, parent);
        setTitle(view.findViewById(R.id.side_menu_title), item.mTitle);
        return view;
    }

    /**
     * The selected mode is drawn activated; a mode that cannot be downloaded is greyed.
     */
    private View getViewModeView(SideMenuObject item, View convertView, ViewGroup parent) {
        View view = inflate(R.layout.side_menu_view_mode_row, convertView, parent);
        TextView title = view.findViewById(R.id.side_menu_title);
        setTitle(title, item.mTitle);
        ((ImageView) view.findViewById(R.id.side_menu_icon)).setImageResource(item.mIconRes);
        // The downloaded mark is hidden again on recycled rows, not just shown.
        view.findViewById(R.id.side_menu_downloaded).setVisibility(item.mDownloaded ? View.VISIBLE : View.GONE);
        view.setActivated(item.mSelected);
        view.setEnabled(!item.mDisabled);
        title.setEnabled(!item.mDisabled);
        // Disabled modes are drawn at 40% opacity and can't be tapped, since isEnabled also
        // returns false for them.
        view.setAlpha(item.mDisabled ? 0.4f : 1f);
        return view;
    }

    private View getLinkView(SideMenuObject item, View convertView, ViewGroup parent) {
        TextView view = (TextView) inflate(R.layout.side_menu_link_row, convertView, parent);
        setTitle(view, item.mTitle);
        // Only page links carry colours; PAGE_LINK has its own view type, so its colours never
        // reach a plain LINK row.
        if (item.mType == SideMenuObject.Type.PAGE_LINK) {
            try {
                view.setTextColor(Color.parseColor(item.mTextColor));
                view.setBackgroundColor(Color.parseColor(item.mBgColor));
            } catch (IllegalArgumentException | NullPointerException e) {
                Log.w(TAG, "Unreadable colours of link " + item.mTitle + ": " + e.getMessage());
            }
        }
        return view;
    }

    private View getCoversView(SideMenuObject item, View convertView, ViewGroup parent) {
        View view = inflate(R.layout.side_menu_covers_row, convertView, parent);
        LinearLayout covers = view.findViewById(R.id.side_menu_covers);
        // A recycled row still holds the previous covers, which would otherwise pile up.
        covers.removeAllViews();
        TextView count = view.findViewById(R.id.side_menu_count);
        // Hidden by default; only a supplements row with unread items shows it.
        count.setVisibility(View.GONE);

        if (item.mType == SideMenuObject.Type.EDITIONS) {
            // mContentPackages must not be null here: the edition constructors store the caller's
            // list as given.
            for (ContentPackage contentPackage : item.mContentPackages) {
                covers.addView(editionCover(contentPackage));
            }
        } else if (item.mType == SideMenuObject.Type.SPECIAL_EDITIONS) {
            for (ContentPackage contentPackage : item.mContentPackages) {
                covers.addView(specialEditionCover(contentPackage, covers));
            }
        } else {
            if (item.mUnreadSupplements > 0) {
                count.setText(getContext().getString(R.string.side_menu_unread_supplements, item.mUnreadSupplements));
                count.setVisibility(View.VISIBLE);
            }
            List<Long> shown = new ArrayList<>();
            for (ContentPackagePublication supplement : item.mDailySupplements) {
                covers.addView(dailySupplementCover(supplement));
                shown.add(supplement.getPublicationID());
            }
            // A multi-day supplement of this edition is already among the daily ones.
            for (TWNonExpiredShelfPublicationObject multiDay : item.mMultiDaySupplements) {
                // Example: daily ids 10 and 11 with multi-day ids 11 and 12 add only the cover for
                // 12.
                if (!shown.contains(multiDay.publicationId)) {
                    covers.addView(multiDaySupplementCover(multiDay));
                }
            }
        }
        return view;
    }

    /**
     * The stored cover of the edition when it has been fetched, else its server URL.
     */
    private String coverUrl(ContentPackage contentPackage) {
        File cover = TWDownloadFileManager.getContentPackageCoverThumbPathWithID(contentPackage.getContentPackageID(), getContext());
        // A thumbnail already on disk is used by path; otherwise the cover is loaded from the URL
        // built from the package id and its thumbnail page id.
        if (cover.exists()) {
            return cover.getAbsolutePath();
        }
        return CoverDownloadService.getCoverDownloadUrl(getContext(), (int) contentPackage.getContentPackageID(),
                (int) contentPackage.getThumbnailPublicationPageID(), false);
    }

    private SideMenuCoverView editionCover(final ContentPackage contentPackage) {
        SideMenuCoverView cover = new SideMenuCoverView(getContext());
        // The publication date under the cover, or the name when the edition has no date.
        String date = ContentPackageHelper.getFormattedPublicationDate(getContext(), contentPackage.getContentPackagePublicationDate(), false);
        cover.init(date.length() > 0 ? date : contentPackage.getContentPackageName(), coverUrl(contentPackage), false, true);
        // The tag lets other code read which package a cover stands for.
        cover.setTag(contentPackage);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onContentPackageClicked(contentPackage);
                }
            }
        });
        return cover;
    }

    /**
     * The cover opens the special edition; the price under it (when it has one) buys it.
     */
    private View specialEditionCover(final ContentPackage contentPackage, ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        SideMenuCoverView cover = new SideMenuCoverView(getContext());
        cover.init(contentPackage.getContentPackageName(), coverUrl(contentPackage), false, true);
        cover.setTag(contentPackage);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSpecialContentPackageClicked(contentPackage);
                }
            }
        });
        layout.addView(cover);

        // A package without a price gets a cover only, with no buy label.
        if (contentPackage.getContentPackagePrice() != null) {
            TextView price = (TextView) mInflater.inflate(R.layout.side_menu_price, layout, false);
            // The price is stored as a string. "2.5" formats as "2.50" (or "2,50" under a locale
            // with a decimal comma, since String.format uses the default locale).
            float value = Float.parseFloat(contentPackage.getContentPackagePrice());
            // With the sign before the price this yields before-symbol + "2.50", otherwise "2.50"
            // + after-symbol. Html.fromHtml renders markup or entities in those symbol strings.
            price.setText(Html.fromHtml(TWAppManager.hasEuroSignBeforePrice(getContext())
                    ? TWAppManager.getBeforeCurrencySymbol(getContext()) + String.format("%.2f", value)
                    : String.format("%.2f", value) + TWAppManager.getAfterCurrencySymbol(getContext())));
            price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onSpecialContentPackagePriceClicked(contentPackage);
                    }
                }
            });
            layout.addView(price);
        }
        return layout;
    }

    /**
     * A daily supplement of the edition; its badge shows while it is unread.
     */
    private SideMenuCoverView dailySupplementCover(final ContentPackagePublication supplement) {
        SideMenuCoverView cover = new SideMenuCoverView(getContext());
        cover.init(supplement.getPublicationName(), PublicationHelper.getThumbnailUrlForPublication(supplement, getContext()),
                !supplement.getRead(), true);
        cover.setTag(supplement);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSupplementClicked(supplement, supplement.getDownloaded());
                }
            }
        });
        return cover;
    }

    /**
     * A multi-day supplement; its badge shows until it is downloaded or read. Its publication
     * list is fetched first when the publication is not stored yet.
     */
    private SideMenuCoverView multiDaySupplementCover(final TWNonExpiredShelfPublicationObject shelfPublication) {
        // Looked up once at bind time only to choose the badge.
        ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(shelfPublication.publicationId, getContext());
        SideMenuCoverView cover = new SideMenuCoverView(getContext());
        cover.init(shelfPublication.publicationName,
                CoverDownloadService.getCoverDownloadUrl(getContext(), (int) shelfPublication.contentPackageId,
                        (int) shelfPublication.thumbnailPublicationPageId, false),
                publication == null || (!publication.getDownloaded() && !publication.getRead()), true);
        cover.setTag(shelfPublication);
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up again on tap, since it may have been stored after the row was bound.
                ContentPackagePublication stored = PublicationHelper.publicationForPublicationId(shelfPublication.publicationId, getContext());
                if (stored != null) {
                    if (mListener != null) {
                        mListener.onSupplementClicked(stored);
                    }
                } else {
                    downloadPublicationListAndOpen(shelfPublication);
                }
            }
        });
        return cover;
    }

    private void downloadPublicationListAndOpen(final TWNonExpiredShelfPublicationObject shelfPublication) {
        // A new helper per tap, owning only this one listener.
        TWDownloadHelper downloadHelper = new TWDownloadHelper(getContext());
        downloadHelper.setOnDownloadContentPackagePublicationListener(new TWOnDownloadContentPackagePublicationListener() {
            @Override
            public void onDownloadContentPackagePublication(ContentPackagePublication publication) {
                // The helper hands the package's first publication; the supplement is looked up
                // among the ones it stored.
                ContentPackagePublication stored = PublicationHelper.publicationForPublicationId(shelfPublication.publicationId, getContext());
                if (stored == null) {
                    Log.w(TAG, "Supplement " + shelfPublication.publicationId + " not found");
                } else if (mListener != null) {
                    mListener.onSupplementClicked(stored);
                }
            }
        });
        // Fetches just the package's publication list; the long package id is cast to int.
        downloadHelper.downloadOnlyPublicationList((int) shelfPublication.contentPackageId);
    }
}
