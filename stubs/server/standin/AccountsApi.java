package standin;

/**
 * Part of the stand-in business server (see StandInServer): the endpoints of the app's accounts screens.
 */
class AccountsApi {
    static void register(StandInServer server) {
    }
}
