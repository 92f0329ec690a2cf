package com.fendedor.desktop

import java.io.File

/**
 * Starts stubs/cloud_stub.py on a free port with the given accounts ("user,email,password[,banned]")
 * and points the program at it through the fendedor.cloud.url setting.
 */
class CloudStub(vararg accounts: String) : AutoCloseable {
    private val process: Process = ProcessBuilder(
        listOf("python3", File("stubs/cloud_stub.py").absolutePath, "--port", "0") +
            accounts.flatMap { listOf("--account", it) }
    ).redirectErrorStream(true).start()

    val url: String = "http://" + process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()

    init {
        System.setProperty("fendedor.cloud.url", url)
    }

    override fun close() {
        System.clearProperty("fendedor.cloud.url")
        process.destroy()
    }
}
