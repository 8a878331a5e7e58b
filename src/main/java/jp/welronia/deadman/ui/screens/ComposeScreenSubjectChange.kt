/*
 * onValueChange handler for the subject field, which writes each edit into the state object the
 * field reads back.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

internal class ComposeScreenSubjectChange(
    private val subject: MutableState<String>
) : (String) -> Unit {
    /**
     * Each edit is copied into subject as typed, with no trimming or length limit.
     */
    override fun invoke(it: String) {
        subject.value = it
    }
}
