/*
 * Persists login credentials and background-service settings in a Preferences DataStore. Observers
 * use the flows, while the suspend getters read one snapshot with first(). Each write goes through
 * edit, which applies its keys as one atomic update, so the token and email, or the enabled flag
 * and interval, are saved together. Keys that were never written fall back to defaults: drafts on,
 * service off, and a 60-minute interval.
 */
package jp.welronia.deadman.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// One DataStore per process, in the file "deadman_prefs".
val Context.dataStore by preferencesDataStore(name = "deadman_prefs")

class PreferencesManager(private val context: Context) {

    companion object {
        private val TOKEN_KEY = stringPreferencesKey("auth_token")
        private val USER_EMAIL_KEY = stringPreferencesKey("user_email")
        private val SERVICE_ENABLED_KEY = booleanPreferencesKey("service_enabled")
        private val PING_INTERVAL_KEY = intPreferencesKey("ping_interval_minutes")
        private val STORE_DRAFTS_KEY = booleanPreferencesKey("store_drafts_locally")
    }

    // Emits null while no token is stored, including after clearAuth.
    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[TOKEN_KEY] }
    val userEmailFlow: Flow<String?> = context.dataStore.data.map { it[USER_EMAIL_KEY] }

    val storeDraftsFlow: Flow<Boolean> = context.dataStore.data.map {
        it[STORE_DRAFTS_KEY] ?: true
    }

    suspend fun getToken(): String? {
        return context.dataStore.data.first()[TOKEN_KEY]
    }

    // Formats the stored token as an Authorization header value, so a token "abc" becomes "Bearer
    // abc". No token yields null, not "Bearer null".
    suspend fun getBearerToken(): String? {
        return getToken()?.let { "Bearer $it" }
    }

    suspend fun saveAuth(token: String, email: String) {
        context.dataStore.edit { prefs ->
            prefs[TOKEN_KEY] = token
            prefs[USER_EMAIL_KEY] = email
        }
    }

    // Both keys are removed in one edit, so isLoggedIn turns false at once.
    suspend fun clearAuth() {
        context.dataStore.edit { prefs ->
            prefs.remove(TOKEN_KEY)
            prefs.remove(USER_EMAIL_KEY)
        }
    }

    // Only checks that a token is present. The token is not validated.
    suspend fun isLoggedIn(): Boolean {
        return getToken() != null
    }

    // The interval is stored as given, with no range check.
    suspend fun setServiceEnabled(enabled: Boolean, intervalMinutes: Int) {
        context.dataStore.edit { prefs ->
            prefs[SERVICE_ENABLED_KEY] = enabled
            prefs[PING_INTERVAL_KEY] = intervalMinutes
        }
    }

    suspend fun isServiceEnabled(): Boolean {
        return context.dataStore.data.first()[SERVICE_ENABLED_KEY] ?: false
    }

    suspend fun getPingIntervalMinutes(): Int {
        return context.dataStore.data.first()[PING_INTERVAL_KEY] ?: 60
    }

    suspend fun getStoreDrafts(): Boolean {
        return context.dataStore.data.first()[STORE_DRAFTS_KEY] ?: true
    }

    suspend fun setStoreDrafts(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[STORE_DRAFTS_KEY] = enabled
        }
    }
}
