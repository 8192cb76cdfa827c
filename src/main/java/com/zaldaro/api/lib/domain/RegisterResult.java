/*
 * Registration result with a status code, message text, access token, username and full name; the
 * primitive status reads 0 when absent.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class RegisterResult implements Serializable {
  @JsonProperty("status")
  public int status;
  
  @JsonProperty("text")
  public String text;

  @JsonProperty("access_token")
  public String accessToken;
  
  @JsonProperty("username")
  public String username;
  
  @JsonProperty("full_name")
  public String fullName;
}
