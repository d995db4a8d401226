/*
 * Checks OsrmRouting against a local OSRM stub that moves at a fixed 12.5 m/s. It covers how a
 * multi-point route is assembled with steps, distance and duration, how a nearby start is answered
 * from cache, and when null is returned. The stub counts requests, which is how the tests tell a
 * cache hit or a rejected call apart from a network call.
 */
package com.lordavex.drive.map

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import stubs.OsrmStub

class RoutingTest {
    /**
     * Each test instance starts its own stub and points OsrmRouting at it before any route is
     * asked for.
     */
    private val osrm = OsrmStub(speedMps = 12.5).also { OsrmRouting.baseUrl = it.url }

    @After fun close() = osrm.close()

    @Test fun aRouteOverThreePointsComesBackWithGeometryAndSteps() {
        val pts = listOf(RoutePoint(55.0, 12.0), RoutePoint(55.01, 12.01), RoutePoint(55.0, 12.02))
        val r = runBlocking { OsrmRouting.route(pts) }!!
        // Each leg comes back as an L: first north or south, then east.
        assertEquals(listOf(RoutePoint(55.0, 12.0), RoutePoint(55.01, 12.0), RoutePoint(55.01, 12.01),
            RoutePoint(55.0, 12.01), RoutePoint(55.0, 12.02)), r.points)
        // The three points make two legs, each with its own depart, turn and arrive steps.
        assertEquals(listOf("depart", "turn", "arrive", "depart", "turn", "arrive"), r.steps.map { it.type })
        assertEquals(listOf("", "right", "", "", "left", ""), r.steps.map { it.modifier })
        assertEquals("East Street", r.steps[1].name)
        assertEquals(RoutePoint(55.01, 12.0), RoutePoint(r.steps[1].lat, r.steps[1].lon))
        val legs = TurnGuidance.haversineM(55.0, 12.0, 55.01, 12.0) + TurnGuidance.haversineM(55.01, 12.0, 55.01, 12.01)
        // Both legs cover 0.01° of latitude plus 0.01° of longitude, so the total is twice one
        // leg, within 1 m.
        assertEquals(2 * legs, r.distanceM, 1.0)
        assertEquals(r.distanceM / 12.5, r.durationS, 0.1)
        // Two segments per leg, each at 12.5 m/s.
        assertEquals(List(4) { 12.5 }, r.segmentSpeeds)
        assertEquals(r.steps[0].distanceM, TurnGuidance.haversineM(55.0, 12.0, 55.01, 12.0), 1.0)
    }

    @Test fun aStartNearACachedOriginIsServedFromTheCorridorCache() {
        val first = runBlocking { OsrmRouting.route(listOf(RoutePoint(52.5000, 13.4000), RoutePoint(52.52, 13.41))) }!!
        val before = osrm.requests.get()
        // 50 m from the cached origin, same destination: no request, the cached route comes back.
        val again = runBlocking { OsrmRouting.route(listOf(RoutePoint(52.50045, 13.4000), RoutePoint(52.52, 13.41))) }
        assertSame(first, again)
        assertEquals(before, osrm.requests.get())
    }

    @Test fun aServerErrorOrTooFewPointsGiveNoRoute() {
        val before = osrm.requests.get()
        // A latitude of 95° makes the stub fail, which costs one request; a single point gives
        // null without any request, so the count rises by exactly one.
        assertNull(runBlocking { OsrmRouting.route(listOf(RoutePoint(95.0, 10.0), RoutePoint(50.0, 10.0))) })
        assertNull(runBlocking { OsrmRouting.route(listOf(RoutePoint(50.0, 10.0))) })
        assertEquals(before + 1, osrm.requests.get())
    }
}
