/*
 * Sign-in payload made of the device-id fields plus a reinstall integer and a country code, which
 * is read from the JSON key "country".
 */
package com.norderel.feature.activation.publish.entity;

import com.google.gson.annotations.SerializedName;

public class SigninEntity extends DidEntity {

    public SigninEntity(String did, long genTime, String abslot, long installTime) {
        super(did, genTime, abslot, installTime);
    }

    @SerializedName("reinstall")
    public int reinstall;

    @SerializedName("country")
    public String ipcountry;

    /**
     * This overloads DidEntity.copy rather than overriding it. A call through a DidEntity-typed
     * reference picks the base version and does not copy reinstall or ipcountry.
     */
    public void copy(SigninEntity other) {
        super.copy(other);
        ipcountry = other.ipcountry;
        reinstall = other.reinstall;
    }

    public String getIpcountry() {
        return this.ipcountry;
    }

    public int getReinstall() {
        return this.reinstall;
    }

    public void setIpcountry(String ipcountry) {
        this.ipcountry = ipcountry;
    }

    public void setReinstall(int reinstall) {
        this.reinstall = reinstall;
    }
}
