/*
 * Status block shared by the API responses: a code kept as a string plus an error type and
 * message, with nulls left out of JSON.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Meta implements Serializable {
  @JsonIgnore
  private static final long serialVersionUID = 1L;

  @JsonProperty("code")
  public String code;

  @JsonProperty("error_type")
  public String errorType;

  @JsonProperty("error_message")
  public String errorMessage;

}
