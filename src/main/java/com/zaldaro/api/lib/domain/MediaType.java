/*
 * Kinds of media an upload ticket can carry; Jackson matches them by constant name.
 */
package com.zaldaro.api.lib.domain;

public enum MediaType {
  None, Image, Video, PrivacyGroup, Audio
}
