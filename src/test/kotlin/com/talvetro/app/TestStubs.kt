package com.talvetro.app

import stubs.Running
import stubs.Stubs

/** The stand-in servers, started once per test sandbox, with the app pointed at them. */
object TestStubs {
    val running: Running by lazy { Stubs.start().also { it.pointApp() } }
}
