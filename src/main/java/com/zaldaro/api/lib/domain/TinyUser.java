/*
 * Minimal author reference inside a story: username and profile picture string, with nulls left
 * out of JSON.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TinyUser implements Serializable {
  @JsonIgnore
  private static final long serialVersionUID = 1L;

  @JsonProperty("username")
  public String username;

  @JsonProperty("profile_picture")
  public String profilePicture;
}
