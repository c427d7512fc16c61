// Stand-in for the app's backend: the sense endpoints, registered on the in-memory server (see Backend).
package stubs;

final class SenseRoutes {

    private SenseRoutes() {
    }

    static void install(Backend b) {
    }
}
