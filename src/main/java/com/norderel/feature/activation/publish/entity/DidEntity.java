/*
 * Gson-mapped record of a device id together with its generation time, an abslot string and the
 * install time, serialized under snake_case keys. The fields are public and also exposed through
 * getters and setters. copy overwrites all four fields from another entity.
 */
package com.norderel.feature.activation.publish.entity;

import com.google.gson.annotations.SerializedName;

public class DidEntity {
    /**
     * Gson can use this no-argument constructor, so the field initializers run and abslot starts
     * as an empty string when the JSON lacks that key.
     */
    public DidEntity(){

    }
    /**
     * Assigns abslot directly, so a null argument replaces the empty-string default.
     */
    public DidEntity(String did, long genTime, String abslot, long installTime) {
        this.did = did;
        this.genTime = genTime;
        this.abslot = abslot;
        this.installTime = installTime;
    }
    @SerializedName("did")
    public String did;
    /**
     * did生成时间
     */
    @SerializedName("gen_time")
    public long genTime;

    @SerializedName("abslot")
    public String abslot = "";


    /**
     * 安装时间
     */
    @SerializedName("install_time")
    public long installTime;



    public void copy(DidEntity other) {
        did = other.did;
        genTime = other.genTime;
        abslot = other.abslot;
        installTime = other.installTime;
    }


    public String getAbslot() {
        return this.abslot;
    }

    public String getDid() {
        return this.did;
    }

    public long getGenTime() {
        return this.genTime;
    }

    public long getInstallTime() {
        return this.installTime;
    }

    public void setAbslot(String abslot) {
        this.abslot = abslot;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setGenTime(long genTime) {
        this.genTime = genTime;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }
}
