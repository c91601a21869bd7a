/*
 * Holds a file name and the url_put string, exposed both as public fields and through getters and
 * setters.
 */
package com.norderel.feature.feedback.model;

public final class CheckUploadEntity {

    public String url_put;

    public String filename;

    public final String getFilename() {
        return this.filename;
    }

    public final void setFilename(String filename) {
        this.filename = filename;
    }

    public final String getUrl_put() {
        return this.url_put;
    }

    public final void setUrl_put(String url_put) {
        this.url_put = url_put;
    }

}
