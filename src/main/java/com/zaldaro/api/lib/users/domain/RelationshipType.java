package com.zaldaro.api.lib.users.domain;

/**
 * Four relationship states, with none declared first.
 */
public enum RelationshipType {
    none,
    following,
    pending,
    declined
}
