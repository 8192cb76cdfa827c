/*
 * Tracks one media upload. The server-side fields (id, stored and total size, media type) come
 * from JSON. File location, offset, progress, status, error text, retry count, checksum and
 * encoded transcoding options stay on the device. It parcels through BundleUtils like Story and
 * Auth. copyTicket carries the device-side state from one ticket to another, and
 * getVideoParameters and getImageParameters decode transcodingData into the matching options
 * class.
 */
package com.zaldaro.api.lib.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zaldaro.api.lib.data.ImageTranscodingParameters;
import com.zaldaro.api.lib.data.VideoTranscodingParameters;

import java.io.InvalidClassException;
import java.io.Serializable;

import org.obdarix.util.misc.DeserializeException;

import unnamed.AnalyticsHelper;
import unnamed.BundleUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UploadTicket implements Parcelable, Serializable {
    @JsonIgnore
    private static final long serialVersionUID = 1L;

    @JsonIgnore
    public static final Parcelable.Creator<UploadTicket> CREATOR = new Parcelable.Creator<UploadTicket>() {
        @Override
        public UploadTicket createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public UploadTicket[] newArray(int size) { return newUploadTicketArray(size); }

        public UploadTicket readFromParcel(Parcel source) {
            return (UploadTicket) BundleUtils.readFromParcel(source);
        }

        public UploadTicket[] newUploadTicketArray(int size) {
            return new UploadTicket[size];
        }
    };

    @JsonProperty("id")
    public String ticketId;

    @JsonProperty("stored_size")
    public Long storedSize;

    @JsonProperty("total_size")
    public Long totalSize;

    @JsonProperty("type")
    public MediaType mediaType;

    /**
     * Kept out of JSON; read and written through getOffset and setOffset, which copyTicket uses.
     */
    @JsonIgnore
    public Long offset;

    @JsonIgnore
    public String filePath;

    @JsonIgnore
    public String fileName;

    @JsonIgnore
    public int status = 0;

    @JsonIgnore
    public String errorText = "";

    /**
     * Encoded transcoding options; each getter decodes these bytes and accepts only its own
     * parameters class.
     */
    @JsonIgnore
    public byte[] transcodingData;

    @JsonIgnore
    public int progress = 0;

    @JsonIgnore
    public String contentType;

    @JsonIgnore
    public String checksum;

    @JsonIgnore
    public int retryCount;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        BundleUtils.writeToParcel(dest, this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copies only device-side fields. The target keeps its ticketId, sizes and mediaType, and
     * status comes from the argument, not the source. The transcodingData array is shared, not
     * cloned. Does nothing when either ticket is null.
     */
    public static void copyTicket(UploadTicket from, UploadTicket to, int status) {
        if (from != null && to != null) {
            to.filePath = from.filePath;
            to.setOffset(from.getOffset());
            to.fileName = from.fileName;
            to.status = status;
            to.errorText = from.errorText;
            to.transcodingData = from.transcodingData;
            to.progress = from.progress;
            to.contentType = from.contentType;
            to.checksum = from.checksum;
            to.retryCount = from.retryCount;
        }
    }

    /**
     * Null or empty data gives null, and so does data that decodes to another class, such as image
     * options. InvalidClassException, the java.io signal of a class version mismatch such as a
     * changed serialVersionUID, is rethrown as DeserializeException. Any other failure is logged
     * and gives null.
     */
    public VideoTranscodingParameters getVideoParameters() throws DeserializeException {
        VideoTranscodingParameters result = null;
        if (this.transcodingData != null && this.transcodingData.length != 0) {
            try {
                Object data = BundleUtils.fromByteArray(this.transcodingData);
                if (data == null) {
                    result = null;
                } else {
                    result = (data instanceof VideoTranscodingParameters) ? (VideoTranscodingParameters)data : null;
                }
            } catch (InvalidClassException e) {
                throw new DeserializeException(e);
            } catch (Exception e) {
                AnalyticsHelper.logError("TICKET", "video_parameters read error. " + e.getMessage());
                result = null;
            }
        }
        return result;
    }

    /**
     * Follows the same rules as getVideoParameters but accepts only ImageTranscodingParameters.
     */
    public ImageTranscodingParameters getImageParameters() throws DeserializeException {
        ImageTranscodingParameters result = null;
        if (this.transcodingData != null && this.transcodingData.length != 0) {
            try {
                Object data = BundleUtils.fromByteArray(this.transcodingData);
                if (data == null) {
                    result = null;
                } else {
                    result = (data instanceof ImageTranscodingParameters) ? (ImageTranscodingParameters)data : null;
                }
            } catch (InvalidClassException e) {
                throw new DeserializeException(e);
            } catch (Exception e) {
                AnalyticsHelper.logError("TICKET", "image_parameters read error. " + e.getMessage());
                result = null;
            }
        }
        return result;
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

}
