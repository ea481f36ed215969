// Stand-in for the AnyChat video-chat SDK (vendor library): the text-message event interface.
package com.soltetra.anychat;

public interface AnyChatTextMsgEvent {
    void OnAnyChatTextMessage(int dwFromUserid, int dwToUserid, boolean bSecret, String message);
}
