/*
 * Response body for the audio collection, mapped by Jackson: the "data" array becomes AudioEntity
 * items and "meta" becomes a Meta object; null fields are left out when serialized.
 */
package com.zaldaro.api.lib.bgaudio;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zaldaro.api.lib.domain.Meta;

import java.io.Serializable;
import java.util.List;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class AudioCollectionResponse implements Serializable
{
	@JsonIgnore
	private static final long serialVersionUID = 1L;

	@JsonProperty("data")
	public List<AudioEntity> data;

	@JsonProperty("meta")
	public Meta meta;
}
