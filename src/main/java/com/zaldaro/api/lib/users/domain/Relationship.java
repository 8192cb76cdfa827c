/*
 * Jackson-mapped incoming and outgoing relationship status strings. Null fields are left out when
 * written.
 */
package com.zaldaro.api.lib.users.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Relationship implements Serializable {
    @JsonProperty("incoming_status")
    public String incomingStatus;
    @JsonProperty("outgoing_status")
    public String outgoingStatus;

    @JsonIgnore
    public String getStatusSummary() {
        // Joins both fields with a space. A null field prints as "null". JsonIgnore keeps this out
        // of JSON.
        return incomingStatus + " " + outgoingStatus;
    }
}
