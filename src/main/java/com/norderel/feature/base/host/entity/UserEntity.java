/*
 * Parcelable user profile with identity, avatar, follow counts, verification, profile text and a
 * list of UserRoleEntity roles, plus public string constants for keys. The Parcel constructor and
 * writeToParcel handle the fields in one fixed order, with roles last as a typed list, so the two
 * must change together. isEquals compares users by uid. getHqAvatar and getMidAvatar build other
 * URLs from the avatar by swapping a path segment.
 */
package com.norderel.feature.base.host.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

public class UserEntity implements Parcelable {
  /**
   * Public constants for other code to use. Neither the parcel layout nor any method in this class
   * depends on them.
   */
  public static final String IDENTITY_TYPE_PHONE = "phone number";
  
  public static final String KEY_AVATAR = "avatar";
  
  public static final String KEY_IDENTIFIER = "identifier";
  
  public static final String KEY_IDENTITY_TYPE = "identity_type";
  
  public static final String KEY_LOGOUT = "logout";
  
  public static final String KEY_NICKNAME = "nickname";
  
  public static final String KEY_SEXUAL = "sexual";
  
  public static final String KEY_UID = "uid";
  
  public static final String KEY_VERIFIED = "verified";
  
  /**
   * Rebuilds an instance through the Parcel constructor, so the constructor's read order decides
   * what each field gets.
   */
  public static final Parcelable.Creator<UserEntity> CREATOR = new Parcelable.Creator<UserEntity>() {
      @Override
      public UserEntity createFromParcel(Parcel source) {
        return new UserEntity(source);
      }
      
      @Override
      public UserEntity[] newArray(int size) {
        return new UserEntity[size];
      }
    };
  
  public int all_post;
  
  public String avatar;
  
  public int followers;
  
  public int following;
  
  public String identifier;
  
  public String identity_type;
  
  public int is_following;
  
  public int is_new;
  
  public String nickname;
  
  public String profile;
  
  public String recall_desc;
  
  /**
   * Parcelled through UserRoleEntity.CREATOR, so each role must itself round-trip through its own
   * parcel code.
   */
  public List<UserRoleEntity> roles;
  
  public int sexual;
  
  public String uid;
  
  public int verified;
  
  public String verify_info;
  
  public UserEntity() {}
  
  /**
   * Reads in the exact order writeToParcel writes: nickname, uid, identity_type, identifier,
   * avatar, sexual, verified, verify_info, is_new, is_following, followers, following, all_post,
   * recall_desc, profile, roles. A mismatch shifts every later field.
   */
  public UserEntity(Parcel parcel) {
    this.nickname = parcel.readString();
    this.uid = parcel.readString();
    this.identity_type = parcel.readString();
    this.identifier = parcel.readString();
    this.avatar = parcel.readString();
    this.sexual = parcel.readInt();
    this.verified = parcel.readInt();
    this.verify_info = parcel.readString();
    this.is_new = parcel.readInt();
    this.is_following = parcel.readInt();
    this.followers = parcel.readInt();
    this.following = parcel.readInt();
    this.all_post = parcel.readInt();
    this.recall_desc = parcel.readString();
    this.profile = parcel.readString();
    // Pairs with writeTypedList in writeToParcel. A null roles list is written as null and read
    // back as null rather than as an empty list.
    this.roles = parcel.createTypedArrayList(UserRoleEntity.CREATOR);
  }
  
  // Two users are equal when they are the same object or share a non-null uid.
  public static boolean isEquals(UserEntity first, UserEntity second) {
    // Two null arguments, or the same object twice, return true here before any uid is looked at.
    if (first == second)
      return true; 
    if (first == null || second == null)
      return false; 
    String uid = first.getUid();
    // Only the first argument's uid is checked for null. If both uids are null the result is
    // false, and uid "42" against "42" gives true.
    return (uid == null) ? false : uid.equals(second.getUid());
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
  public int getAll_post() {
    return this.all_post;
  }
  
  public String getAvatar() {
    return this.avatar;
  }
  
  public int getFollowers() {
    return this.followers;
  }
  
  public int getFollowing() {
    return this.following;
  }
  
  public String getHqAvatar() {
    // Literal replacement of every "style/s": for example ".../style/s/a.jpg" becomes
    // ".../style/hq/a.jpg". A URL without that text comes back unchanged, and a null or empty
    // avatar yields "".
    return TextUtils.isEmpty(this.avatar) ? "" : this.avatar.replace("style/s", "style/hq");
  }
  
  public String getIdentifier() {
    return this.identifier;
  }
  
  public String getIdentity_type() {
    return this.identity_type;
  }
  
  public int getIs_following() {
    return this.is_following;
  }
  
  public int getIs_new() {
    return this.is_new;
  }
  
  public String getMidAvatar() {
    // Same rule as getHqAvatar but with "style/d": ".../style/s/a.jpg" becomes
    // ".../style/d/a.jpg". A null or empty avatar yields "".
    return TextUtils.isEmpty(this.avatar) ? "" : this.avatar.replace("style/s", "style/d");
  }
  
  public String getNickname() {
    return this.nickname;
  }
  
  public String getProfile() {
    return this.profile;
  }
  
  public String getRecall_desc() {
    return this.recall_desc;
  }
  
  public List<UserRoleEntity> getRoles() {
    return this.roles;
  }
  
  public int getSexual() {
    return this.sexual;
  }
  
  public String getUid() {
    return this.uid;
  }
  
  public int getVerified() {
    return this.verified;
  }
  
  public String getVerify_info() {
    return this.verify_info;
  }
  
  public void setAll_post(int all_post) {
    this.all_post = all_post;
  }
  
  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }
  
  public void setFollowers(int followers) {
    this.followers = followers;
  }
  
  public void setFollowing(int following) {
    this.following = following;
  }
  
  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }
  
  public void setIdentity_type(String identity_type) {
    this.identity_type = identity_type;
  }
  
  public void setIs_following(int is_following) {
    this.is_following = is_following;
  }
  
  public void setIs_new(int is_new) {
    this.is_new = is_new;
  }
  
  public void setNickname(String nickname) {
    this.nickname = nickname;
  }
  
  public void setProfile(String profile) {
    this.profile = profile;
  }
  
  public void setRecall_desc(String recall_desc) {
    this.recall_desc = recall_desc;
  }
  
  public void setRoles(List<UserRoleEntity> roles) {
    this.roles = roles;
  }
  
  public void setSexual(int sexual) {
    this.sexual = sexual;
  }
  
  public void setUid(String uid) {
    this.uid = uid;
  }
  
  public void setVerified(int verified) {
    this.verified = verified;
  }
  
  public void setVerify_info(String verify_info) {
    this.verify_info = verify_info;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Any change to this order must be made in the Parcel constructor too.
    dest.writeString(this.nickname);
    dest.writeString(this.uid);
    dest.writeString(this.identity_type);
    dest.writeString(this.identifier);
    dest.writeString(this.avatar);
    dest.writeInt(this.sexual);
    dest.writeInt(this.verified);
    dest.writeString(this.verify_info);
    dest.writeInt(this.is_new);
    dest.writeInt(this.is_following);
    dest.writeInt(this.followers);
    dest.writeInt(this.following);
    dest.writeInt(this.all_post);
    dest.writeString(this.recall_desc);
    dest.writeString(this.profile);
    // Writes each role through UserRoleEntity.writeToParcel, so role fields follow that class's
    // own order.
    dest.writeTypedList(this.roles);
  }
}
