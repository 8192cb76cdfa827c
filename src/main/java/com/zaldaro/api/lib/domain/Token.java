/*
 * Token set from the authorization payload: access and refresh tokens, token type and expiry, with
 * nulls left out. expires_in is kept as a string and must be parsed before any arithmetic.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Token implements Serializable {
  @JsonIgnore
  private static final long serialVersionUID = 1L;

  @JsonProperty("access_token")
  public String accessToken;

  @JsonProperty("token_type")
  public String tokenType;

  @JsonProperty("expires_in")
  public String expiresIn;

  @JsonProperty("refresh_token")
  public String refreshToken;

}
