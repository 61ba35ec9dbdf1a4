/*
 * Connects to a server over a KmsSocket, runs a fixed sequence of short-coded request and reply
 * packets to register the device, then keeps the session alive on a background thread.
 * startConnect launches ConnectThread, which calls handshake and reports its 0–4 result through
 * listener.onSessionStatus unless requestStop was called. A successful handshake starts
 * KeepAliveThread, which loops on exchangeKeepAlive until a receive fails or it is interrupted,
 * then reports onMainServerDisconnected. The socket, the connected flag and keepAliveThread are
 * shared by these threads and by disconnect, which closes the socket and clears them. Packet sizes
 * and field offsets switch between a small and a large layout according to
 * ActivityHelper.isLargePacketMode.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class KmsConnection {

    private static final String TAG = "AnySupport";

    /**
     * Replaced by connectSocket on each attempt and set to null by disconnect, so the methods that
     * use it must run between a successful connectSocket and the next disconnect.
     */
    public KmsSocket socket;

    public ConnectThread connectThread;
    public KeepAliveThread keepAliveThread;

    /**
     * Shared configuration singleton: handshake reads the server address and AP2P settings from it
     * and writes the session results back into it.
     */
    public SupportConfig settings;

    /**
     * Set true only at the end of a successful handshake; disconnect reads it to choose between a
     * plain close and sending the 802 notice first.
     */
    public AtomicBoolean connected;
    /**
     * Set by requestStop, cleared by startConnect and read by ConnectThread before it reports a
     * result.
     */
    public AtomicBoolean stopRequested;

    /**
     * Must be set with setListener before startConnect, since both worker threads call it
     * directly.
     */
    public ConnectionListener listener;

    public Context context;

    public KmsConnection(Context mContext) {
        context = mContext;
        settings = SupportConfig.getInstance();
        connected = new AtomicBoolean(false);
        stopRequested = new AtomicBoolean(false);
    }

    // 게스트와 매니저용 KMS관련 핸드쉐이킹 처리
    // 성공시 0, 실패시 오류코드(1~4)를 반환한다.
    public synchronized int handshake(int serverId, boolean isSkipAppcheck) {
        int nServerNum = 0;
        String strN2NAddr = "";
        String strAgentName = "";
        String strAgentPhone = "";
        // Cleared first so that a disconnect() on any failure path below takes the plain-close
        // branch and does not send the disconnect notice.
        connected.set(false);

        if ((ActivityHelper.isUtf8Mode() || ActivityHelper.isLargePacketMode())
                && !isSkipAppcheck) {
            // KMS가 유효한지를 검사한다.
            if (!settings.checkKmsAddress(context, serverId)) {
                return 1;
            }

            if (settings.serverIp.equalsIgnoreCase("0.0.0.0")) {
                return 2;
            }
        }

        // 소켓연결 시도
        if (!connectSocket(settings.serverIp, settings.serverPort)) {
            // A socket failure shares code 1 with a failed address check, and nothing is
            // disconnected because no new socket was created.
            return 1;
        }

        // Any exception in this exchange, including a read timeout, disconnects and returns 3. A
        // rejecting or unexpected reply disconnects too, so no failed attempt leaves the socket open.
        try {
            // The local address read here is stored in settings and sent again later in both the
            // 824 and the 421 packets.
            String strMyIP = socket.getLocalIp();
            settings.setPrivIp(context, strMyIP);
            Logger.d(TAG, String.format("[KMS] try connecting to server <IP : %s><Port : %d>", settings.serverIp, settings.serverPort));
            // KMS소켓의 데드시간을 설정한다.(1분)
            socket.setTimeout(60000);
            // Crypt initialization happens before the first request, and its result is only
            // logged, not checked.
            Logger.d(TAG, "[KMS]CryptInit result : " + socket.cryptInit(KmsSocket.CryptMode.BLASTSOCK_CRYPT_RECVAESKEY));
            Logger.d(TAG, "[KMS] crypt init ok");
            short nRequestCode;
            short nCode;
            // isSkipAppcheck picks the opening request code, and either code must be answered with
            // 861.
            if (isSkipAppcheck) {
                nRequestCode = 867;
            } else {
                nRequestCode = 860;
            }

            socket.sendShort(nRequestCode);
            Logger.d(TAG, String.format("[HOST -> KMS] send (%d) ok", nRequestCode));

            nCode = socket.readShort();
            if (861 != nCode) {
                Logger.d(TAG, String.format("invalid (%d) error", nCode));
                disconnect();
                return 3;
            }
            Logger.d(TAG, String.format("[KMS -> HOST] recv (%d) ok", nCode));

            // Six bytes: the 2-byte code at offset 0 followed by the 4-byte serverId at offset 2.
            byte[] packetBuf = new byte[6];
            PacketCodec.putShort(packetBuf, 0, (short) 862);
            PacketCodec.putInt(packetBuf, 2, serverId);
            socket.send(packetBuf);
            Logger.d(TAG, String.format("[HOST -> KMS] send (%d) ok", (short) 862));
            nCode = socket.readShort();
            // 865 maps to result 4 and every other non-863 reply to result 2, so callers can tell
            // a permission refusal from a general authentication failure.
            if (nCode != 863) {
                if (nCode == 865) {
                    Logger.d(TAG, String.format("[KMS -> HOST] authenticate permission (%d) error", nCode));
                    disconnect();
                    return 4;
                }

                Logger.d(TAG, String.format("[KMS -> HOST] authenticate (%d) error", nCode));
                disconnect();
                return 2;
            }
            Logger.d(TAG, String.format("[KMS -> HOST] recv (%d) ok", nCode));

            // 내IP와 장치명을 전송한다.
            String strDevice = Build.MODEL;
            // Both layouts put the address at offset 2 and the device model at 18; the large
            // packet is 68 bytes with the value 100 at offset 50, the small one 52 bytes with it
            // at 38.
            if (ActivityHelper.isLargePacketMode()) {
                packetBuf = new byte[68];
                PacketCodec.putShort(packetBuf, 0, (short) 824);
                PacketCodec.putString(strMyIP, packetBuf, 2);
                PacketCodec.putString(strDevice, packetBuf, 18);

                PacketCodec.putShort(packetBuf, 50, (short) 100);

                socket.send(packetBuf);
                Logger.d(TAG, String.format("[HOST -> KMS] send (%d) ok [ip : %s][comName : %s][ostype : %d]", (short) 824, strMyIP, strDevice, (short) 100));
            } else {
                packetBuf = new byte[36 + 16];
                PacketCodec.putShort(packetBuf, 0, (short) 824);
                PacketCodec.putString(strMyIP, packetBuf, 2);
                PacketCodec.putString(strDevice, packetBuf, 18);

                PacketCodec.putShort(packetBuf, 36 + 2, (short) 100);
                socket.send(packetBuf);
                Logger.d(TAG, String.format("[HOST -> KMS] send (%d) ok [ip : %s][comName : %s][ostype : %d]", (short) 824, strMyIP, strDevice, (short) 100));
            }

            // In the large 832 reply the two 32-byte UTF-8 name parts at 130 and 162 are joined
            // with a space, so parts "A" and "B" give "A B", and the phone is the 20-byte field at
            // 194.
            if (ActivityHelper.isLargePacketMode()) {
                packetBuf = new byte[214];
                packetBuf = socket.receive(packetBuf);
                nCode = PacketCodec.getShort(packetBuf, 0);
                if (832 != nCode) {
                    Logger.d(TAG, String.format("[KMS -> HOST] invalid (%d) error", nCode));
                    disconnect();
                    return 3;
                }

                PacketCodec.getEncodedString(packetBuf, 2, 128, "UTF-8");
                String strNamePart1 = PacketCodec.getEncodedString(packetBuf, 130, 32, "UTF-8");
                String strNamePart2 = PacketCodec.getEncodedString(packetBuf, 162, 32, "UTF-8");
                strAgentPhone = PacketCodec.getString(packetBuf, 194, 20);
                strAgentName = strNamePart1 + " " + strNamePart2;
                Logger.d(TAG, String.format("[KMS -> HOST] recv (%d) ok", nCode));
            } else {
                packetBuf = new byte[147];
                packetBuf = socket.receive(packetBuf);
                nCode = PacketCodec.getShort(packetBuf, 0);
                if (832 != nCode) {
                    Logger.d(TAG, String.format("[KMS -> HOST] invalid (%d) error", nCode));
                    disconnect();
                    return 3;
                }

                // The small layout reads the name from 30 bytes at offset 32, decoding it as UTF-8
                // only in UTF-8 mode, and the phone from 15 bytes at offset 62.
                if (ActivityHelper.isUtf8Mode()) {
                    PacketCodec.getEncodedString(packetBuf, 2, 30, "UTF-8");
                    strAgentName = PacketCodec.getEncodedString(packetBuf, 32, 30, "UTF-8");
                } else {
                    PacketCodec.getString(packetBuf, 2, 30);
                    strAgentName = PacketCodec.getString(packetBuf, 32, 30);
                }
                strAgentPhone = PacketCodec.getString(packetBuf, 62, 15);
                PacketCodec.getString(packetBuf, 97, 50);
                Logger.d(TAG, String.format("[KMS -> HOST] recv (%d) ok", nCode));
            }

            packetBuf = new byte[52];
            packetBuf = socket.receive(packetBuf);
            nCode = PacketCodec.getShort(packetBuf, 0);
            if (835 != nCode) {
                Logger.d(TAG, String.format("[KMS -> HOST] invalid (%d) error", nCode));
                disconnect();
                return 3;
            }

            // The 835 reply gives the server number at offset 2, which is kept for the 421 request
            // and for settings, and at offset 6 the count of 841 packets that follow.
            nServerNum = PacketCodec.getInt(packetBuf, 2);
            int nNatDevice = PacketCodec.getInt(packetBuf, 6);
            Logger.d(TAG, String.format("[KMS -> HOST] recv (%d) ok [servernum : %d]", nCode, nServerNum));

            ArrayList<String> n2nAddrList = new ArrayList<>();
            packetBuf = new byte[72];
            if (ActivityHelper.isLargePacketMode()) {
                packetBuf = new byte[214];
            }
            // Each 841 packet holds a 16-byte address at offset 22, and only the last one received
            // is kept for the 842 reply; with a count of zero or less the loop is skipped and
            // strN2NAddr keeps its initial value.
            for (int i = 0; i < nNatDevice; i++) {
                packetBuf = socket.receive(packetBuf);
                nCode = PacketCodec.getShort(packetBuf, 0);
                if (841 != nCode) {
                    Logger.d(TAG, String.format("[KMS -> HOST] invalid (%d) error", nCode));
                    disconnect();
                    return 3;
                }

                strN2NAddr = PacketCodec.getString(packetBuf, 22, 16);

                n2nAddrList.add(strN2NAddr);
                Logger.d(TAG, String.format("[KMS -> HOST] recv (%d) ok [N2NAddr : %s]", nCode, strN2NAddr));
            }
            // 마지막으로 받은 N2N 주소를 KMS에 송신
            if (ActivityHelper.isLargePacketMode()) {
                // Both layouts place the address at offset 22; only the packet length differs, 214
                // or 72 bytes.
                packetBuf = new byte[214];
                PacketCodec.putShort(packetBuf, 0, (short) 842);
                PacketCodec.putString(strN2NAddr, packetBuf, 22);
            } else {
                packetBuf = new byte[72];
                PacketCodec.putShort(packetBuf, 0, (short) 842);
                PacketCodec.putString(strN2NAddr, packetBuf, 22);
            }
            socket.send(packetBuf);
            Logger.d(TAG, String.format("[HOST -> KMS] send (%d) ok [N2NAddr : %s]", (short) 842, strN2NAddr));

            // A 52-byte 851 reply confirms the address before the 421 request is sent.
            packetBuf = new byte[52];
            packetBuf = socket.receive(packetBuf);
            nCode = PacketCodec.getShort(packetBuf, 0);
            if (851 != nCode) {
                Logger.d(TAG, String.format("[KMS -> HOST] invalid (%d) error", nCode));
                disconnect();
                return 3;
            }
            Logger.d(TAG, String.format("[KMS -> HOST] recv (%d) ok", nCode));

            // 421 carries the server number at offset 2, and the local address and device model at
            // 166 and 182 in the large layout or at 32 and 48 in the small one.
            if (ActivityHelper.isLargePacketMode()) {
                packetBuf = new byte[214];
                PacketCodec.putShort(packetBuf, 0, (short) 421);
                PacketCodec.putInt(packetBuf, 2, nServerNum);

                PacketCodec.putString(strMyIP, packetBuf, 166);
                PacketCodec.putString(strDevice, packetBuf, 182);

                socket.send(packetBuf);
                Logger.d(TAG, String.format("[HOST -> KMS] send (%d) ok", (short) 421));
            } else {
                packetBuf = new byte[68];
                PacketCodec.putShort(packetBuf, 0, (short) 421);
                PacketCodec.putInt(packetBuf, 2, nServerNum);

                PacketCodec.putString(strMyIP, packetBuf, 32);
                PacketCodec.putString(strDevice, packetBuf, 48);

                socket.send(packetBuf);
                Logger.d(TAG, String.format("[HOST -> KMS] send (%d) ok", (short) 421));
            }

            // KMS 데드 시간을 해제
            socket.setTimeout(0);

            // With the timeout cleared, this wait for 431, 470 or 430 is no longer bounded by the
            // one-minute limit set earlier.
            if (ActivityHelper.isLargePacketMode()) {
                packetBuf = new byte[214];
                packetBuf = socket.receive(packetBuf);
                nCode = PacketCodec.getShort(packetBuf, 0);
            } else {
                packetBuf = new byte[72];
                packetBuf = socket.receive(packetBuf);
                nCode = PacketCodec.getShort(packetBuf, 0);
            }
            if (nCode == 431 || nCode == 470 || nCode == 430) {
                Logger.d(TAG, String.format("[KMS -> HOST] recv (%d) ok", nCode));
            } else {
                Logger.d(TAG, String.format("[KMS -> HOST] invalid (%d) error", nCode));
                disconnect();
                return 3;
            }

            // Only 430 sets keepConnFlag while 431 and 470 clear it, the same way
            // exchangeKeepAlive updates the flag for 430 and 470.
            settings.keepConnFlag = (nCode == 430);

            // The answer is the same 432 heartbeat packet that exchangeKeepAlive sends: -1 at
            // offset 2 and a zero int at offset 4.
            if (ActivityHelper.isLargePacketMode()) {
                packetBuf = new byte[214];
                PacketCodec.putShort(packetBuf, 0, (short) 432);
                PacketCodec.putShort(packetBuf, 2, (short) -1);
                PacketCodec.putInt(packetBuf, 4, 0);
                socket.send(packetBuf);
                Logger.d(TAG, String.format("[HOST -> KMS] send (%d) ok", (short) 432));
            } else {
                packetBuf = new byte[68];
                PacketCodec.putShort(packetBuf, 0, (short) 432);
                PacketCodec.putShort(packetBuf, 2, (short) -1);
                PacketCodec.putInt(packetBuf, 4, 0);
                socket.send(packetBuf);
                Logger.d(TAG, String.format("[HOST -> KMS] send (%d) ok", (short) 432));
            }

            // This last reply carries a 16-byte address at offset 22 and a port at offset 38,
            // which are used below when no AP2P address or port is configured.
            if (ActivityHelper.isLargePacketMode()) {
                packetBuf = new byte[214];
                packetBuf = socket.receive(packetBuf);
                nCode = PacketCodec.getShort(packetBuf, 0);
                PacketCodec.getString(packetBuf, 22, 16);
            } else {
                packetBuf = new byte[72];
                packetBuf = socket.receive(packetBuf);
                nCode = PacketCodec.getShort(packetBuf, 0);
                PacketCodec.getString(packetBuf, 22, 16);
            }

            // These are the same three codes that make exchangeKeepAlive call
            // onInviteDefault.
            if (nCode != 443 && nCode != 441 && nCode != 442) {
                Logger.d(TAG, String.format("invalid (%d) error", nCode));
                disconnect();
                return 3;
            }

            // The AP2P address comes from, in order of precedence, the main server address when
            // useServerIpForAp2p is set, a configured ap2pIp resolved to an IP, or the address in
            // the reply.
            if (ActivityHelper.useServerIpForAp2p()) {
                settings.ap2pServerIp = settings.serverIp;
            } else if (!settings.ap2pIp.isEmpty()) {
                settings.ap2pServerIp = SupportConfig.resolveHostToIp(settings.ap2pIp);
                Logger.d(TAG, String.format("[Main<->Web] convert Domain To IPAddr(AP2P) <domain : %s><ip : %s>",
                        settings.ap2pIp, settings.ap2pServerIp));
            } else {
                settings.ap2pServerIp = PacketCodec.getString(packetBuf, 22, 16);
            }

            //KMS로부터 P2P실영상을 위한 포트번호를 얻어낸다.
            if (settings.ap2pPort != 0) {
                // A non-zero configured ap2pPort takes precedence over the unsigned short at
                // offset 38 of the reply.
                settings.ap2pServerPort = settings.ap2pPort;
            } else {
                // For example, a raw short of -1 gives port 65535 here rather than a negative
                // value.
                settings.ap2pServerPort = PacketCodec.getShort(packetBuf, 38) & 0xffff;
            }
            Logger.d(TAG, String.format("m_ap2pServerIP (%s) :  m_ap2pServerPort(%d) ok", settings.ap2pServerIp, settings.ap2pServerPort));
            Logger.d(TAG, String.format("[KMS -> HOST] recv (%d) ok", nCode));
            // Heartbeat 스레드 시작
            keepAliveThread = new KeepAliveThread();
            // The heartbeat thread starts only after every reply has been accepted, and before
            // connected is set below.
            keepAliveThread.start();
        } catch (Exception ex) {
            Logger.d(TAG, ex.toString());
            disconnect();
            return 3;
        }

        // Results are written to settings and saved as preferences only on success, so a failed
        // attempt leaves the earlier values in place.
        settings.serverNum = nServerNum;
        settings.agentName = strAgentName;
        settings.agentPhone = strAgentPhone;
        settings.serverId = serverId;

        settings.putStringPref(context, "AGENT_NAME", strAgentName);
        settings.putStringPref(context, "AGENT_PHONE", strAgentPhone);

        // Set last, so disconnect sees true only after a fully completed handshake.
        connected.set(true);

        return 0;
    }

    // 게스트와 매니저의 하트비트신호 처리
    public void exchangeKeepAlive() throws IOException {
        // One heartbeat round, which blocks on the receive. An IOException from a receive ends
        // KeepAliveThread. 430/470 gets a 432 answer, 472 gets onCTOSReady, and other codes
        // are ignored. The listener is called with no null check.
        int nCode;
        // The buffer size follows the packet layout: 72 bytes, or 214 in large-packet mode.
        byte[] buffer = new byte[72];
        if (ActivityHelper.isLargePacketMode()) {
            buffer = new byte[214];
        }
        Logger.d(TAG, "[KMS -> HOST] recv1 KeepConnection");

        buffer = socket.receive(buffer);
        nCode = PacketCodec.getShort(buffer, 0);
        Logger.d(TAG, "[KMS -> HOST] recv2 KeepConnection " + nCode);

        if (nCode == 430 || nCode == 470) {
            // keepConnFlag is updated the same way handshake sets it: true for 430, false for 470.
            settings.keepConnFlag = (nCode == 430);
            // Heartbeat
            buffer = new byte[68];
            if (ActivityHelper.isLargePacketMode()) {
                buffer = new byte[214];
            }
            PacketCodec.putShort(buffer, 0, (short) 432);
            PacketCodec.putShort(buffer, 2, (short) -1);

            PacketCodec.putInt(buffer, 4, 0);

            // A failed send is only logged, so the receive that follows still runs and any socket
            // failure surfaces there.
            try {
                socket.send(buffer);
            } catch (Exception e) {
                Logger.d(TAG, e.toString());
            }
            Logger.d(TAG, String.format("[HOST -> KMS] send (%d) ok", (short) 432));

            // The reply to the heartbeat is read in the same round; codes other than 441, 442 and
            // 443 are passed over without a callback.
            if (ActivityHelper.isLargePacketMode()) {
                buffer = new byte[214];
                buffer = socket.receive(buffer);
            } else {
                buffer = new byte[72];
                buffer = socket.receive(buffer);
            }
            nCode = PacketCodec.getShort(buffer, 0);
            if (443 == nCode || 441 == nCode
                    || 442 == nCode) {
                listener.onInviteDefault();
            }
        } else if (nCode == 472) {
            listener.onCTOSReady();
        }
    }

    public boolean isConnected() {
        return connected.get();
    }

    // 게스트와 매니저관련 KMS소켓작성
    // 잘못될때에는 소켓을 닫지 않는다.
    public synchronized boolean connectSocket(String serverIp, int port) {
        // On failure socket keeps whatever it held before, because the assignment happens only
        // after the constructor returns.
        try {
            socket = new KmsSocket(serverIp, port);
            Logger.d(TAG, String.format("socket connection success (%s:%d)", serverIp, port));
            return true;
        } catch (Exception ex) {
            Logger.d(TAG, String.format("socket connection failed (%s:%d) <error : %s>", serverIp, port, ex.toString()));
        }
        return false;
    }

    /**
     * The result is delivered through listener.onSessionStatus on the new thread, not on the
     * caller's thread.
     */
    public void startConnect(int serverId, boolean isSkipAppcheck) {
        // A new attempt reports its result even after requestStop cancelled an earlier one.
        stopRequested.set(false);
        // Each call creates a new thread; because handshake is synchronized, a second attempt
        // waits until the first one finishes.
        connectThread = new ConnectThread();
        connectThread.serverId = serverId;
        connectThread.isSkip = isSkipAppcheck;
        connectThread.start();
    }

    public void sendDisconnect() {
        // The notice is a zero-filled packet of 68 or 214 bytes with 802 at offset 0.
        int len = 68;
        if (ActivityHelper.isLargePacketMode()) {
            len = 214;
        }
        byte[] sendBuf = new byte[len];
        PacketCodec.putShort(sendBuf, 0, (short) 802);
        // Kept here, since disconnect() nulls the field once its 3 s wait for this send runs out.
        KmsSocket kmsSocket = socket;
        try {
            kmsSocket.send(sendBuf);
        } catch (Exception e) {
            Logger.d(TAG, e.toString());
        }
        // The local copy is closed even when the send failed.
        kmsSocket.closeSocket();
    }

    /**
     * This only suppresses the onSessionStatus callback; a handshake already in progress runs on
     * to the end.
     */
    public void requestStop() {
        stopRequested.set(true);
    }

    public void setListener(ConnectionListener l) {
        listener = l;
    }

    public void disconnect() {
        // Without a completed handshake the socket is only closed; otherwise the 802 notice is
        // sent on a helper thread, which is waited for at most 3 seconds, and the socket is then
        // closed here either way.
        if (!connected.get()) {
            if (socket != null) {
                socket.closeSocket();
            }
        } else {
            Thread sendDiscon = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 서버에 접속종료통지를 알린다.
                    sendDisconnect();
                }
            });

            try {
                sendDiscon.start();
                sendDiscon.join(3000);
            } catch (InterruptedException e) {
                Logger.d(TAG, String.format("[Main] disconnect KMS <error : %s>", e.toString()));
            }

            if (socket != null) {
                socket.closeSocket();
            }
        }

        // KeepAliveThread checks for an interrupt only between heartbeat rounds, so the join here
        // is limited to 3 seconds.
        if (keepAliveThread != null && keepAliveThread.isAlive()) {
            keepAliveThread.interrupt();
            try {
                keepAliveThread.join(3000);
            } catch (InterruptedException e) {
                Logger.d(TAG, String.format("[Main] disconnect KMS <error : %s>", e.toString()));
            }
        }

        // Nulled only after the join; KeepAliveThread checks for null before closing, so a late
        // exit does not fail at that step.
        socket = null;
        connected.set(false);
    }

    public class ConnectThread extends Thread {
        public int serverId = 0;
        public boolean isSkip;

        @Override
        public void run() {
            // 3 is the result reported if handshake throws.
            int result = 3;
            try {
                result = handshake(serverId, isSkip);
            } catch (Exception e) {
            }
            // When stopRequested is set, the result is dropped and the listener is not called.
            if (!stopRequested.get()) {
                listener.onSessionStatus(result);
            }
        }
    }

    public class KeepAliveThread extends Thread {
        @Override
        public void run() {
            Logger.d(TAG, "[Main] start KeepConnectionThread");
            try {
                while (true) {
                    exchangeKeepAlive();
                    // Thread.interrupted also clears the flag; the interrupt is turned into an
                    // exception so it takes the same exit path as a socket error.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                }
            } catch (Exception ex) {
                // Every exit, including the interrupt from disconnect(), ends up here: the socket
                // is closed and onMainServerDisconnected is reported.
                Logger.d(TAG, String.format("[Main] KMS Keep ConnectionThread <error : %s>", ex.toString()));
                // 소켓 닫기를 리용한다.
                try {
                    if (socket != null) {
                        socket.closeSocket();
                    }
                } catch (Exception e1) {
                    Logger.d(TAG, String.format("[Main] KMS Keep ConnectionThread socket close Exception <error : %s>", e1.toString()));
                }

                // KMS접속오유를 보고한다.
                listener.onMainServerDisconnected();
            }

            Logger.d(TAG, "[Main] end KeepConnectionThread");
        }
    }

}
