/*
 * User profile carried in the authorization payload: username, profile picture, counters,
 * relationship and linked social networks, with nulls left out of JSON.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zaldaro.api.lib.users.domain.Relationship;
import com.zaldaro.api.lib.users.domain.UserCounters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ZaldaroUser implements Serializable {
  @JsonIgnore
  private static final long serialVersionUID = 1L;

  @JsonProperty("username")
  public String username;

  @JsonProperty("profile_picture")
  public String profilePicture;

  @JsonProperty("counts")
  public UserCounters counts;

  @JsonProperty("relationship")
  public Relationship relationship;

  /**
   * Starts empty, so a response without social_networks still leaves a usable list. SocialNetwork
   * equality makes contains and remove match by identifier alone.
   */
  @JsonProperty("social_networks")
  public List<SocialNetwork> socialNetworks = new ArrayList<SocialNetwork>();
}
