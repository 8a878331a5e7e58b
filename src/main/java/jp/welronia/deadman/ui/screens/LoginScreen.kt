/*
 * Holds email, password, error and loading in remembered state. Both buttons pass a suspending API
 * call to the local submit, which checks the fields and runs the call in the screen's scope. It
 * then stores the token with the email and calls onLoggedIn. While a call runs the buttons give
 * way to a spinner, so a second tap cannot start another.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import jp.welronia.deadman.DeadmanApp
import jp.welronia.deadman.api.AuthResponse
import jp.welronia.deadman.api.DeadmanApi
import jp.welronia.deadman.api.LoginRequest
import jp.welronia.deadman.api.RegisterRequest
import kotlinx.coroutines.launch

/**
 * Sign-in screen: log in or register with email and password. The returned token and the email
 * are stored together, then onLoggedIn moves on to Status.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val app = LocalContext.current.applicationContext as DeadmanApp
    // The scope is tied to this composable, so leaving the screen cancels a pending call.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Holds the last failure message; a new call clears it.
    var error by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }

    // Both buttons share this: a blank field stops here, before any call.
    fun submit(call: suspend () -> AuthResponse) {
        // Blank is the only check, so whitespace counts as empty and the email's form is not
        // examined.
        if (email.isBlank() || password.isBlank()) {
            error = "Email and password are required"
            return
        }
        scope.launch {
            isLoading = true
            error = null
            try {
                // Login and register both reply with AuthResponse, so one path serves both
                // buttons.
                val auth = call()
                // Stored before navigating, so the next screen already finds the token, paired
                // with the email as typed.
                app.preferencesManager.saveAuth(auth.token, email)
                onLoggedIn()
            } catch (e: Exception) {
                // A null message leaves error null, which shows no error line.
                error = e.message
            } finally {
                // This runs after onLoggedIn as well, when the screen may already be leaving.
                isLoading = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Dead Man's Switch", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The transformation masks only the display; the state keeps the plain password.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // While loading the buttons are not composed at all, which is what stops a double submit.
        if (isLoading) {
            CircularProgressIndicator()
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // email and password are read when the lambda runs inside submit's coroutine, just
                // after the blank check.
                Button(onClick = {
                    submit { DeadmanApi.service.login(LoginRequest(email, password)) }
                }) { Text("Log In") }
                OutlinedButton(onClick = {
                    submit { DeadmanApi.service.register(RegisterRequest(email, password)) }
                }) { Text("Register") }
            }
        }
    }
}
