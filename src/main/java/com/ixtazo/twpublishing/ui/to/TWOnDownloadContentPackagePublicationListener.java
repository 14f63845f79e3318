package com.ixtazo.twpublishing.ui.to;

import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;

import java.util.List;

/**
 * What TWDownloadHelper reports of the editions it gets from the server.
 */
public interface TWOnDownloadContentPackagePublicationListener {

    void onDownloadContentPackage(ContentPackage contentPackage, boolean showMessage);

    void onRetrieveContentPackages(List<ContentPackage> contentPackageList);

    void onContentPackageDownloaded();

    void onError(String errorMessage);

    void onDownloadContentPackagePublication(ContentPackagePublication publication);
}
