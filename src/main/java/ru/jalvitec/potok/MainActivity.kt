/*
 * Opens today's day for a fixed card count, then keeps a single TextView showing the string form
 * of each new state from Prefs. Collection runs until the activity is destroyed.
 */
package ru.jalvitec.potok

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.jalvitec.potok.data.Prefs

/** Открывает день и показывает состояние потока. */
class MainActivity : Activity() {

    /**
     * Runs on the main dispatcher, so collect can set the TextView directly. onDestroy cancels it.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        setContentView(text)
        val prefs = Prefs(this)
        scope.launch {
            // The call finishes before collecting starts, so the first state shown already
            // includes the opened day.
            prefs.openDay(TOTAL_CARDS)
            // collect does not return by itself; it ends only when the scope is cancelled.
            prefs.state.collect { text.text = it.toString() }
        }
    }

    override fun onDestroy() {
        // Cancelling first stops any later emission from writing to a finishing activity's view.
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val TOTAL_CARDS = 22 // колоды пока нет: число карт
    }
}
