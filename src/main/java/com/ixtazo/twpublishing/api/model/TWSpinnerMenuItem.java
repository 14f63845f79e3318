package com.ixtazo.twpublishing.api.model;

/**
 * A section in the header's "more" spinner, with the number of its first page.
 */
public class TWSpinnerMenuItem {

    private final TWSection section;
    private final String pageNumber;

    public TWSpinnerMenuItem(TWSection section, String pageNumber) {
        this.section = section;
        this.pageNumber = pageNumber;
    }

    public TWSection getSection() {
        return section;
    }

    public String getMenuName() {
        return section.getName();
    }
}
