package app.gus.vpncore;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int vpn_core_ic_tunnel = 0x7f060025;

    }

    public static final class string {
        private string() {}


        public static int vpn_core_channel_name = 0x7f0b001f;

        public static int vpn_core_connected = 0x7f0b0020;

        public static int vpn_core_connecting = 0x7f0b0021;

        public static int vpn_core_disconnect = 0x7f0b0022;
    }
}
