package standin;

/**
 * Part of the stand-in business server (see StandInServer): the endpoints of the app's main screens.
 */
class MainApi {
    static void register(StandInServer server) {
    }
}
