// Stand-in for the AnyChat video-chat SDK (vendor library): the video-call event interface.
package com.soltetra.anychat;

public interface AnyChatVideoCallEvent {
    void OnAnyChatVideoCallEvent(int dwEventType, int dwUserId, int dwErrorCode,
                                 int dwFlags, int dwParam, String userStr);
}
