/*
 * Top-level authorization response: the data payload holding the token and user, plus the meta
 * status block, with null fields left out when serialized.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Authorize implements Serializable {
  @JsonProperty("data")
  public Data data;

  @JsonProperty("meta")
  public Meta meta;

}
