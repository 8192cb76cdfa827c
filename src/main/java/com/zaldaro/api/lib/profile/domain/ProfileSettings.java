/*
 * Serializable settings container that nests Privacy and Notifications under their JSON names,
 * omitting either when null.
 */
package com.zaldaro.api.lib.profile.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ProfileSettings implements Serializable {
	@JsonProperty("privacy")
	public Privacy privacy;

	@JsonProperty("notifications")
	public Notifications notifications;
}
