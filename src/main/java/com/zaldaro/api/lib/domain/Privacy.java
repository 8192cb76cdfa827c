/*
 * A privacy setting: a value string and a list of follower strings. Story holds three of these,
 * one each for viewing, comments and votes.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Privacy implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = 1L;

    @JsonProperty("value")
    public String value;

    @JsonProperty("followers")
    public List<String> followers;
}
