package com.ixtazo.twpublishing.api.model;

import java.io.Serializable;

/**
 * An image of a tablet-optimised article, handed to the image viewer: its id names the image
 * file (img-&lt;id&gt;.png), the HTML text is its caption.
 */
public class TWContentItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long contentItemId;
    private String contentType;
    private String htmlText;

    public TWContentItem(long contentItemId) {
        this.contentItemId = contentItemId;
    }

    public long getContentItemId() {
        return contentItemId;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getHtmlText() {
        return htmlText;
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }
}
