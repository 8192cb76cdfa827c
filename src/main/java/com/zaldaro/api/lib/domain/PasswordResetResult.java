/*
 * Result of a password reset: a numeric status and message text; the primitive status reads 0 when
 * the key is absent.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PasswordResetResult implements Serializable {
  @JsonProperty("status")
  public int status;
  
  @JsonProperty("text")
  public String text;
}
