/*
 * Response body holding only a meta status block, with no data payload; a null meta is left out
 * when serialized.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetaResponse implements Serializable {
  @JsonIgnore
  private static final long serialVersionUID = 1L;

  @JsonProperty("meta")
  public Meta meta;
  
}
