/*
 * Draws the sleep-timer dialog entirely from parameters: visibility, the milliseconds left and the
 * end-on-track flag all come from the caller, and every choice goes back through a callback.
 * remainingMs decides whether a timer is running. Above zero, the time left and the cancel button
 * appear; at zero or below, both are gone. Closing is also the caller's job, because the dialog
 * stays for as long as isVisible stays true. Private helpers supply the empty placeholder, the
 * close icon and the cancel label.
 */
package com.example.winampplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.winampplayer.theme.WinampBorder
import com.example.winampplayer.theme.WinampButtonBg
import com.example.winampplayer.theme.WinampButtonBorder
import com.example.winampplayer.theme.WinampLcdAmber
import com.example.winampplayer.theme.WinampLcdCyan
import com.example.winampplayer.theme.WinampLcdGreen
import com.example.winampplayer.theme.WinampSurface
import com.example.winampplayer.theme.WinampTextPrimary
import com.example.winampplayer.theme.WinampTextSecondary

/**
 * Sleep timer settings: minute choices, the time left while a timer runs, the end-on-track switch
 * and, while a timer runs, a cancel button. Shown only while isVisible.
 */
@Composable
fun SleepTimerDialog(
    isVisible: Boolean,
    remainingMs: Long,
    endOnTrack: Boolean,
    onDismiss: () -> Unit,
    onSetTimer: (Int) -> Unit,
    onToggleEndOnTrack: (Boolean) -> Unit,
    onCancelTimer: () -> Unit
) {
    // Returning early composes no Dialog at all, so the dialog hides only when the caller sets
    // isVisible to false.
    if (!isVisible) return
    // onDismissRequest fires when the user presses back or taps outside the dialog, and the close
    // button calls the same onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(WinampSurface, RoundedCornerShape(6.dp))
                .border(1.dp, WinampBorder, RoundedCornerShape(6.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) pushes the close button to the right edge of the header.
                Text(
                    "⏾ UYKU ZAMANLAYICI",
                    color = WinampLcdAmber,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = onDismiss) { CloseIcon() }
            }
            // A timer counts as running only while remainingMs > 0. formatTime shows the time as
            // mm:ss, so 1_500_000 ms reads "25:00".
            if (remainingMs > 0) {
                Text("Kalan süre: ${formatTime(remainingMs)}", color = WinampLcdGreen, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            } else {
                // Emits nothing, so this spot stays empty while no timer runs.
                EmptyPlaceholder()
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The five fixed choices share the row equally through weight(1f). A tap passes
                // whole minutes, such as 15, not milliseconds, so onSetTimer does any conversion.
                listOf(5, 15, 30, 45, 60).forEach { minutes ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(30.dp)
                            .background(WinampButtonBg, RoundedCornerShape(3.dp))
                            .border(1.dp, WinampButtonBorder, RoundedCornerShape(3.dp))
                            .clickable { onSetTimer(minutes) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text("$minutes dk", color = WinampLcdCyan, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Süre bitince parça sonunda durdur",
                    color = WinampTextPrimary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.weight(1f)
                )
                // A controlled switch: it shows endOnTrack and changes position only after the
                // caller updates that value from onToggleEndOnTrack.
                Switch(
                    checked = endOnTrack,
                    onCheckedChange = onToggleEndOnTrack,
                    colors = SwitchDefaults.colors(checkedThumbColor = WinampLcdGreen, checkedTrackColor = WinampButtonBg)
                )
            }
            // Uses the same test as the time-left line, so the cancel button shows only while a
            // timer runs.
            if (remainingMs > 0) {
                Button(
                    onClick = onCancelTimer,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = WinampButtonBg)
                ) {
                    CancelTimerButtonText()
                }
            }
        }
    }
}

/**
 * Emits no UI; it fills the else branch of the time-left line.
 */
@Composable
private fun EmptyPlaceholder() {
}

/**
 * A muted 20.dp cross inside the header's IconButton.
 */
@Composable
private fun CloseIcon() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close",
        modifier = Modifier.size(20.dp),
        tint = WinampTextSecondary
    )
}

/**
 * The RowScope receiver is needed because this is called inside the material3 Button's content
 * lambda. The color literal sets the label apart from the theme's text colors.
 */
@Composable
private fun RowScope.CancelTimerButtonText() {
    Text(
        text = "Zamanlayıcıyı İptal Et",
        color = Color(0xFFFF8888),
        fontFamily = FontFamily.Monospace
    )
}
