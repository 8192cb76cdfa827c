/*
 * A story as exchanged with the API: identity, title and text, timestamps, three privacy settings,
 * an ordered list of slides, URLs, background audio, author, per-user flags and counters.
 * Parceling is handed whole to BundleUtils, as in Auth. The helpers all walk the slides:
 * setAnimated and isAnimated set or test every slide's animation flag, setSlideDuration writes one
 * duration to all slides, getDuration reads the first non-video slide, and findSlide looks a slide
 * up by id.
 */
package com.zaldaro.api.lib.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.BundleUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Story implements Parcelable, Serializable {
    @JsonIgnore
    private static final long serialVersionUID = 1L;

    @JsonIgnore
    public static final Parcelable.Creator<Story> CREATOR = new Parcelable.Creator<Story>() {
        @Override
        public Story createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Story[] newArray(int size) { return newStoryArray(size); }

        public Story readFromParcel(Parcel source) {
            return (Story) BundleUtils.readFromParcel(source);
        }

        public Story[] newStoryArray(int size) {
            return new Story[size];
        }
    };

    @JsonProperty("id")
    public Long storyId;

    @JsonProperty("uid")
    public String uid;

    @JsonProperty("title")
    public String title;

    @JsonProperty("description")
    public String description;

    @JsonProperty("created")
    public Date createdAt;

    @JsonProperty("modified")
    public Date modifiedAt;

    @JsonProperty("updated_time")
    public Long updatedTime;

    @JsonProperty("privacy")
    public Privacy privacy;

    @JsonProperty("comments_privacy")
    public Privacy commentsPrivacy;

    @JsonProperty("votes_privacy")
    public Privacy votesPrivacy;

    @JsonProperty("privacy_key")
    public String privacyKey;

    /**
     * Starts empty, so a response without slides still iterates. setSlideDuration, getDuration and
     * findSlide have no null check and need it non-null.
     */
    @JsonProperty("slides")
    public List<Slide> slides = new ArrayList<>();

    /**
     * Defaults to an empty string rather than null, so it is still serialized under NON_NULL.
     */
    @JsonProperty("url")
    public String url = "";

    @JsonProperty("mix_url")
    public String mixUrl;

    @JsonProperty("background_audio")
    public BackgroundAudio backgroundAudio = null;

    @JsonProperty("user")
    public TinyUser user;

    @JsonProperty("user_data")
    public UserData userData;

    @JsonProperty("counts")
    public StoryCounts counts;

    /**
     * Local-only flag, never sent or read as JSON.
     */
    @JsonIgnore
    public boolean hasLocalChanges = false;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        BundleUtils.writeToParcel(dest, this);
    }

    /**
     * A null list is skipped; otherwise each slide's flag is overwritten.
     */
    public void setAnimated(boolean value) {
        if (this.slides != null) {
            for (Slide slide : slides)
                slide.isAnimated = value;
        }
    }

    // True when every slide is animated (or there are no slides).
    public boolean isAnimated() {
        if (this.slides != null) {
            for (Slide s : this.slides) {
                if (!s.isAnimated) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes durationSeconds directly, so Slide.getDuration returns this value instead of deriving
     * one from durationType, unless duration is 0.
     */
    public void setSlideDuration(float duration){
        for (Slide slide : this.slides) {
            slide.durationSeconds = duration;
        }
    }

    /**
     * Uses the first slide without a video. For slides [video, fast, slow] the result is 3. With
     * no such slide, or an empty list, the result is 4, the normal speed.
     */
    public float getDuration() {
        float result = SlideDuration.normal.getSeconds();

        for (Slide slide : this.slides) {
            if (slide.video == null) {
                result = slide.getDuration();
                break;
            }
        }

        return result;

    }

  @Override
  public String toString() {
    return "Story{" +
      "id=" + storyId +
            ", uid='" + uid + '\'' +
            ", name='" + title + '\'' +
            ", description='" + description + '\'' +
            ", created=" + createdAt +
            ", modified=" + modifiedAt +
                ", slides=" + slides +
                ", url='" + url + '\'' +
                ", mix_url='" + mixUrl + '\'' +
                ", background_audio=" + backgroundAudio +
                ", user=" + user +
                ", user_data=" + userData +
                ", counts=" + counts +
                ", updated_time=" + updatedTime +
                ", view_privacy=" + privacy +
                ", comments_privacy=" + commentsPrivacy +
                ", votes_privacy=" + votesPrivacy +
                ", privacy_key='" + privacyKey + '\'' +
                ", has_local_changes=" + hasLocalChanges +
            '}';
    }

    /**
     * Returns the first slide whose id equals slideId, or null if none does. A null argument never
     * matches, and a slide with a null id throws NullPointerException.
     */
    public Slide findSlide(Long slideId) {
        Slide result = null;
        for (Slide s : this.slides) {
            if (s.slideId.equals(slideId)) {
                result = s;
                break;
            }
        }
        return result;
    }
}
