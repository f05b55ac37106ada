/*
 * Persists a daily card routine in one Preferences DataStore and exposes it as a single reactive
 * snapshot. Each suspend method makes one atomic edit that compares a stored ISO date string with
 * today, so each action adds to the flow counter at most once per calendar day. Artifacts are the
 * exception and are gated by card id instead. Integer sets are stored as string sets and parsed
 * back, skipping entries that are not numbers. The gap flag in State depends on the previous-visit
 * date that openDay writes.
 */
package ru.jalvitec.potok.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate yields one shared DataStore instance for the file "potok".
 */
val Context.store: DataStore<Preferences> by preferencesDataStore("potok")

class Prefs(private val context: Context) {

    // Defaults match the fallbacks used for absent keys; an empty date string means the action
    // never happened.
    data class State(
        val onboardingDone: Boolean = false,   // онбординг пройден
        val dayDate: String = "",              // карта дня: дата выбора
        val dayCard: Int = 0,                  // карта дня: выбранная карта
        val usedCards: Set<Int> = emptySet(),  // уже выпавшие карты
        val artifacts: Set<Int> = emptySet(),  // собранные артефакты (id карт)
        val questsTaken: Set<Int> = emptySet(),// взятые квесты
        val flowTotal: Int = 0,                // итоговый поток
        val readDate: String = "",             // дата прочтения
        val flowWordDate: String = "",         // «Слово потока»: дата
        val flowWord: String = "",             // «Слово потока»
        val returnedAfterGap: Boolean = false  // «С возвращением» (если пропуск дней)
    )

    // Recomputed on every DataStore emission, and today is read at that moment. A date change with
    // no write does not re-emit.
    val state: Flow<State> = context.store.data.map { p ->
        val today = LocalDate.now().toString()
        /**
         * With no stored previous visit, today is used, so the gap flag stays false on first run.
         */
        val prevOpen = p[K.prevVisit] ?: today // предыдущий приход
        State(
            onboardingDone = p[K.onboardingDone] ?: false,
            dayDate = p[K.dayDate] ?: "",
            dayCard = p[K.dayCard] ?: 0,
            usedCards = (p[K.usedCards]
                ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet(),
            artifacts = (p[K.artifacts]
                ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet(),
            questsTaken = (p[K.questsTaken]
                ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet(),
            flowTotal = p[K.flowTotal] ?: 0,
            readDate = p[K.readDate] ?: "",
            flowWordDate = p[K.flowWordDate] ?: "",
            flowWord = p[K.flowWord] ?: "",
            returnedAfterGap = prevOpen != today && // расчёт пропуска
                LocalDate.parse(prevOpen).isBefore(LocalDate.now().minusDays(1))
        )
    }

    /** Отмечает онбординг пройденным. */
    suspend fun finishOnboarding() {
        context.store.edit { it[K.onboardingDone] = true }
    }

    /** Открытие экрана дня (карта + поток при первом открытии). */
    suspend fun openDay(totalCards: Int) {
        val today = LocalDate.now().toString()
        // Both checks run in one transaction: the first handles the first open of the day, the
        // second handles the daily card.
        context.store.edit { p ->
            if ((p[K.openDate] ?: "") != today) {
                // The old open date moves into prevVisit before being overwritten. On the very
                // first open there is none, so prevVisit becomes today.
                p[K.prevVisit] = p[K.openDate] ?: today // для «С возвращением»
                p[K.openDate] = today
                p[K.flowTotal] = (p[K.flowTotal] ?: 0) + 1 // +1 поток
            }
            if ((p[K.dayDate] ?: "") != today) {
                val used = (p[K.usedCards]
                    ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()
                // Picks the lowest unused number. For example, used {1, 2, 4} with totalCards 5
                // gives 3.
                val free = (1..totalCards).firstOrNull { it !in used } // первая ещё не выпавшая
                // totalCards must be at least 1, because random() on an empty range throws.
                val card = free ?: (1..totalCards).random() // все выпали — случайная
                p[K.dayDate] = today
                p[K.dayCard] = card
                // Once every card is in the set, it stays full, so every later day gets a random
                // card.
                p[K.usedCards] = (used + card).map { it.toString() }.toSet() // запоминание выпавших
            }
        }
    }

    /** Прочтение дня: +1 поток раз в день. */
    suspend fun markRead() {
        val today = LocalDate.now().toString()
        context.store.edit { p ->
            if ((p[K.readDate] ?: "") != today) {
                p[K.readDate] = today                   // прочтено
                p[K.flowTotal] = (p[K.flowTotal] ?: 0) + 1 // +1 поток
            }
        }
    }

    /** Отмечает квест взятым. */
    suspend fun takeQuest(cardId: Int) {
        context.store.edit { p ->
            val q = p[K.questsTaken] ?: emptySet()
            // The set ignores repeats, and taking a quest grants no flow.
            p[K.questsTaken] = q + cardId.toString()
        }
    }

    /** Сбор артефакта. */
    suspend fun collectArtifact(cardId: Int) {
        context.store.edit { p ->
            val a = p[K.artifacts] ?: emptySet()
            // Leaving the edit block early writes nothing, so collecting the same artifact again
            // adds no flow.
            if (a.contains(cardId.toString())) return@edit // уже собран
            p[K.artifacts] = a + cardId.toString()
            p[K.flowTotal] = (p[K.flowTotal] ?: 0) + 2 // +2 поток
        }
    }

    /** Установка «Слова потока»: +1 поток раз в день. */
    suspend fun setFlowWord(word: String) {
        val today = LocalDate.now().toString()
        context.store.edit { p ->
            if ((p[K.flowWordDate] ?: "") != today) {
                p[K.flowWordDate] = today
                p[K.flowTotal] = (p[K.flowTotal] ?: 0) + 1
            }
            p[K.flowWord] = word
        }
    }

    // openDate and prevVisit are not in State; they exist only to derive the gap flag.
    private object K {
        val onboardingDone = booleanPreferencesKey("onboarding_done")
        val dayDate = stringPreferencesKey("day_date") // карта дня: дата
        val dayCard = intPreferencesKey("day_card") // карта дня
        val usedCards = stringSetPreferencesKey("used_cards")    // выпавшие карты
        val artifacts = stringSetPreferencesKey("artifacts")   // собранные артефакты
        val questsTaken = stringSetPreferencesKey("quests_taken")
        val flowTotal = intPreferencesKey("flow_total")
        val openDate = stringPreferencesKey("open_date") // дата открытия
        val readDate = stringPreferencesKey("read_date") // дата чтения
        val flowWordDate = stringPreferencesKey("flow_word_date")
        val flowWord = stringPreferencesKey("flow_word")
        val prevVisit = stringPreferencesKey("prev_visit")
    }
}
