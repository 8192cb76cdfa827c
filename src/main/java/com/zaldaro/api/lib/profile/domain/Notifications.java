/*
 * Serializable notification setting mapped to the send_to_email JSON field, omitted from output
 * while null.
 */
package com.zaldaro.api.lib.profile.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Notifications implements Serializable {

	@JsonProperty("send_to_email")
	public Boolean sendToEmail;
}
