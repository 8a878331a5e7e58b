package jp.welronia.deadman.ui.screens

import androidx.compose.runtime.MutableState

internal class ComposeScreenSubjectChange(
    private val subject: MutableState<String>
) : Function1<String, Unit> {
    /**
     * Each edit is copied into subject as typed, with no trimming or length limit.
     */
    public override fun invoke(it: String) {
        subject.value = it
    }
}
