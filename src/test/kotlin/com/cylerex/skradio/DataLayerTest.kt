/*
 * Checks stations, preferences, the launch counter and list removal against a new Application and
 * store in each test.
 */
package com.cylerex.skradio

import app.radio.RadioStation
import com.cylerex.skradio.viewModel.ListViewModel
import com.cylerex.skradio.viewModel.SplashViewModel
import model.Preference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun firstStartWritesBuiltInStationsOnce() {
        // Each start counts one launch, so two starts on a new store give "2", and the second
        // start must not add stations.
        Host.startApp()
        assertEquals(99, RadioStation.COMPANION.allStations.size)
        Host.startApp()
        assertEquals(99, RadioStation.COMPANION.allStations.size)
        assertEquals("2", Preference("key_total_launches").value)
    }

    @Test
    fun launchCounterWrapsAtTen() {
        Preference("key_total_launches", "9").save()
        // Constructing the view model counts a launch: a stored 9 plus one launch reads back as
        // "0", not "10".
        SplashViewModel(app)
        assertEquals("0", Preference("key_total_launches").value)
    }

    @Test
    fun preferenceRoundTripsAndReadsSchemaDefault() {
        // An unsaved key_buffer_size yields its default "5000", while a key with no default yields
        // the empty string.
        assertEquals("5000", Preference("key_buffer_size").value)
        assertEquals("", Preference("key_never_saved").value)
        Preference("key_buffer_size", "10000").save()
        assertEquals("10000", Preference("key_buffer_size").value)
        Preference("key_is_autoplay_enabled", "1").save()
        assertTrue(Preference.companion.getBoolean("key_is_autoplay_enabled"))
    }

    @Test
    fun stationSavedLoadedAndDeleted() {
        val own = RadioStation("Loopback FM", "http://127.0.0.1:1/lq", "http://127.0.0.1:1/hq", "", true)
        own.save()
        // save gives a new station a non-zero id, by which RadioStation(id) reloads it.
        assertNotEquals(0, own.id)
        val loaded = RadioStation(own.id)
        assertEquals("Loopback FM", loaded.name)
        assertEquals("http://127.0.0.1:1/hq", loaded.highQualityUrl)
        assertTrue(loaded.isOwn)
        loaded.name = "Renamed FM"
        // Saving a loaded station updates its own row, as the rename read back by the same id
        // shows.
        loaded.save()
        assertEquals("Renamed FM", RadioStation(own.id).name)
        loaded.delete()
        assertTrue(RadioStation.COMPANION.ownStations.isEmpty())
    }

    @Test
    fun removeItemDeletesStoredStation() {
        RadioStation("A", "http://127.0.0.1:1/a", "http://127.0.0.1:1/a", "", true).save()
        RadioStation("B", "http://127.0.0.1:1/b", "http://127.0.0.1:1/b", "", true).save()
        val viewModel = ListViewModel(app)
        // The app is not started here, so no built-in stations are stored and item 0 is "A";
        // removeItem drops it from both the store and items.
        viewModel.removeItem(0)
        assertEquals(listOf("B"), RadioStation.COMPANION.allStations.map { (it as RadioStation).name })
        assertEquals(1, viewModel.items.size)
    }

    @Test
    fun equalStationsCountOnceInASet() {
        val first = RadioStation("Loopback FM", "http://127.0.0.1:1/a", "http://127.0.0.1:1/a", "", true)
        val second = RadioStation("Loopback FM", "http://127.0.0.1:1/b", "http://127.0.0.1:1/b", "", true)
        // The two differ only in their URLs yet count once, so equality and hashing ignore the
        // URLs.
        assertEquals(1, setOf(first, second).size)
    }
}
