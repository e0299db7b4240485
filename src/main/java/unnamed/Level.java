package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * The two-player link: JSR-82 L2CAP between two phones, packets of a fixed length.
 *
 * The hosting phone sets hosting and calls start(): the worker registers the game's L2CAP service
 * and waits for the other phone. The joining phone sets joining and searchPending and calls
 * wake(): the worker runs an inquiry and then a service search for the game's UUID, sets
 * remoteDevice when a host is found and clears searchPending when the search is over; GameScreen
 * then clears scanning and calls wake(), and the worker connects. An open link sets connected,
 * received and postState.
 *
 * Once the link is open the game thread uses connection.send/receive itself (one packet each),
 * except in exchangeData: it fills outBuf ([0] = full flag, [1..] payload), clears received and
 * calls transmit(); the worker sends outBuf, receives the peer's packet into inBuf and sets
 * received again. While enabled is false the worker starts no accept, search or connect of its
 * own; transfers asked for by transmit() still run.
 */
final class Level implements Runnable, DiscoveryListener {
    // The game's service on the L2CAP layer.
    private static final UUID SERVICE = new UUID("7A4E2C915B3D4F06A81C2E5D90B3F417", false);

    static volatile boolean connected;
    static volatile boolean received;
    static volatile boolean hosting;
    static volatile boolean searchPending;
    static volatile boolean scanning;
    static volatile boolean postState;
    static volatile RemoteDevice remoteDevice;

    volatile boolean joining;
    volatile boolean enabled = true;
    byte[] outBuf;
    byte[] inBuf;
    volatile L2CAPConnection connection;

    private final LocalDevice local;
    private final DiscoveryAgent agent;
    private final Vector devices = new Vector();
    private volatile L2CAPConnectionNotifier notifier;
    private volatile String url;
    private volatile boolean sendPending;
    private volatile boolean done;
    private volatile int transId;

    // Throws when the device has no Bluetooth (for BlueCove's emulator: no EmuServer); the
    // caller then plays without the two-player menu.
    Level(int packetLength) throws IOException {
        local = LocalDevice.getLocalDevice();
        agent = local.getDiscoveryAgent();
        outBuf = new byte[packetLength];
        inBuf = new byte[packetLength];
        new Thread(this).start();
    }

    // Wakes the worker to act on the flags.
    synchronized void wake() {
        notifyAll();
    }

    // Host: wait for the other phone (GameScreen sets hosting first).
    void start() {
        wake();
    }

    // Sends outBuf and receives the peer's packet into inBuf; received is set when both are done.
    void transmit() {
        sendPending = true;
        wake();
    }

    // Ends whatever the link is doing: search, waiting host, open connection.
    void close() {
        boolean searching = searchPending;
        hosting = false;
        joining = false;
        searchPending = false;
        scanning = false;
        connected = false;
        received = false;
        postState = false;
        remoteDevice = null;
        url = null;
        L2CAPConnectionNotifier n = notifier;
        notifier = null;
        L2CAPConnection c = connection;
        connection = null;
        if (searching) {
            agent.cancelInquiry(this);
            agent.cancelServiceSearch(transId);
        }
        // BlueCove throws a RuntimeException here once its stack has shut down.
        try {
            if (n != null) {
                n.close();
            }
        } catch (Exception e) {
        }
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
        }
        synchronized (this) {
            sendPending = false;
            done = true;
            notifyAll();
        }
    }

    public void run() {
        for (;;) {
            synchronized (this) {
                while (!hasWork()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (sendPending) {
                exchange();
            } else if (hosting) {
                accept();
            } else if (searchPending) {
                search();
            } else {
                connect();
            }
        }
    }

    private boolean hasWork() {
        if (connection != null) {
            return sendPending;
        }
        return enabled && (hosting || joining && (searchPending
                || !scanning && remoteDevice != null && url != null));
    }

    private void exchange() {
        byte[] b = new byte[outBuf.length];
        System.arraycopy(outBuf, 0, b, 0, b.length);
        try {
            L2CAPConnection c = connection;
            c.send(b);
            c.receive(b);
            System.arraycopy(b, 0, inBuf, 0, b.length);
            sendPending = false;
            received = true;
        } catch (Exception e) {
            sendPending = false;
            if (connection != null) {
                close();
            }
        }
    }

    private void accept() {
        try {
            local.setDiscoverable(DiscoveryAgent.GIAC);
            // BlueCove's emulator leaves an accepted connection unable to send unless the
            // service names its TransmitMTU (672 is L2CAP's default MTU).
            L2CAPConnectionNotifier n = (L2CAPConnectionNotifier) Connector.open(
                    "btl2cap://localhost:" + SERVICE + ";TransmitMTU=672");
            notifier = n;
            // close() may have run while the service was being registered.
            if (!hosting) {
                notifier = null;
                n.close();
                return;
            }
            L2CAPConnection c = n.acceptAndOpen();
            notifier = null;
            n.close();
            opened(c);
        } catch (Exception e) {
            // hosting is already false when close() ended the wait.
            if (hosting) {
                close();
            }
        }
    }

    private void connect() {
        try {
            opened((L2CAPConnection) Connector.open(url));
        } catch (Exception e) {
            close();
        }
    }

    private void opened(L2CAPConnection c) throws IOException {
        if (!hosting && !joining) {
            c.close();
            return;
        }
        connection = c;
        hosting = false;
        joining = false;
        received = true;
        postState = true;
        connected = true;
    }

    // Inquiry, then a service search on each device found until one offers the game's service.
    private void search() {
        scanning = true;
        url = null;
        devices.removeAllElements();
        try {
            done = false;
            if (agent.startInquiry(DiscoveryAgent.GIAC, this)) {
                waitDone();
            }
            for (int i = 0; i < devices.size() && searchPending && url == null; i++) {
                done = false;
                transId = agent.searchServices(null, new UUID[] {SERVICE},
                        (RemoteDevice) devices.elementAt(i), this);
                waitDone();
            }
        } catch (Exception e) {
        }
        searchPending = false;
    }

    private synchronized void waitDone() {
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    private synchronized void finished() {
        done = true;
        notifyAll();
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
        devices.addElement(device);
    }

    public void inquiryCompleted(int discType) {
        finished();
    }

    public void servicesDiscovered(int id, ServiceRecord[] records) {
        if (searchPending && records.length > 0) {
            url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            remoteDevice = records[0].getHostDevice();
        }
    }

    public void serviceSearchCompleted(int id, int respCode) {
        finished();
    }
}
