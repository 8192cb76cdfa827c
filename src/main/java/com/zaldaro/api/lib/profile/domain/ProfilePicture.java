/*
 * Serializable pair of username and profile picture value, bound to snake_case JSON names and
 * omitting null fields.
 */
package com.zaldaro.api.lib.profile.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ProfilePicture implements Serializable {

	@JsonProperty("username")
	public String username;

	@JsonProperty("profile_picture")
	public String profilePicture;
}
