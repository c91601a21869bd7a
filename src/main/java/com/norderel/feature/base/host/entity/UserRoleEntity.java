/*
 * Parcelable role record with five strings: uid, image_url, code, alias and link. UserEntity
 * parcels its roles list through CREATOR and writeToParcel. CREATOR calls the Parcel constructor,
 * which reads the strings in the same order writeToParcel writes them.
 */
package com.norderel.feature.base.host.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class UserRoleEntity implements Parcelable {
  public static final Parcelable.Creator<UserRoleEntity> CREATOR = new Parcelable.Creator<UserRoleEntity>() {
      @Override
      public UserRoleEntity createFromParcel(Parcel source) {
        return new UserRoleEntity(source);
      }
      
      @Override
      public UserRoleEntity[] newArray(int size) {
        return new UserRoleEntity[size];
      }
    };
  
  public String alias;
  
  public String code;
  
  public String image_url;
  
  public String link;
  
  public String uid;
  
  /**
   * The Parcel constructor is the only constructor, so in this code instances come from CREATOR.
   * It reads uid, image_url, code, alias, link, and that order must match writeToParcel.
   */
  public UserRoleEntity(Parcel parcel) {
    this.uid = parcel.readString();
    this.image_url = parcel.readString();
    this.code = parcel.readString();
    this.alias = parcel.readString();
    this.link = parcel.readString();
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  public String getAlias() {
    return this.alias;
  }
  
  public String getCode() {
    return this.code;
  }
  
  public String getImage_url() {
    return this.image_url;
  }
  
  public String getLink() {
    return this.link;
  }
  
  public String getUid() {
    return this.uid;
  }
  
  public void setAlias(String alias) {
    this.alias = alias;
  }
  
  public void setCode(String code) {
    this.code = code;
  }
  
  public void setImage_url(String image_url) {
    this.image_url = image_url;
  }
  
  public void setLink(String link) {
    this.link = link;
  }
  
  public void setUid(String uid) {
    this.uid = uid;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Keep this order in step with the Parcel constructor, or UserEntity.roles will come back with
    // its fields shuffled.
    dest.writeString(this.uid);
    dest.writeString(this.image_url);
    dest.writeString(this.code);
    dest.writeString(this.alias);
    dest.writeString(this.link);
  }
}
