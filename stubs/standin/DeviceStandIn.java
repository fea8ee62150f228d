/*
 * Stand-in, not a real device: starts the stand-in of one endpoint of the given control protocol
 * on this machine, for trying the dispatchers without room hardware.
 *   java -cp ... standin.DeviceStandIn <CONTROL_PROTOCOL> <port> [options]
 */
package standin;

import java.util.Arrays;

public final class DeviceStandIn {

    private DeviceStandIn() {
    }

    public static void main(String[] args) throws Exception {
        String[] options = Arrays.copyOfRange(args, 2, args.length);
        AutoCloseable device = start(args[0], Integer.parseInt(args[1]), options);
        System.out.println(args[0] + " stand-in on port " + args[1]);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                device.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        Thread.currentThread().join();
    }

    /** Starts the stand-in of the protocol on the port; closing it stops it. */
    public static AutoCloseable start(String protocol, int port, String... options) throws Exception {
        switch (protocol) {
            case "TANDBERG_HTTP": return TandbergDevice.start(port, options);
            case "CISCO_IX_SSH_SOAP": return CiscoIxDevice.start(port, options);
            case "POLYCOM_HTTP_HDX": return PolycomHdxDevice.start(port, options);
            case "POLYCOM_HTTP_REALPRESENCE": return PolycomGroupDevice.start(port, options);
            case "POLYCOM_HTTP_REALPRESENCE_TRIO": return PolycomTrioDevice.start(port, options);
            case "POLYCOM_HTTP_REALPRESENCE_DEBUT": return PolycomDebutDevice.start(port, options);
            case "POLYCOM_HTTP_VIDEOOS": return PolycomVideoosDevice.start(port, options);
            case "LIFESIZE_SSH": return LifesizeSshDevice.start(port, options);
            case "LIFESIZE_HTTP_ICON": return LifesizeIconDevice.start(port, options);
            case "TELY_HTTP": return TelyDevice.start(port, options);
            case "MESH": return MeshDevice.start(port, options);
            case "STARLEAF_HTTP": return StarLeafDevice.start(port, options);
            case "SONY_HTTP_PCSXG80": return SonyDevice.start(port, options);
            case "YEALINK_HTTP_VC": return YealinkDevice.start(port, options);
            case "RADVISION_TCP_SCOPIA": return ScopiaDevice.start(port, options);
            default: throw new IllegalArgumentException("Unknown control protocol " + protocol);
        }
    }
}
