// Stand-in for the AnyChat video-chat SDK (a vendor library with native code and its own server):
// the base event interface, with the events the app handles.
package com.soltetra.anychat;

public interface AnyChatBaseEvent {
    void OnAnyChatConnectMessage(boolean bSuccess);

    void OnAnyChatLoginMessage(int dwUserId, int dwErrorCode);

    void OnAnyChatEnterRoomMessage(int dwRoomId, int dwErrorCode);

    void OnAnyChatOnlineUserMessage(int dwUserNum, int dwRoomId);

    void OnAnyChatUserAtRoomMessage(int dwUserId, boolean bEnter);

    void OnAnyChatLinkCloseMessage(int dwErrorCode);
}
