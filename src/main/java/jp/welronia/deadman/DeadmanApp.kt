/*
 * Creates the app-wide preferences manager and database once per process. It then checks on an IO
 * coroutine whether the stored state says the user is logged in, and if so starts the keepalive
 * service.
 */
package jp.welronia.deadman

import android.app.Application
import jp.welronia.deadman.data.AppDatabase
import jp.welronia.deadman.data.KeepaliveService
import jp.welronia.deadman.data.PreferencesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeadmanApp : Application() {
  /**
   * Both are lateinit, so reading either before onCreate has assigned it throws.
   */
  lateinit var database: AppDatabase
  lateinit var preferencesManager: PreferencesManager

  override fun onCreate() {
    super.onCreate()
    this.preferencesManager = PreferencesManager(this)
    database = AppDatabase.getInstance(this)
    CoroutineScope(Dispatchers.IO).launch {
      if (preferencesManager.isLoggedIn()) {
        KeepaliveService.Companion.start(this@DeadmanApp, 60L)
      }
    }
  }
}
