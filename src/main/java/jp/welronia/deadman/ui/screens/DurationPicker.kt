/*
 * A number field with unit chips for a duration in minutes. The composable derives the shown unit
 * and number from totalMinutes and turns typed numbers and chip taps back into minutes for
 * onMinutesChanged. It keeps only the chosen unit and the typed text, so totalMinutes from the
 * caller stays the source of the value. formatDuration renders a minute count as words.
 */
package jp.welronia.deadman.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.concurrent.TimeUnit

/**
 * A whole number of one of [availableUnits]. Every change is handed on in minutes; the caller
 * decides whether to take it, and the field follows [totalMinutes].
 */
@Composable
internal fun DurationPicker(
    label: String,
    totalMinutes: Int,
    onMinutesChanged: (Int) -> Unit,
    availableUnits: List<TimeUnit> = listOf(TimeUnit.MINUTES, TimeUnit.HOURS, TimeUnit.DAYS)
) {
    // Null until a chip is tapped; afterwards it is preferred whenever it still divides the value.
    var chosenUnit by remember { mutableStateOf<TimeUnit?>(null) }
    // The chosen unit while it divides the value evenly, else the largest one that does, e.g.
    // 10080 minutes as 7 days.
    val unit = chosenUnit?.takeIf { totalMinutes % it.toMinutes(1) == 0L }
        ?: availableUnits.lastOrNull { totalMinutes % it.toMinutes(1) == 0L } ?: availableUnits.first()
    // Minutes in one unit: 1, 60 or 1440 for the default units.
    val unitMinutes = unit.toMinutes(1).toInt()
    // The typed text is kept until the value changes, so the field may be emptied while typing.
    var text by remember(totalMinutes, unit) { mutableStateOf((totalMinutes / unitMinutes).toString()) }

    Column {
        Text(label)
        // Only whole positive numbers are reported. "0", "-3", "" or "1.5" change the text but not
        // the caller, and with hours selected "3" reports 180.
        OutlinedTextField(
            value = text,
            onValueChange = { value ->
                text = value
                value.toIntOrNull()?.takeIf { it > 0 }?.let { onMinutesChanged(it * unitMinutes) }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.width(96.dp).testTag(label)
        )
        // The units on their own row, so that none is squeezed beside the field on a narrow screen
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // A chip is highlighted when it is the derived unit, so a chosen unit that no longer
            // divides the value loses its highlight.
            for (u in availableUnits) {
                // With text "2", tapping days reports 2 × 1440 = 2880 minutes; with an empty or
                // zero field the tap only changes chosenUnit.
                FilterChip(
                    selected = u == unit,
                    // The number stays, so 2 hours becomes 2 days
                    onClick = {
                        chosenUnit = u
                        text.toIntOrNull()?.takeIf { it > 0 }?.let { onMinutesChanged(it * u.toMinutes(1).toInt()) }
                    },
                    label = { Text(u.name.lowercase()) }
                )
            }
        }
    }
}

/** Minutes as days, hours and minutes, e.g. 1500 -> "1 day 1 hour". */
internal fun formatDuration(minutes: Int): String {
    // Tracing 1500: 1500 / 1440 = 1 day, 60 / 60 = 1 hour and 1500 % 60 = 0 minutes, which the
    // filter drops; a count of 1 takes the singular name.
    val parts = listOf(
        minutes / 1440 to "day",
        minutes % 1440 / 60 to "hour",
        minutes % 60 to "minute"
    ).filter { it.first > 0 }.map { (n, name) -> if (n == 1) "1 $name" else "$n ${name}s" }
    // Zero or a negative count leaves no part above zero, so the fallback text is returned.
    return parts.joinToString(" ").ifEmpty { "0 minutes" }
}
