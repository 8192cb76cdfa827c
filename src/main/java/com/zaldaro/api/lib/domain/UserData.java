/*
 * Viewer-specific flags on a story: liked, disliked, and whether it may be voted on, commented on
 * or shared. As primitives they are never null, so NON_NULL never drops them; a missing key means
 * not liked and permitted.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserData implements Serializable {
  @JsonIgnore
  private static final long serialVersionUID = 1L;

  @JsonProperty("liked")
  public boolean liked = false;

  @JsonProperty("disliked")
  public boolean disliked = false;

  @JsonProperty("can_be_voted")
  public boolean canBeVoted = true;

  @JsonProperty("can_be_commented")
  public boolean canBeCommented = true;

  @JsonProperty("can_be_shared")
  public boolean canBeShared = true;
}
