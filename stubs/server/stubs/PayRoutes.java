// Stand-in for the app's backend: the pay endpoints, registered on the in-memory server (see Backend).
package stubs;

final class PayRoutes {

    private PayRoutes() {
    }

    static void install(Backend b) {
    }
}
