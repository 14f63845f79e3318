package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;

import java.io.File;

/**
 * Where the app keeps the files it downloads.
 */
public class TWDownloadFileManager {

    static File contentPackageFolder(long contentPackageId, Context context) {
        return new File(context.getFilesDir(), "contentpackages/" + contentPackageId);
    }

    /**
     * The cover thumbnail of the edition (the file exists once it is downloaded).
     */
    public static File getContentPackageCoverThumbPathWithID(long contentPackageId, Context context) {
        return new File(context.getFilesDir(), "covers/" + contentPackageId + ".png");
    }

    /**
     * The folder a downloaded publication is unzipped into: the edition's HTML reader folder for a
     * tablet-optimised publication, a folder of page images for a replica one.
     */
    public static File getPublicationFolder(ContentPackagePublication publication, Context context) {
        if (!PublicationHelper.isNewsPaper(publication, context)) {
            return ContentPackageHelper.unzipFilePathForContentPackageID(publication.getContentPackageID(), context,
                    TWAppManager.isNightEdition(context));
        }
        return new File(contentPackageFolder(publication.getContentPackageID(), context), "replica/" + publication.getPublicationID());
    }
}
