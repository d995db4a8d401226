/*
 * Points the shared WeatherService at a local WeatherStub server. It checks that fetch turns the
 * stub's answers into temperature, wind, humidity and a condition, that a server error yields
 * null, and how weather codes map to conditions. The base URL is global state, so it is swapped in
 * at construction and put back after each test.
 */
package com.lordavex.drive.weather

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.WeatherStub

class WeatherServiceTest {
    private val stub = WeatherStub()
    /**
     * Read before the init block below overwrites it, since property initialisers and init run in
     * declaration order.
     */
    private val saved = WeatherService.baseUrl
    init { WeatherService.baseUrl = stub.baseUrl }

    @After fun tearDown() { WeatherService.baseUrl = saved; stub.close() }

    @Test
    fun currentWeatherIsParsedFromTheServersAnswer() = runBlocking {
        val equator = WeatherService.fetch(0.0, 10.0)!!
        val north = WeatherService.fetch(70.0, 10.0)!!
        // The stand-in gives 25 °C at the equator and ~5.3 °C at 70°N, asked for in °F and mph.
        assertEquals(77, equator.tempF)
        assertEquals(41, north.tempF)
        assertEquals(3, equator.windMph)
        assertEquals(50, equator.humidity)
        assertTrue(stub.requests[0].contains("latitude=0.0&longitude=10.0"))
        assertTrue(stub.requests[0].contains("temperature_unit=fahrenheit"))
        assertEquals(Wx.CLEAR, equator.wx)
    }

    @Test
    fun serverErrorGivesNull() = runBlocking {
        assertNull(WeatherService.fetch(95.0, 0.0))
    }

    @Test
    fun wmoCodesMapToConditions() {
        fun wx(code: Int) = WeatherNow(0, code, 0, 0).wx
        assertEquals(Wx.FOG, wx(48))
        assertEquals(Wx.RAIN, wx(81))
        assertEquals(Wx.SNOW, wx(86))
        assertEquals(Wx.THUNDER, wx(95))
        assertEquals(Wx.HAIL, wx(99))
        assertEquals(Wx.CLOUDS, wx(42))
    }
}
