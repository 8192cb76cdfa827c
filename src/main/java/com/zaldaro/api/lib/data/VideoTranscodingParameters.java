/*
 * Serializable holder for video transcoding options: a codec name and a width and height that
 * default to -1, with audio stripping and fast start both off by default.
 */
package com.zaldaro.api.lib.data;

import java.io.Serializable;

public class VideoTranscodingParameters implements Serializable {
    private static final long serialVersionUID = 3L;

    public String codec;
    public int width = -1;
    public int height = -1;
    public boolean stripAudio = false;
    public boolean fastStart = false;
}
