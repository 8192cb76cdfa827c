/*
 * Jackson-mapped user counts. Boxed Long fields stay null when absent from the JSON, and
 * JsonInclude drops those nulls on output.
 */
package com.zaldaro.api.lib.users.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserCounters implements Serializable {
    @JsonProperty("stories")
    public Long stories;
    @JsonProperty("followers")
    public Long followers;
    @JsonProperty("following")
    public Long following;
    @JsonProperty("media")
    public Long media;
    @JsonProperty("new_notifications")
    public Long newNotifications;
    @JsonProperty("follow_requests")
    public Long followRequests;
}
