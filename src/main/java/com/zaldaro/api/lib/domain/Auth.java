/*
 * Login credentials (access token, username and full name) that travel both as JSON and as an
 * Android Parcel. Parceling is handed whole to BundleUtils: writeToParcel passes it the whole
 * object, and CREATOR casts whatever BundleUtils reads back to Auth.
 */
package com.zaldaro.api.lib.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import unnamed.BundleUtils;

public class Auth implements Parcelable, Serializable {
  @JsonIgnore
  public static final Parcelable.Creator<Auth> CREATOR = new Parcelable.Creator<Auth>() {
    @Override
    public Auth createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    @Override
    public Auth[] newArray(int size) {
      return newAuthArray(size);
    }
  
    public Auth readFromParcel(Parcel source) {
      // The cast throws ClassCastException if the parcel held an object of another class.
      return (Auth) BundleUtils.readFromParcel(source);
    }
  
    public Auth[] newAuthArray(int size) {
      return new Auth[size];
    }
  };
  @JsonProperty("access_token")
  public String accessToken;

  @JsonProperty("username")
  public String username;

  @JsonProperty("full_name")
  public String fullName;

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    BundleUtils.writeToParcel(dest, this);
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
}
