package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState
import jp.welronia.deadman.data.GpgEncryption

/** 本文の暗号化処理。 */
internal suspend fun encryptBody(body: MutableState<String>, gpgKey: MutableState<String>): String =
    GpgEncryption.encrypt(body.value, gpgKey.value)
