// Stand-in for the Notralo backend: an in-memory replacement of the Notralo API for the tests and the
// start command. This file: the start command (port as the first argument, 0 or none for any free port).
package com.prilevio.notralo.stub

fun main(args: Array<String>) {
    val backend = StubBackend()
    val url = backend.start(args.firstOrNull()?.toIntOrNull() ?: 0)
    println("Notralo stub backend listening at $url")
    Runtime.getRuntime().addShutdownHook(Thread { backend.shutdown() })
    Thread.currentThread().join()
}
