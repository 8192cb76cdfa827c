/*
 * Serializable holder for image transcoding options: a target format string and a progressive flag
 * that defaults to off.
 */
package com.zaldaro.api.lib.data;

import java.io.Serializable;

public class ImageTranscodingParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    public String format;
    public boolean progressive = false;
}
