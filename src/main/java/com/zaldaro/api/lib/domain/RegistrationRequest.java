/*
 * Sign-up form data. A bare @JsonProperty uses the field name as the key, so fullName and
 * confirmPassword stay camelCase, and null fields are still written.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class RegistrationRequest implements Serializable {
  @JsonProperty
  public String email;
  
  @JsonProperty
  public String username;
  
  @JsonProperty
  public String fullName;
  
  @JsonProperty
  public String password;
  
  @JsonProperty
  public String confirmPassword;
}
