/*
 * Response wrapper holding one ZaldaroUser under "data" with its Meta. toString gives that user's
 * username, or an empty string when no user was returned.
 */
package com.zaldaro.api.lib.users.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zaldaro.api.lib.domain.Meta;
import com.zaldaro.api.lib.domain.ZaldaroUser;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserResponse implements Serializable {
    @JsonProperty("data")
    public ZaldaroUser user;
    @JsonProperty("meta")
    public Meta meta;

    @Override
    @JsonIgnore
    public String toString() {
        return null != user ? user.username : "";
    }
}
