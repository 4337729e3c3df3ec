// Stand-in for the Android VPN device, which Robolectric lacks: a shadow of VpnService.Builder whose
// establish() gives the app one end of a connected pair of loopback datagram sockets, one IP packet per
// read and per write as a TUN interface does. The other end, the system side, is `device`: write a packet
// to it to send it into the interface, read from it what the app writes to the interface.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static volatile DatagramChannel device;
    private static DatagramChannel appEnd;
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel app = DatagramChannel.open().bind(loopback);
        DatagramChannel system = DatagramChannel.open().bind(loopback);
        app.connect(system.getLocalAddress());
        system.connect(app.getLocalAddress());
        Field fd = app.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        appEnd = app;
        device = system;
        return new ParcelFileDescriptor((FileDescriptor) fd.get(app));
    }
}
