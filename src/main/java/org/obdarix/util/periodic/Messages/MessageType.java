/*
 * Plain enum of sixteen message kinds; declaration order fixes each constant's ordinal.
 */
package org.obdarix.util.periodic.Messages;

public enum MessageType {
    Boxes,
    CameraInited,
    Connected,
    Disconnected,
    Done,
    EnableCapture,
    EndOfStream,
    Info,
    Interrupted,
    NeedKey,
    Progress,
    Streaming,
    UnableToConnect,
    UnableToGetBoxes,
    Url,
    StatusDone
}
