/*
 * Payload of an authorization response; the JSON key "token" is read into session, next to the
 * user profile.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Data implements Serializable {
  @JsonProperty("token")
  public Token session;

  @JsonProperty("user")
  public ZaldaroUser user;
}
