/*
 * Gson-mapped top-level config: a list of AdPlacement under "placements" and a string under
 * "versioncode". Both fields are public and also exposed through getters and setters.
 */
package com.norderel.feature.ad.mediator.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlacementListEntity {
  @SerializedName("placements")
  public List<AdPlacement> adPlacements;
  
  @SerializedName("versioncode")
  public String versioncode;
  
  public List<AdPlacement> getAdPlacements() {
    return this.adPlacements;
  }
  
  public String getVersioncode() {
    return this.versioncode;
  }
  
  public void setAdPlacements(List<AdPlacement> adPlacements) {
    this.adPlacements = adPlacements;
  }
  
  public void setVersioncode(String versioncode) {
    this.versioncode = versioncode;
  }
}
