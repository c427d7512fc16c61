// Stand-in for the app's backend: the profile endpoints, registered on the in-memory server (see Backend).
package stubs;

final class ProfileRoutes {

    private ProfileRoutes() {
    }

    static void install(Backend b) {
    }
}
