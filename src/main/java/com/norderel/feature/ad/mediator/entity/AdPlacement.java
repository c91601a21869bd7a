/*
 * Gson-mapped placement record: id, format, a list of AdRequest entries, a parallel count and a
 * wait time, each tied to a JSON key by @SerializedName. Callers read and write it through the
 * getters, the setters or the public fields. clone gives a copy whose request list is a separate
 * ArrayList.
 */
package com.norderel.feature.ad.mediator.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AdPlacement {
  @SerializedName("ad_requests")
  public List<AdRequest> adRequests;
  
  @SerializedName("format")
  public String format;
  
  @SerializedName("id")
  public String id;
  
  @SerializedName("parallel_count")
  public int parallelCount;
  
  @SerializedName("wait_time")
  public long waitTime = 2000L;
  
  public List<AdRequest> getAdRequests() {
    return this.adRequests;
  }
  
  public String getFormat() {
    return this.format;
  }
  
  public String getId() {
    return this.id;
  }
  
  public int getParallelCount() {
    return this.parallelCount;
  }
  
  public long getWaitTime() {
    return this.waitTime;
  }
  
  public void setAdRequests(List<AdRequest> adRequests) {
    this.adRequests = adRequests;
  }
  
  public void setFormat(String format) {
    this.format = format;
  }
  
  public void setId(String id) {
    this.id = id;
  }
  
  public void setParallelCount(int parallelCount) {
    this.parallelCount = parallelCount;
  }
  
  public void setWaitTime(long waitTime) {
    this.waitTime = waitTime;
  }
  
  @Override
  public AdPlacement clone() {
    AdPlacement adPlacement = new AdPlacement();
    adPlacement.id = this.id;
    adPlacement.format = this.format;
    adPlacement.parallelCount = this.parallelCount;
    adPlacement.waitTime = this.waitTime;
    // The copy always gets a non-null list, even when this list is null. The AdRequest objects
    // themselves are shared, so changing one through either placement changes it in both.
    if (this.adRequests != null && !this.adRequests.isEmpty()) {
      adPlacement.adRequests = new ArrayList<AdRequest>(this.adRequests);
    } else {
      adPlacement.adRequests = new ArrayList<AdRequest>();
    } 
    return adPlacement;
  }
}
