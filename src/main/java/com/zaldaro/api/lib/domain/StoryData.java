/*
 * Response wrapper for a single story under the data key, together with the meta status block.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StoryData implements Serializable {
  @JsonIgnore
  private static final long serialVersionUID = 1L;

  @JsonProperty("meta")
  public Meta meta;

  @JsonProperty("data")
  public Story story;

  /**
   * No-arg constructor for Jackson, needed because a one-argument constructor is also declared.
   */
  public StoryData() {}

  public StoryData(Story story) {
    this.story = story;
  }
}
