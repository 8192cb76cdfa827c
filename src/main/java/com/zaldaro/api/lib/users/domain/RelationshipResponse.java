/*
 * Response wrapper holding a Relationship under "data" and a Meta under "meta". toString gives the
 * relationship's status summary, or "no status." when data is absent.
 */
package com.zaldaro.api.lib.users.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zaldaro.api.lib.domain.Meta;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RelationshipResponse implements Serializable {
    @JsonProperty("data")
    public Relationship relationship;
    @JsonProperty("meta")
    public Meta meta;

    @Override
    @JsonIgnore
    public String toString() {
        return null != relationship ? relationship.getStatusSummary() : "no status.";
    }
}
