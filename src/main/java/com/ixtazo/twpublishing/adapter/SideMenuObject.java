/*
 * Plain data holder read directly by SideMenuAdapter through public fields. Each constructor sets
 * mType and only the fields its kind uses; the rest keep Java defaults (null, 0, false) and
 * mAction stays ACTION_NONE. Only the view-mode, link and page-link constructors set an action,
 * and a page link always gets ACTION_PUBLICATION_PAGE. The supplements constructor swaps null
 * lists for empty ones, whereas the editions and special-editions constructors store their list as
 * given, so callers must pass a non-null list there.
 */
package com.ixtazo.twpublishing.adapter;

import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the side menu; the constructor used tells its kind.
 */
public class SideMenuObject {

    public enum Actions {
        ACTION_NONE,
        ACTION_APP,
        ACTION_PAPER,
        ACTION_TABLET,
        ACTION_URL,
        ACTION_PUBLICATION_PAGE
    }

    /**
     * The kinds of rows; the ordinal is the adapter's view type.
     */
    public enum Type {
        /**
         * Order matters: the adapter's view type count and ids come from these constants, so
         * adding one adds a view type.
         */
        HEADER,
        VIEW_MODE,
        EDITIONS,
        SUPPLEMENTS,
        SPECIAL_EDITIONS,
        LINK,
        PAGE_LINK
    }

    /**
     * Set by every constructor and never left null.
     */
    public Type mType;
    public Actions mAction = Actions.ACTION_NONE;
    public String mTitle;
    public String mUrl;
    /**
     * Used only by page links.
     */
    public int mPublicationPageId;

    public int mIconRes;
    public boolean mSelected;
    public boolean mDownloaded;
    public boolean mDisabled;

    /**
     * Shared by EDITIONS and SPECIAL_EDITIONS rows.
     */
    public List<ContentPackage> mContentPackages;
    public List<ContentPackagePublication> mDailySupplements;
    /**
     * The adapter shows the unread count only when it is above zero.
     */
    public int mUnreadSupplements;
    public List<TWNonExpiredShelfPublicationObject> mMultiDaySupplements;

    public String mTextColor;
    public String mBgColor;

    /**
     * Header row: only a title.
     */
    public SideMenuObject(String title) {
        mType = Type.HEADER;
        mTitle = title;
    }

    public SideMenuObject(String title, int iconRes, boolean selected, boolean downloaded, boolean disabled, Actions action) {
        mType = Type.VIEW_MODE;
        mTitle = title;
        mIconRes = iconRes;
        mSelected = selected;
        mDownloaded = downloaded;
        mDisabled = disabled;
        mAction = action;
    }

    /**
     * The list is kept by reference, so later changes to it show on the next bind.
     */
    public SideMenuObject(String title, List<ContentPackage> editions) {
        mType = Type.EDITIONS;
        mTitle = title;
        mContentPackages = editions;
    }

    /**
     * The multi-day list holds TWNonExpiredShelfPublicationObjects, whatever the caller's element
     * type says.
     */
    @SuppressWarnings("unchecked")
    public SideMenuObject(List<ContentPackagePublication> dailySupplements, int unreadSupplements, List multiDaySupplements) {
        mType = Type.SUPPLEMENTS;
        mDailySupplements = dailySupplements != null ? dailySupplements : new ArrayList<ContentPackagePublication>();
        mUnreadSupplements = unreadSupplements;
        // Unchecked because a raw List is stored into a typed field; the elements are not checked
        // here.
        mMultiDaySupplements = multiDaySupplements != null ? multiDaySupplements : new ArrayList<TWNonExpiredShelfPublicationObject>();
    }

    /**
     * No title is set, so mTitle stays null.
     */
    public SideMenuObject(List<ContentPackage> specialEditions) {
        mType = Type.SPECIAL_EDITIONS;
        mContentPackages = specialEditions;
    }

    public SideMenuObject(String title, String url, Actions action) {
        mType = Type.LINK;
        mTitle = title;
        mUrl = url;
        mAction = action;
    }

    /**
     * The colours are strings for Color.parseColor in the adapter, e.g. "#FF0000".
     */
    public SideMenuObject(String title, int publicationPageId, String textColor, String bgColor) {
        mType = Type.PAGE_LINK;
        mTitle = title;
        mPublicationPageId = publicationPageId;
        mTextColor = textColor;
        mBgColor = bgColor;
        mAction = Actions.ACTION_PUBLICATION_PAGE;
    }
}
