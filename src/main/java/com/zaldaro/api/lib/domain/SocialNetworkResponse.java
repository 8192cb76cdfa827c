/*
 * Response carrying one social network record in data, along with the meta status block; unlike
 * the other response wrappers here, nulls are still serialized.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class SocialNetworkResponse implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = 1L;

    @JsonProperty("meta")
    public Meta meta;

    @JsonProperty("data")
    public SocialNetwork data;
}
