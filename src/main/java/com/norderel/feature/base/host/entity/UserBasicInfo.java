/*
 * Parcelable holder for a user's uid, nickname and avatar URL plus two ints, sexual and verified.
 * CREATOR calls the Parcel constructor, and that constructor reads fields in the order
 * writeToParcel writes them, so an instance comes back intact after passing through a Parcel.
 */
package com.norderel.feature.base.host.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class UserBasicInfo implements Parcelable {
  public static final Parcelable.Creator<UserBasicInfo> CREATOR = new Parcelable.Creator<UserBasicInfo>() {
      @Override
      public UserBasicInfo createFromParcel(Parcel source) {
        return new UserBasicInfo(source);
      }
      
      @Override
      public UserBasicInfo[] newArray(int size) {
        return new UserBasicInfo[size];
      }
    };
  
  @Nullable
  public String avatar_url;
  
  @Nullable
  public String nickname;
  
  public int sexual;
  
  @Nullable
  public String uid;
  
  public int verified;
  
  public UserBasicInfo() {}
  
  /**
   * The read order must match writeToParcel exactly: uid, nickname, avatar_url, sexual, verified.
   * Adding or reordering a field means changing both methods, or later values will be read into
   * the wrong fields.
   */
  public UserBasicInfo(Parcel parcel) {
    this.uid = parcel.readString();
    this.nickname = parcel.readString();
    this.avatar_url = parcel.readString();
    this.sexual = parcel.readInt();
    this.verified = parcel.readInt();
  }
  
  @Nullable
  public String getAvatarUrl() {
    return this.avatar_url;
  }
  
  @Nullable
  public String getNickName() {
    return this.nickname;
  }
  
  public int getSexual() {
    return this.sexual;
  }
  
  @Nullable
  public String getUid() {
    return this.uid;
  }
  
  public int getVerified() {
    return this.verified;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  public void setAvatarUrl(@NonNull String avatar_url) {
    this.avatar_url = avatar_url;
  }
  
  public void setNickName(@NonNull String nickname) {
    this.nickname = nickname;
  }
  
  public void setSexual(int sexual) {
    this.sexual = sexual;
  }
  
  public void setUid(@NonNull String uid) {
    this.uid = uid;
  }
  
  public void setVerified(int verified) {
    this.verified = verified;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Same field order as the Parcel constructor. Null strings are written as null and read back
    // as null.
    dest.writeString(this.uid);
    dest.writeString(this.nickname);
    dest.writeString(this.avatar_url);
    dest.writeInt(this.sexual);
    dest.writeInt(this.verified);
  }
}
