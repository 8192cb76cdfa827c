/*
 * Holds one audio track read from JSON, plus two local-only fields: path, for a file picked on the
 * device, and custom, marking the browse entry. toString returns the song, which is the text the
 * list adapter shows.
 */
package com.zaldaro.api.lib.bgaudio;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import unnamed.BundleUtils;

public class AudioEntity implements Serializable
{
	@JsonProperty("id")
	public String id;

	@JsonProperty("author")
	public String author;

	@JsonProperty("genre")
	public String genre;

	@JsonProperty("duration")
	public int duration;

	@JsonProperty("song")
	public String song;

	@JsonIgnore
	public String path;

	@JsonIgnore
	public boolean custom = false;

	public void writeToParcel(Parcel dest, int flags)
	{
		BundleUtils.writeToParcel(dest, this);
	}

	@Override
	public String toString()
	{
		return song;
	}
}
