/*
 * Builds the app's navigation graph. A one-shot effect reads the stored login state and picks the
 * start route, then each route wires its screen's callbacks to navigate or pop the controller.
 * Signing in and signing out both clear earlier entries, so the back stack never mixes signed-out
 * and signed-in screens. Recipients hands a recipient id to Compose through the route.
 */
package jp.welronia.deadman.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.ui.screens.ComposeScreen
import jp.welronia.deadman.ui.screens.LoginScreen
import jp.welronia.deadman.ui.screens.RecipientsScreen
import jp.welronia.deadman.ui.screens.SettingsScreen
import jp.welronia.deadman.ui.screens.StatusScreen

/**
 * The five routes of [Screen]. The start is Status when a token is stored, else Login; nothing is
 * shown until the stored token has been read.
 */
@Composable
fun DeadmanNavHost() {
    val app = LocalContext.current.applicationContext as DeadmanApp
    val navController = rememberNavController()
    // Null marks the login state as not yet read. NavHost takes its start destination when it is
    // built, so the route must be known first.
    var startRoute by remember { mutableStateOf<String?>(null) }
    // The Unit key makes this run once when the host enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        startRoute = if (app.preferencesManager.isLoggedIn()) Screen.Status.route else Screen.Login.route
    }
    // Returning here emits nothing for now; setting startRoute triggers the recomposition that
    // reaches NavHost.
    val start = startRoute ?: return

    NavHost(navController = navController, startDestination = start) {
        composable(Screen.Login.route) {
            LoginScreen(onLoggedIn = {
                navController.navigate(Screen.Status.route) {
                    // Login leaves the back stack, so Back from Status exits instead of returning
                    // to the sign-in form.
                    popUpTo(Screen.Login.route) { inclusive = true }
                }
            })
        }
        composable(Screen.Status.route) {
            StatusScreen(
                onNavigateToRecipients = { navController.navigate(Screen.Recipients.route) },
                onNavigateToSettings = { navController.navigate(Screen.Settings.route) },
            )
        }
        composable(Screen.Recipients.route) {
            RecipientsScreen(
                onNavigateBack = { navController.popBackStack() },
                onComposeMessage = { id -> navController.navigate(Screen.Compose.createRoute(id)) },
            )
        }
        // The recipientId argument is read from the entry, and !! throws if the entry carries no
        // such argument.
        composable(Screen.Compose.route) { entry ->
            ComposeScreen(
                recipientId = entry.arguments?.getString("recipientId")!!,
                onNavigateBack = { navController.popBackStack() },
            )
        }
        composable(Screen.Settings.route) {
            SettingsScreen(
                onNavigateBack = { navController.popBackStack() },
                onLoggedOut = {
                    // The whole back stack goes, so Back cannot return to a signed-in screen.
                    navController.navigate(Screen.Login.route) {
                        // Popping up to the graph's own id with inclusive removes every
                        // destination, the start one included, before Login is pushed.
                        popUpTo(navController.graph.id) { inclusive = true }
                    }
                },
            )
        }
    }
}
