// Stand-in for the app's backend: the channel endpoints, registered on the in-memory server (see Backend).
package stubs;

final class ChannelRoutes {

    private ChannelRoutes() {
    }

    static void install(Backend b) {
    }
}
