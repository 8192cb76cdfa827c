/*
 * Jackson-mapped pairing of a user's name and profile picture with their Relationship. toString
 * returns only username, which may be null.
 */
package com.zaldaro.api.lib.users.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserRelationship implements Serializable {
    @JsonProperty("username")
    public String username;
    @JsonProperty("profile_picture")
    public String profilePicture;
    @JsonProperty("relationship")
    public Relationship relationship;

    @Override
    @JsonIgnore
    public String toString() {
        return username;
    }
}
