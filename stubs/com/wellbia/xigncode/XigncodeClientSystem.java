// Stand-in for the anti-cheat client's callback interface (the client library can't be had here).
package com.wellbia.xigncode;

public class XigncodeClientSystem {
    public interface Callback {
        void OnHackDetected(int code, String message);

        void OnLog(String message);

        int SendPacket(byte[] packet);
    }
}
