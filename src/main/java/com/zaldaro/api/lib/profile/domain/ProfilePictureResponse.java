/*
 * Response envelope that pairs a ProfilePicture under data with a Meta under meta, omitting
 * whichever is null.
 */
package com.zaldaro.api.lib.profile.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zaldaro.api.lib.domain.Meta;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ProfilePictureResponse implements Serializable {

	@JsonProperty("data")
	public ProfilePicture data;

	@JsonProperty("meta")
	public Meta meta;

}
