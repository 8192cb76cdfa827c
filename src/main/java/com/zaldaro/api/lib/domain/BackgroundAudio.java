/*
 * A story's soundtrack: author, title, the upload ticket for the audio and a volume level, with
 * null fields left out of JSON.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackgroundAudio implements Serializable {
  @JsonIgnore
  private static final long serialVersionUID = 1L;

  @JsonProperty("author")
  public String author;

  @JsonProperty("title")
  public String title;

  @JsonProperty("ticket")
  public UploadTicket ticket;

  /**
   * Starts at 0.0f, so a response without volume_level gives zero volume rather than null.
   */
  @JsonProperty("volume_level")
  public Float volumeLevel = 0.0f;

  /**
   * Local file path kept only on the device, never written to or read from JSON.
   */
  @JsonIgnore
  public String localPath;
}
