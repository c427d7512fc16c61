// Stand-in for the app's backend: the share endpoints, registered on the in-memory server (see Backend).
package stubs;

final class ShareRoutes {

    private ShareRoutes() {
    }

    static void install(Backend b) {
    }
}
