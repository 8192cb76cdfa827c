/*
 * Paging window of a list response: total count, offset and limit, all boxed so that an absent
 * value stays null and is left out of JSON.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Pagination implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("total_count")
    public Integer totalCount;

    @JsonProperty("offset")
    public Integer offset;

    @JsonProperty("limit")
    public Integer limit;
}
