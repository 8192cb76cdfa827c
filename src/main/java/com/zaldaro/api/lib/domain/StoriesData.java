/*
 * Response wrapper for a list of stories under the data key, together with the meta status block.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StoriesData implements Serializable {
  @JsonIgnore
  private static final long serialVersionUID = 1L;

  @JsonProperty("meta")
  public Meta meta;

  @JsonProperty("data")
  public List<Story> stories;

  /**
   * No-arg constructor for Jackson, which needs one because the list constructor is also declared.
   */
  public StoriesData() {}

  /**
   * Keeps the given list itself, not a copy.
   */
  public StoriesData(List<Story> stories) {
    this.stories = stories;
  }
}
