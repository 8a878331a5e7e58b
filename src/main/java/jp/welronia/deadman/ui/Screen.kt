/*
 * Navigation routes as a sealed set of singleton screens, each carrying its route string.
 */
package jp.welronia.deadman.ui

sealed class Screen(val route: String) {
    object Login : Screen("login")
    object Status : Screen("status")
    object Recipients : Screen("recipients")
    /**
     * The route keeps a {recipientId} placeholder, and createRoute fills it, so "abc" gives
     * "compose/abc".
     */
    object Compose : Screen("compose/{recipientId}") {
        fun createRoute(recipientId: String) = "compose/$recipientId"
    }
    object Settings : Screen("settings")
}
