/*
 * Gson-mapped single request entry (count, ext, platform, priority, unitid). It implements
 * Comparable so that a sorted list puts higher priority first.
 */
package com.norderel.feature.ad.mediator.entity;

import com.google.gson.annotations.SerializedName;

public class AdRequest implements Comparable<AdRequest> {
  @SerializedName("count")
  public int count;
  
  @SerializedName("ext")
  public String ext;
  
  @SerializedName("platform")
  public String platform;
  
  @SerializedName("priority")
  public int priority;
  
  @SerializedName("unitid")
  public String unitid;
  
  // Higher priority sorts first.
  @Override
  public int compareTo(AdRequest other) {
    // Example: this.priority 5 against other.priority 2 gives 2 - 5 = -3, so the priority-5
    // request sorts ahead. Equal priorities give 0, so their order is left to the sort.
    return other.priority - this.priority;
  }
  
  public int getCount() {
    return this.count;
  }
  
  public String getExt() {
    return this.ext;
  }
  
  public String getPlatform() {
    return this.platform;
  }
  
  public int getPriority() {
    return this.priority;
  }
  
  public String getUnitid() {
    return this.unitid;
  }
  
  public void setCount(int count) {
    this.count = count;
  }
  
  public void setExt(String ext) {
    this.ext = ext;
  }
  
  public void setPlatform(String platform) {
    this.platform = platform;
  }
  
  public void setPriority(int priority) {
    this.priority = priority;
  }
  
  public void setUnitid(String unitid) {
    this.unitid = unitid;
  }
}
