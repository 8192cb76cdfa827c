/*
 * One story slide: optional text; image, audio and video upload tickets; a cover flag, an
 * animation flag and timing. Timing comes either from durationSeconds or from the named
 * durationType. getDuration turns the named type into seconds the first time durationSeconds is
 * zero.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Slide implements Serializable {
  @JsonIgnore
  private static final long serialVersionUID = 1L;

  /**
   * Defaults to -1, which keeps the id non-null for Story.findSlide unless JSON explicitly sets it
   * to null.
   */
  @JsonProperty("id")
  public Long slideId = -1L;

  @JsonProperty("index")
  public Long index;

  @JsonProperty("text")
  public String text;

  @JsonProperty("image")
  public UploadTicket image;

  @JsonProperty("audio")
  public UploadTicket audio;

  @JsonProperty("video")
  public UploadTicket video;

  @JsonProperty("is_cover")
  public Boolean isCover;

  @JsonProperty("is_animated")
  public boolean isAnimated = true;

  @JsonProperty("duration")
  public String durationType = "normal";

  @JsonProperty("dur")
  public float durationSeconds;

  public static int getVersion() {
    return 3;
  }

  @Override
  public String toString() {
    return "Slide{" +
      "id__=" + slideId +
      ", index=" + index +
      ", text='" + text + '\'' +
      ", image=" + image +
      ", audio=" + audio +
      ", video=" + video +
      ", is_cover=" + isCover +
      ", is_animated=" + isAnimated +
      ", oldDuration='" + durationType + '\'' +
      '}';
  }

  /**
   * Maps slow, normal and fast to 5, 4 and 3 seconds and stores the result in durationSeconds, so
   * later changes to durationType have no effect. An unknown name leaves 0, and a null
   * durationType makes the switch throw NullPointerException while durationSeconds is zero.
   */
  public float getDuration() {
    if (durationSeconds == 0) {
      switch (this.durationType){
        case "slow":
          durationSeconds = 5;
          break;
        case "normal":
          durationSeconds = 4;
          break;
        case "fast":
          durationSeconds = 3;
          break;
      }
    }
    return durationSeconds;
  }
}
