// Stand-in for the AnyChat video-chat SDK (vendor library): the state-change event interface.
package com.soltetra.anychat;

public interface AnyChatStateChgEvent {
    void OnAnyChatActiveStateChgMessage(int dwErrorCode, int dwActiveStatus);

    void OnAnyChatCameraStateChgMessage(int dwUserId, int dwState);

    void OnAnyChatChatModeChgMessage(int dwUserId, boolean bPublicChat);

    void OnAnyChatMicStateChgMessage(int dwUserId, boolean bOpenMic);

    void OnAnyChatP2PConnectStateMessage(int dwUserId, int dwState);
}
