package com.talvetro.app

import stubs.Running
import stubs.Stubs

/**
 * The stand-in servers, started once per test sandbox. The settings are JVM-wide and another sandbox
 * (AlbumTest's graphics mode) starts its own set, so each use points the app at this sandbox's set again.
 */
object TestStubs {
    private val started: Running by lazy { Stubs.start() }
    val running: Running get() = started.also { it.pointApp() }
}
