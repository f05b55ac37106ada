/*
 * Launches MainActivity twice on a cleared store and reads what its TextView shows. The first
 * launch must show card 1 with one unit of flow. The same-day second launch must show the same
 * values, proving that reopening adds no flow.
 */
package ru.jalvitec.potok

import android.os.Looper
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.jalvitec.potok.data.store

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun clearStore() = runBlocking<Unit> { RuntimeEnvironment.getApplication().store.edit { it.clear() } }

    /** Launches MainActivity and runs the main looper until its screen shows the state. */
    private fun launchAndRead(): String {
        // setup() drives the activity through create and resume. The state it shows arrives later,
        // from the coroutine started in onCreate.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Also checks that the manifest's theme and icon resolve.
        assertEquals(R.style.AppTheme, activity.applicationInfo.theme)
        assertNotNull(activity.getDrawable(activity.applicationInfo.icon))
        val text = shadowOf(activity).contentView as TextView
        val deadline = System.currentTimeMillis() + 10_000
        // The text stays empty until the first state is collected. Idling the main looper runs the
        // pending UI updates, and the sleep gives the store time to finish its work. After 10
        // seconds the loop gives up and returns the empty text, which fails the assertions.
        while (text.text.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return text.text.toString()
    }

    @Test
    fun showsTheOpenedDayAndASecondLaunchAddsNoFlow() {
        val first = launchAndRead()
        // The trailing comma keeps "dayCard=1" from also matching values such as dayCard=12.
        assertTrue(first, "dayCard=1," in first && "flowTotal=1," in first)
        val second = launchAndRead()
        assertTrue(second, "dayCard=1," in second && "flowTotal=1," in second)
    }
}
