/*
 * Serializable holder for a status text that Jackson writes only when set, and that prints a
 * fallback when empty.
 */
package com.zaldaro.api.lib.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * The toString fallback applies only when text is null; an empty string is returned as it is.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Status implements Serializable {

    public String text;

    @JsonIgnore
    @Override
    public String toString() {
        return null != text ? text : "no status";
    }
}
