/*
 * Response wrapper holding a list of UserRelationship entries under "data" with its Meta. The
 * serialVersionUID is fixed at 1, and JsonIgnore keeps it out of JSON.
 */
package com.zaldaro.api.lib.users.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zaldaro.api.lib.domain.Meta;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserRelationshipResponse implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = 1L;
    @JsonProperty("data")
    public List<UserRelationship> users;
    @JsonProperty("meta")
    public Meta meta;

}
