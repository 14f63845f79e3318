/*
 * Answers questions about publications from the app database: it loads one by id, lists a
 * publication's pages in page order, and lists an edition's replica supplements. That supplement
 * list is then narrowed step by step to the unread ones, and then to the unread and non-optional
 * ones, whose count the last method returns. Each query reaches the DAOs through
 * ContentPackageHelper.application, which casts the application context to TWApplication, so the
 * Context given must belong to this app.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.service.CoverDownloadService;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries on the stored publications.
 */
public class PublicationHelper {

    public static ContentPackagePublication publicationForPublicationId(long publicationId, Context context) {
        return ContentPackageHelper.application(context).daoSession.getContentPackagePublicationDao().load(publicationId);
    }

    /**
     * A replica publication: page images of the paper, not the tablet-optimised HTML reader.
     */
    public static boolean isNewsPaper(ContentPackagePublication publication, Context context) {
        // Any title format other than "tabletoptimized", in any letter case, counts as replica,
        // null included, because equalsIgnoreCase called on the constant returns false for null.
        return !"tabletoptimized".equalsIgnoreCase(publication.getPublicationTitleFormat());
    }

    public static String getThumbnailUrlForPublication(ContentPackagePublication publication, Context context) {
        // Builds the URL of the small thumbnail (large is false) of the page that the publication
        // names as its thumbnail page.
        return CoverDownloadService.getCoverDownloadUrl(context, (int) publication.getContentPackageID(),
                (int) publication.getThumbnailPublicationPageID(), false);
    }

    public static List<PublicationPage> pagesForPublicationId(long publicationId, Context context) {
        // The database sorts the pages by PAGE_NUMBER, so callers can take the list as reading
        // order.
        return ContentPackageHelper.application(context).daoSession.getPublicationPageDao().query(
                "PUBLICATION_ID=?", new String[]{String.valueOf(publicationId)}, null, null, "PAGE_NUMBER");
    }

    /**
     * The edition's replica supplements, in their order.
     */
    public static List<ContentPackagePublication> getAllPdfSupplementsForContentPackageId(long contentPackageId, Context context) {
        return ContentPackageHelper.application(context).daoSession.getContentPackagePublicationDao().query(
                "CONTENT_PACKAGE_ID=? AND TYPE=? AND TITLE_FORMAT=?",
                new String[]{String.valueOf(contentPackageId), "supplement", "replica"}, null, null, "POSITION");
    }

    /**
     * Filters in memory on the read flag; the result keeps the POSITION order of the query above.
     */
    public static List<ContentPackagePublication> getListOfUnreadSupplementsForContentPackageId(long contentPackageId, Context context) {
        List<ContentPackagePublication> unread = new ArrayList<>();
        for (ContentPackagePublication supplement : getAllPdfSupplementsForContentPackageId(contentPackageId, context)) {
            if (!supplement.getRead()) {
                unread.add(supplement);
            }
        }
        return unread;
    }

    /**
     * Starts from the unread list, so a supplement is kept only when it is both unread and not
     * optional.
     */
    public static List<ContentPackagePublication> getListOfUnreadAndNonOptionalSupplementsForContentPackageId(long contentPackageId, Context context) {
        List<ContentPackagePublication> unread = new ArrayList<>();
        for (ContentPackagePublication supplement : getListOfUnreadSupplementsForContentPackageId(contentPackageId, context)) {
            if (!supplement.isOptional()) {
                unread.add(supplement);
            }
        }
        return unread;
    }

    /**
     * For example, with three supplements where one is read and one of the other two is optional,
     * this gives 1.
     */
    public static int getUnreadAndNonOptionalSupplementsForContentPackageId(long contentPackageId, Context context) {
        return getListOfUnreadAndNonOptionalSupplementsForContentPackageId(contentPackageId, context).size();
    }
}
