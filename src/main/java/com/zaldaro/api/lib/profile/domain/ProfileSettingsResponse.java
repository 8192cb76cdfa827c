/*
 * Response envelope that pairs ProfileSettings under data with a Meta under meta, omitting
 * whichever is null.
 */
package com.zaldaro.api.lib.profile.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zaldaro.api.lib.domain.Meta;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ProfileSettingsResponse implements Serializable {

	@JsonProperty("data")
	public ProfileSettings data;

	@JsonProperty("meta")
	public Meta meta;
}
