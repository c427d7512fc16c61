// Stand-in for the app's backend: the media endpoints, registered on the in-memory server (see Backend).
package stubs;

final class MediaRoutes {

    private MediaRoutes() {
    }

    static void install(Backend b) {
    }
}
