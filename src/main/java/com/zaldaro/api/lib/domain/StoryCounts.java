/*
 * Like, view and comment totals for a story, boxed so that a count missing from the response stays
 * null and is dropped when serialized.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StoryCounts implements Serializable {
  @JsonIgnore
  private static final long serialVersionUID = 1L;

  @JsonProperty("likes")
  public Integer likes;

  @JsonProperty("views")
  public Integer views;

  @JsonProperty("comments")
  public Integer comments;

}
