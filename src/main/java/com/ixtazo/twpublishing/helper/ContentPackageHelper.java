package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWHorsSerieValidationEnum;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Queries on the stored editions and the places of their files.
 */
public class ContentPackageHelper {

    /**
     * How many editions the side menu lists as recently published.
     */
    private static final int LAST_CONTENT_PACKAGES_COUNT = 7;

    static TWApplication application(Context context) {
        return (TWApplication) context.getApplicationContext();
    }

    private static ContentPackageDao dao(Context context) {
        return application(context).daoSession.getContentPackageDao();
    }

    public static ContentPackage contentPackageForContentPackageId(long contentPackageId, Context context) {
        return dao(context).load(contentPackageId);
    }

    /**
     * The publication title format that a reader mode reads.
     */
    public static String titleFormatForDownloadMode(TWDownloadHelper.DownloadMode mode) {
        return mode == TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized ? "tabletoptimized" : "replica";
    }

    /**
     * The edition's main publication in that reader mode, or null when it has none.
     */
    public static ContentPackagePublication mainPublicationForContentPackage(long contentPackageId, TWDownloadHelper.DownloadMode mode, Context context) {
        List<ContentPackagePublication> publications = application(context).daoSession.getContentPackagePublicationDao().query(
                "CONTENT_PACKAGE_ID=? AND TYPE=? AND TITLE_FORMAT=?",
                new String[]{String.valueOf(contentPackageId), "main", titleFormatForDownloadMode(mode)}, null, null, "POSITION");
        return publications.isEmpty() ? null : publications.get(0);
    }

    public static boolean isPublicationAvailable(long contentPackageId, TWDownloadHelper.DownloadMode mode, Context context) {
        return mainPublicationForContentPackage(contentPackageId, mode, context) != null;
    }

    public static boolean isPublicationDownloaded(long contentPackageId, TWDownloadHelper.DownloadMode mode, Context context) {
        ContentPackagePublication publication = mainPublicationForContentPackage(contentPackageId, mode, context);
        return publication != null && publication.getDownloaded();
    }

    /**
     * A special (hors-serie) edition, told apart as the settings say: by its "Extra" format, its
     * price, or both.
     */
    public static boolean isContentPackageHorsSerie(Context context, ContentPackage contentPackage) {
        boolean extraFormat = contentPackage.getContentPackageFormat() != null && contentPackage.getContentPackageFormat().startsWith("Extra");
        boolean hasPrice = contentPackage.getContentPackagePrice() != null;
        TWHorsSerieValidationEnum validation = TWAppManager.getHorsSerieValidation(context);
        if (validation == TWHorsSerieValidationEnum.FORMAT) {
            return extraFormat;
        } else if (validation == TWHorsSerieValidationEnum.PRICE) {
            return hasPrice;
        }
        return extraFormat && hasPrice;
    }

    /**
     * The regular editions published up to the given one, newest first; all of them when it is
     * null.
     */
    public static List<ContentPackage> getLastContentPackages(Context context, ContentPackage contentPackage) {
        List<ContentPackage> editions = new ArrayList<>();
        for (ContentPackage cp : dao(context).query(null, null, null, null, "PUBLICATION_DATE DESC")) {
            if (isContentPackageHorsSerie(context, cp) || editions.size() == LAST_CONTENT_PACKAGES_COUNT) {
                continue;
            }
            if (contentPackage == null || contentPackage.getContentPackagePublicationDate() == null
                    || cp.getContentPackagePublicationDate() == null
                    || !cp.getContentPackagePublicationDate().after(contentPackage.getContentPackagePublicationDate())) {
                editions.add(cp);
            }
        }
        return editions;
    }

    /**
     * The special editions that are downloaded or not yet expired, newest first.
     */
    public static List<ContentPackage> getAdditionalDownloadedOrNotExpiredContentPackages(Context context) {
        Date now = new Date();
        List<ContentPackage> additional = new ArrayList<>();
        for (ContentPackage cp : dao(context).query(null, null, null, null, "PUBLICATION_DATE DESC")) {
            if (isContentPackageHorsSerie(context, cp) && (cp.getContentPackageDownloaded()
                    || cp.getContentPackageExpiryDate() == null || !cp.getContentPackageExpiryDate().before(now))) {
                additional.add(cp);
            }
        }
        return additional;
    }

    /**
     * Of those, the ones this app can sell (a price and a store product id) or that are
     * downloaded already.
     */
    public static List<ContentPackage> getAdditionalDownloadedOrNotExpiredContentPackagesForSupportedProductsLogic(Context context) {
        List<ContentPackage> supported = new ArrayList<>();
        for (ContentPackage cp : getAdditionalDownloadedOrNotExpiredContentPackages(context)) {
            if (cp.getContentPackageDownloaded() || (cp.getContentPackagePrice() != null && cp.getContentPackageiTunesID() != null)) {
                supported.add(cp);
            }
        }
        return supported;
    }

    /**
     * The pages of the edition's tablet-optimised publication, in page order.
     */
    public static List<PublicationPage> publicationPagesForTOContentPackageID(long contentPackageId, Context context) {
        ContentPackagePublication publication = mainPublicationForContentPackage(contentPackageId,
                TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context);
        if (publication == null) {
            return new ArrayList<>();
        }
        return PublicationHelper.pagesForPublicationId(publication.getPublicationID(), context);
    }

    /**
     * The folder the edition's tablet-optimised download is unzipped into.
     */
    public static File unzipFilePathForContentPackageID(long contentPackageId, Context context, boolean nightEdition) {
        return new File(TWDownloadFileManager.contentPackageFolder(contentPackageId, context), nightEdition ? "tabletoptimized-night" : "tabletoptimized");
    }

    /**
     * Refuses a file URL outside the edition's tablet-optimised folder, so that the script of a
     * downloaded page reads only its own edition's files; null lets the WebView load the URL.
     */
    public static WebResourceResponse refuseFileOutsideContentPackage(String url, long contentPackageId, Context context) {
        try {
            String folder = unzipFilePathForContentPackageID(contentPackageId, context, TWAppManager.isNightEdition(context)).getCanonicalPath();
            if (!url.startsWith("file:") || new File(Uri.parse(url).getPath()).getCanonicalPath().startsWith(folder + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            // An unreadable path is refused as well
        }
        return new WebResourceResponse("text/plain", "UTF-8", null);
    }

    /**
     * The folder of its HTML reader page (index.html and the reader config).
     */
    public static File unzipHTMLFilePathForContentPackageID(long contentPackageId, Context context, boolean nightEdition) {
        return new File(unzipFilePathForContentPackageID(contentPackageId, context, nightEdition), "html");
    }

    /**
     * The folder of the files of the ad on that page.
     */
    public static File advertiseFilePathForContentPackageID(long contentPackageId, String publicationPageId, Context context) {
        return new File(unzipFilePathForContentPackageID(contentPackageId, context, TWAppManager.isNightEdition(context)), "ads/" + publicationPageId);
    }

    public static String getFormattedPublicationDate(Context context, Date date, boolean withDayName) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(withDayName ? "EEEE d MMMM yyyy" : "d MMMM yyyy").format(date);
    }
}
