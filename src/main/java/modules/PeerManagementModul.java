/*
 * Keeps the peer list current by pinging known peers and answering incoming pings. A daemon timer
 * sends one ping per tick to the next entry of a snapshot of the list, using the entry's index
 * plus one as identifier. The run loop reads PEER_MANAGEMENT messages, adds senders and peers
 * carried in ping payloads, and records pongs either by index in pingReply or by address in
 * discoveryPongs. After every third full pass, the collected ids are written back and a new
 * snapshot is taken. Both threads share actualPeers, pingReply and discoveryPongs under the lock
 * on data.
 */
package modules;

import auxiliary.Convert;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import types.Message;
import types.ModulType;
import types.PeerID;
import types.PeerInfo;
import types.SequenceID;

public class PeerManagementModul implements Module {

    private Communication comm;
    private DataStorage data;
    private boolean running;
    private Thread thread;
    private Timer timer;
    /**
     * Snapshot of the peer list, pinged in index order; pingReply holds, for each index, the id
     * from the latest matching pong, or null.
     */
    private PeerInfo[] actualPeers;
    private PeerID[] pingReply;
    private int pingPosition;
    private int sendingPosition;
    private int round;
    private SortedMap<PeerList.IPAddress, PeerID> discoveryPongs;


    public PeerManagementModul() {
        running = true;
        data = DataStorage.getInstance();
        comm = data.getCommunicationInstance();
        actualPeers = data.getPeerList();
        pingReply = new PeerID[actualPeers.length];
        pingPosition = 0;
        sendingPosition = 0;
        round = 0;
        discoveryPongs = Collections.synchronizedSortedMap(new TreeMap<PeerList.IPAddress, PeerID>());
        // Uses a daemon timer; the first tick runs at once, then ticks follow every 2000 ms at a
        // fixed rate.
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new Pinging(), 0, 2000);
    }


    class Pinging extends TimerTask {
        public Pinging() {
        }

        public synchronized void run() {

            // At the end of a pass, pongs that came without a matching identifier are mapped back
            // to snapshot indexes by address, and the map is then cleared.
            if (pingPosition >= actualPeers.length) {
                // Alle Peers wurden angepingt: uebernehme die Antworten aus discoveryPongs
                // und beginne eine neue Runde
                synchronized (data) {
                    for (int i = 0; i < actualPeers.length; i++) {
                        PeerList.IPAddress addr = new PeerList.IPAddress(actualPeers[i].ip(), actualPeers[i].port());
                        if (discoveryPongs.containsKey(addr)) {
                            pingReply[i] = discoveryPongs.get(addr);
                        }
                    }

                    discoveryPongs.clear();

                    // round counts completed passes 0, 1, 2, so ids are applied every third pass.
                    // For example, with 5 peers that is 15 ticks, about 30 s.
                    if (round == 2) {
                        round = 0;
                        for (int i = 0; i < actualPeers.length; i++) {
                            // Peers deleted during this cycle are left out of the id update; a
                            // peer that never answered is passed with a null id.
                            if (data.wasRecentlyDeleted(actualPeers[i]) == false) {
                                data.updatePeerID(actualPeers[i], pingReply[i]);
                            }
                        }
                        data.clearRecentlyDeleted();
                        actualPeers = data.getPeerList();
                        pingReply = new PeerID[actualPeers.length];
                        for (int i = 0; i < actualPeers.length; i++) {
                            pingReply[i] = null;
                        }
                    } else {
                        round++;
                    }

                    pingPosition = 0;
                    // Moves by 10 per pass and wraps to 0 once it reaches the snapshot size.
                    sendingPosition += 10;
                    if (sendingPosition >= actualPeers.length) {
                        sendingPosition = 0;
                    }
                    data.backupPeerList();
                }
            }

            // This is checked again because the block above resets pingPosition, so the tick that
            // ends a pass also sends the first ping of the next pass. With an empty snapshot,
            // nothing is sent.
            if (pingPosition < actualPeers.length) {

                // Erzeuge Message
                Message msg = new Message();
                msg.streamID = null;
                msg.streamClosed = false;
                msg.remotePeer = actualPeers[pingPosition];
                msg.messageType = 0;
                msg.sourceID = data.myPeerID();
                msg.targetID = msg.remotePeer.id();
                // Peers with an unknown id are addressed as PeerID(0). For example, the third peer
                // gets identifier 3, and its pong maps back to index 2.
                if (msg.targetID == null) msg.targetID = new PeerID(0);
                msg.identifier = new SequenceID(pingPosition + 1);

                int length = 0;
                msg.dataLength = length;
                msg.data = new byte[length];

                // Sende Ping an den naechsten Peer in actualPeers
                try {
                    comm.sendMessage(msg);
                } catch (IOException e) {
                    data.raiseError("*** Error sending ping to " + msg.remotePeer.ip().getHostAddress() + ":" +
                            msg.remotePeer.port() + " ***");
                }
                pingPosition++;
            }
        }
    }

    private int min(int a, int b) {
        return (a < b ? a : b);
    }


    public void run() {
        thread = Thread.currentThread();
        Message msg;

        while (running) {
            // Blockiere bis eine Nachricht eingeht
            msg = null;
            try {
                msg = comm.receiveMessage(ModulType.PEER_MANAGEMENT);
            } catch (InterruptedException e) {
            }

            if (msg == null) continue;

            // neue Presence, aber nicht gerade ge-Ban-t?
            if (!data.wasRecentlyDeleted(msg.remotePeer)) {
                data.addPeer(msg.remotePeer);
            }

            // wenn ein Ping mit angehaengten Daten eingeht
            if (msg.messageType == 0 && msg.data != null) {
                // extrahiere die IP-Addressen und Ports
                if (msg.dataLength % 8 != 0) {
                    data.raiseError("*** Wrong incoming ping format. ***");
                }
                // The payload is made of 8-byte records: four IPv4 bytes, then a port read from
                // offset 8*i+4. For example, a dataLength of 20 raises the format error but still
                // reads 2 records; the length is also capped by the real array size. Any-local
                // addresses are skipped.
                int payloadLength = min(msg.dataLength, msg.data.length);
                for (int i = 0; i < payloadLength / 8; i++) {
                    byte[] inet4 = new byte[4];
                    byte[] port4 = new byte[4];
                    for (int j = 0; j < 4; j++) {
                        inet4[j] = msg.data[8 * i + j];
                    }
                    try {
                        InetAddress newPeerAddr = InetAddress.getByAddress(inet4);
                        int port = Convert.bytesToInt(msg.data, 8 * i + 4);
                        if (newPeerAddr.isAnyLocalAddress()) continue;
                        data.addPeer(new PeerInfo(null, newPeerAddr, port));
                    } catch (UnknownHostException e) {
                        data.raiseError("*** Wrong incoming ping format. ***");
                    }
                }
            }

            // ist wohl ne Antwort
            synchronized (data) {
                // A pong whose identifier and sender match the pinged snapshot entry fills that
                // slot; any other pong is kept by address until the pass ends.
                if (msg.messageType == 1 &&
                        msg.identifier.value() > 0 && msg.identifier.value() <= actualPeers.length &&
                        actualPeers[msg.identifier.value() - 1].equals(msg.remotePeer)) {
                    pingReply[msg.identifier.value() - 1] = msg.sourceID;
                } else if (msg.messageType == 1) {
                    discoveryPongs.put(new PeerList.IPAddress(msg.remotePeer.ip(), msg.remotePeer.port()),
                            msg.remotePeer.id());
                }
            }


            if (msg.messageType == 0) {
                // The deep copy keeps the payload and the sender as remotePeer. A ping addressed
                // to this peer becomes a pong with the ping's identifier, so the pinger can match
                // it; other pings go back as a ping with identifier 0.
                Message outgoingMsg = msg.deepCopy();
                if (outgoingMsg.data == null) {
                    outgoingMsg.dataLength = 0;
                    outgoingMsg.data = new byte[0];
                }
                //Antworte
                outgoingMsg.sourceID = data.myPeerID();
                outgoingMsg.targetID = msg.sourceID;

                if (msg.targetID.equals(data.myPeerID())) {
                    outgoingMsg.messageType = 1;
                } else {
                    outgoingMsg.messageType = 0;
                    outgoingMsg.identifier = new SequenceID(0);
                }
                try {
                    comm.sendMessage(outgoingMsg);
                } catch (IOException e) {
                    data.raiseError("*** Error sending message to " + msg.remotePeer.ip().getHostAddress() + ":" +
                            msg.remotePeer.port() + " ***");
                }
            }

        }

    }

    /**
     * Stops the loop, cancels the ping timer and interrupts the thread blocked in receiveMessage.
     */
    public void exit() {
        running = false;
        timer.cancel();
        thread.interrupt();
    }


}
