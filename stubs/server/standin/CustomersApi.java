package standin;

/**
 * Part of the stand-in business server (see StandInServer): the endpoints of the app's customers screens.
 */
class CustomersApi {
    static void register(StandInServer server) {
    }
}
