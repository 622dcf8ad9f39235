/*
 * Describes one presenter by three strings, name, uri and uuid, each stored and returned unchanged
 * through plain accessors.
 */
package com.calvovex.videoconference.bean;

public class Presenter {
    /**
     * The field names keep their underscores, and every accessor follows them.
     */
    private String presenter_name;
    private String presenter_uri;
    private String presenter_uuid;

    public String getPresenter_name() {
        return presenter_name;
    }

    public String getPresenter_uri() {
        return presenter_uri;
    }

    public String getPresenter_uuid() {
        return presenter_uuid;
    }

    public void setPresenter_name(String presenter_name) {
        this.presenter_name = presenter_name;
    }

    public void setPresenter_uri(String presenter_uri) {
        this.presenter_uri = presenter_uri;
    }

    public void setPresenter_uuid(String presenter_uuid) {
        this.presenter_uuid = presenter_uuid;
    }
}
