package com.talvetro.app.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged

/**
 * Hybrid pinch (zoom) + pan (drag).
 *
 * Every pointer is read and 2+ fingers are detected here.
 *
 * Tap is fired ONLY when the gesture never had 2+ fingers and didn't move.
 */
fun Modifier.pinchToZoom(
    scale: () -> Float,
    onScale: (Float) -> Unit,
    onPan: (Offset) -> Unit,
    onTap: () -> Unit = {},
): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        // Passing false starts the gesture even if a child already consumed the down event.
        awaitFirstDown(requireUnconsumed = false)
        var multiTouch = false
        var moved = false

        while (true) {
            val event = awaitPointerEvent()
            val active = event.changes.filter { it.pressed }
            // All fingers are up, so the gesture ends. It counts as a tap only if it never had two
            // fingers and never moved.
            if (active.isEmpty()) {
                if (!multiTouch && !moved) onTap()
                break
            }

            val zoom = event.calculateZoom()
            val pan = event.calculatePan()

            // The branch is picked per event, so dropping from two fingers to one while zoomed
            // switches to panning.
            when {
                // ── Two+ fingers: zoom + 2-finger pan. Cancel tap.
                active.size >= 2 -> {
                    multiTouch = true
                    // Zoom multiplies the current scale, so scale 2 with a factor of 1.1 requests
                    // 2.2.
                    if (zoom != 1f) onScale(scale() * zoom)
                    if (pan != Offset.Zero) onPan(pan)
                    // Consume the pointers that moved.
                    active.forEach { if (it.positionChanged()) it.consume() }
                    moved = true
                }

                // ── Single finger at zoom > 1 → pan the zoomed image and consume the motion.
                scale() > 1.001f -> {
                    if (pan != Offset.Zero) {
                        moved = true
                        onPan(pan)
                    }
                    if (pan != Offset.Zero) {
                        active.forEach { it.consume() }
                    }
                }

                // ── Single finger at full scale → track movement so we can suppress onTap.
                //     Not consumed.
                else -> {
                    // Left unconsumed so parents still receive the drag. The 6 px check applies to
                    // each event's pan alone, not the total distance.
                    if (pan.getDistance() > 6f) moved = true
                }
            }
        }
    }
}

private fun hasMoved(event: PointerEvent): Boolean = event.changes.any { it.positionChanged() }
