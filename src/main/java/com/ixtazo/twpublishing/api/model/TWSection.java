package com.ixtazo.twpublishing.api.model;

/**
 * A tab of the reader header: a page category, or a publication (a supplement, or the main
 * edition) that the header lists beside the categories.
 */
public class TWSection {

    private final String name;
    private final boolean downloaded;
    private final boolean isPublication;
    private final long publicationId;

    public TWSection(String name) {
        this(name, false, false, 0);
    }

    public TWSection(String name, boolean downloaded, boolean isPublication, long publicationId) {
        this.name = name;
        this.downloaded = downloaded;
        this.isPublication = isPublication;
        this.publicationId = publicationId;
    }

    public String getName() {
        return name;
    }

    public boolean isPublication() {
        return isPublication;
    }

    public long getPublicationId() {
        return publicationId;
    }
}
