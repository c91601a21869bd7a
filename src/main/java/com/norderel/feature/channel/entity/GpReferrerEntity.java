/*
 * Plain holder for one install-referrer result: a status code, the referrer string and click and
 * install timestamps, set through the constructor or setters.
 */
package com.norderel.feature.channel.entity;

public class GpReferrerEntity {
    /**
     * Starts at -1, but the only constructor always overwrites it with its argument.
     */
    public int code = -1;
    public String referrer;
    public long clickTime;
    public long installTime;

    public GpReferrerEntity(int code, String referrer, long clickTime, long installTime){
        this.code = code;
        this.referrer = referrer;
        this.clickTime = clickTime;
        this.installTime = installTime;
    }

    public long getClickTime() {
        return clickTime;
    }

    public int getCode() {
        return code;
    }

    public long getInstallTime() {
        return installTime;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setClickTime(long clickTime) {
        this.clickTime = clickTime;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }
}
