package standin;

/**
 * Part of the stand-in business server (see StandInServer): the endpoints of the app's commissions screens.
 */
class CommissionsApi {
    static void register(StandInServer server) {
    }
}
