/*
 * Jackson-mapped response body: the story is read from the "data" key and its metadata from
 * "meta", and null fields are left out when it is written.
 */
package com.zaldaro.api.lib.story.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zaldaro.api.lib.domain.Meta;
import com.zaldaro.api.lib.domain.Story;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StoryResponse implements Serializable {

	@JsonIgnore
	private static final long serialVersionUID = 1L;
	
	@JsonProperty("data")
	public Story story;
	
	@JsonProperty("meta")
	public Meta meta;

}
