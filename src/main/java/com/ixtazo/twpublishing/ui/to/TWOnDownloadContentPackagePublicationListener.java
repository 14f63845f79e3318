package com.ixtazo.twpublishing.ui.to;

import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;

import java.util.List;

/**
 * What TWDownloadHelper reports of the editions it gets from the server; a listener overrides
 * what it needs.
 */
public interface TWOnDownloadContentPackagePublicationListener {

    default void onDownloadContentPackage(ContentPackage contentPackage, boolean showMessage) {
    }

    default void onRetrieveContentPackages(List<ContentPackage> contentPackageList) {
    }

    default void onContentPackageDownloaded() {
    }

    default void onError(String errorMessage) {
    }

    default void onDownloadContentPackagePublication(ContentPackagePublication publication) {
    }
}
