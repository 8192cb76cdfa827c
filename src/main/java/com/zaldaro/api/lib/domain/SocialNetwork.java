/*
 * A linked social account as exchanged in JSON: the network type name, identifier, network id,
 * screen name, profile data and tokens. The type field is a plain string, which parseType and
 * getDisplayName turn into the nested Type enum. Equality and hashing rest only on identifier, so
 * two records with the same identifier match in collections whatever their other fields hold.
 */
package com.zaldaro.api.lib.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class SocialNetwork implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = 1L;

    /**
     * unsupported is the fallback value of parseType and has no display name.
     */
    public static enum Type { facebook, vkontakte, instagram, tumblr, twitter, unsupported }

    @JsonProperty("type")
    public String type;

    @JsonProperty("identifier")
    public String identifier;

    @JsonProperty("id")
    public String networkId;

    @JsonProperty("screen_name")
    public String screenName;

    @JsonProperty("full_name")
    public String fullName;

    @JsonProperty("profile_image_url")
    public String profileImageUrl;

    @JsonProperty("access_token")
    public String accessToken;

    @JsonProperty("oauth_token")
    public String oauthToken;

    /**
     * Names of the five supported types in declaration order; unsupported is left out.
     */
    public static final String[] typeNames = new String[] {Type.facebook.toString(),
                                                           Type.vkontakte.toString(),
                                                           Type.instagram.toString(),
                                                           Type.tumblr.toString(),
                                                           Type.twitter.toString() };

    /**
     * Type.valueOf throws IllegalArgumentException for a name outside the enum and
     * NullPointerException for a null type. Use parseType where the type may be unknown.
     * unsupported falls through the switch and gives null.
     */
    public String getDisplayName() {
        String result = null;
        Type currentType = Type.valueOf(this.type);
        switch (currentType) {
            case facebook:
                result = "Facebook";
                break;
            case vkontakte:
                result = "VKontakte";
                break;
            case twitter:
                result = "Twitter";
                break;
            case instagram:
                result = "Instagram";
                break;
            case tumblr:
                result = "Tumblr";
                break;
        }
        return result;
    }

    /**
     * Never throws: null or an unrecognized string gives unsupported. valueOf is case-sensitive,
     * so "twitter" gives Type.twitter but "Twitter" gives unsupported.
     */
    public static Type parseType(String keyCandidate) {
        Type result = Type.unsupported;
        if (keyCandidate != null) {
            try {
                result = Type.valueOf(keyCandidate);
            } catch (Exception e) {
                result = Type.unsupported;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "SocialNetwork{" +
                  "type='" + type + '\'' +
                  ", identifier=" + identifier +
                  ", screenName='" + screenName + '\'' +
                  ", fullName='" + fullName + '\'' +
                  ", profileImageUrl='" + profileImageUrl + '\'' +
                  ", accessToken='" + accessToken + '\'' +
                '}';
    }

    /**
     * Two networks whose identifiers are both null are equal; any object that is not a
     * SocialNetwork falls back to Object identity and so never matches.
     */
    @Override
    public boolean equals(Object that) {
        if (that instanceof SocialNetwork) {
            SocialNetwork thatNetwork = (SocialNetwork)that;
            return this.identifier != null
                    ? this.identifier.equals(thatNetwork.identifier)
                    : thatNetwork.identifier == null;
        }
        return super.equals(that);
    }

    /**
     * Consistent with equals: a null identifier hashes to 0, and equal identifiers give equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return identifier != null ? identifier.hashCode() : 0;
    }
}
