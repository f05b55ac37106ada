/*
 * Tests Prefs against its real store, which is cleared before each test. Each check reads one
 * snapshot of state. Passing days are simulated by rewriting stored dates instead of changing the
 * clock. The tests cover card drawing, gap detection, and the rule that flow is given once a day
 * or once per card.
 */
package ru.jalvitec.potok.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(context)

    /**
     * first() blocks for the current snapshot instead of following later updates.
     */
    private fun state() = runBlocking { prefs.state.first() }

    /** Moves the last open and the day's card back by [days], as if the day was opened then. */
    private fun moveBack(days: Long) = runBlocking {
        context.store.edit { p ->
            for (key in listOf("day_date", "open_date"))
                // LocalDate.toString gives ISO yyyy-MM-dd. moveBack(2) therefore makes the last
                // open look two days before today.
                p[stringPreferencesKey(key)] = LocalDate.now().minusDays(days).toString()
        }
    }

    @Before
    fun clearStore() = runBlocking<Unit> { context.store.edit { it.clear() } }

    @Test
    fun finishOnboardingMarksItDone() = runBlocking {
        assertFalse(state().onboardingDone)
        prefs.finishOnboarding()
        assertTrue(state().onboardingDone)
    }

    @Test
    fun openDayDrawsOneCardADayInOrderAndGivesFlowOnce() = runBlocking {
        prefs.openDay(2)
        // A second open on the same day must change nothing: card 1 is drawn with 2 cards, and
        // flow stays 1.
        prefs.openDay(2)
        assertEquals(Triple(1, setOf(1), 1), state().let { Triple(it.dayCard, it.usedCards, it.flowTotal) })

        moveBack(1)
        // Yesterday's date lets a new day open: the next card, 2, is drawn and flow goes up by
        // one.
        prefs.openDay(2)
        assertEquals(Triple(2, setOf(1, 2), 2), state().let { Triple(it.dayCard, it.usedCards, it.flowTotal) })

        moveBack(1)
        // With every card used, either card is accepted, and usedCards must stay {1, 2}.
        prefs.openDay(2)
        assertTrue(state().dayCard in 1..2)
        assertEquals(setOf(1, 2), state().usedCards)
    }

    @Test(expected = NoSuchElementException::class)
    fun openDayWithoutCardsThrows() = runBlocking { prefs.openDay(0) }

    @Test
    fun returnedAfterGapOnlyAfterADayMissed() = runBlocking {
        prefs.openDay(3)
        assertFalse("first launch", state().returnedAfterGap)

        // A last open yesterday is not a gap.
        moveBack(1)
        prefs.openDay(3)
        assertFalse("opened yesterday", state().returnedAfterGap)

        // Two days back means one whole day was skipped, which sets returnedAfterGap.
        moveBack(2)
        prefs.openDay(3)
        assertTrue("opened the day before yesterday", state().returnedAfterGap)
    }

    @Test
    fun markReadGivesFlowOnceADay() = runBlocking {
        prefs.markRead()
        // A repeated read on the same day adds no second unit of flow.
        prefs.markRead()
        assertEquals(1, state().flowTotal)
    }

    @Test
    fun takeQuestAddsTheCardOnceWithoutFlow() = runBlocking {
        prefs.takeQuest(4)
        // A repeated quest is stored once, and taking quests gives no flow.
        prefs.takeQuest(4)
        assertEquals(setOf(4), state().questsTaken)
        assertEquals(0, state().flowTotal)
    }

    @Test
    fun collectArtifactGivesTwoFlowOncePerCard() = runBlocking {
        prefs.collectArtifact(5)
        // Each new artifact adds 2 flow, so cards 5 and 6 give 4, and the repeat of 5 adds
        // nothing.
        prefs.collectArtifact(5)
        prefs.collectArtifact(6)
        assertEquals(setOf(5, 6), state().artifacts)
        assertEquals(4, state().flowTotal)
    }

    @Test
    fun setFlowWordReplacesTheWordAndGivesFlowOnceADay() = runBlocking {
        prefs.setFlowWord("тишина")
        // The second word replaces the first, but flow is given only once that day.
        prefs.setFlowWord("свет")
        assertEquals("свет", state().flowWord)
        assertEquals(1, state().flowTotal)
    }
}
