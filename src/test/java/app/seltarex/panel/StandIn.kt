package app.seltarex.panel

import android.content.Context
import java.io.Closeable
import java.io.File
import java.util.concurrent.TimeUnit

/** The stand-in agent (stubs/Agent.java) as a child process, for the tests. */
class StandIn(
    vararg flags: String, dir: String = "target/agent-test", prefix: List<String> = emptyList(),
) : Closeable {
    private val process: Process
    private val output = ArrayList<String>()
    val fingerprint: String
    val keyFile: File

    /** The pairing link it printed (only while its pairing is on). */
    val pairLink by lazy { await("pair seltarex:").substringAfter(' ') }

    init {
        compile()
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(prefix + listOf(java, "-cp", CLASSES, "Agent", "--dir", dir) + flags)
            .redirectErrorStream(true).start()
        Thread {
            // Reading ends when the process does.
            runCatching {
                process.inputStream.bufferedReader().forEachLine { line ->
                    synchronized(output) { output.add(line); (output as Object).notifyAll() }
                }
            }
        }.apply { isDaemon = true }.start()
        try { await("ready") } catch (e: IllegalStateException) { close(); throw e }
        fingerprint = await("fingerprint ").substringAfter(' ')
        keyFile = File(await("usb https:").substringAfter(" key "))
    }

    /** The first output line containing [text], waiting up to [timeoutMs] for it. */
    fun await(text: String, timeoutMs: Long = 10_000): String {
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(output) {
            while (true) {
                output.firstOrNull { text in it }?.let { return it }
                val left = end - System.currentTimeMillis()
                check(left > 0 && process.isAlive || output.any { text in it }) {
                    "no line with \"$text\" from the stand-in:\n" + output.joinToString("\n")
                }
                (output as Object).wait(left.coerceAtLeast(1))
            }
        }
    }

    /** Every output line so far containing [text]. */
    fun linesWith(text: String): List<String> = synchronized(output) { output.filter { text in it } }

    /** Types [line] on the stand-in's input: it becomes the computer's clipboard. */
    fun type(line: String) {
        process.outputStream.write((line + "\n").toByteArray())
        process.outputStream.flush()
    }

    /** Does adb's part: the key file goes into the app's external files folder. */
    fun installUsbKey(context: Context) {
        keyFile.copyTo(File(context.getExternalFilesDir(null), UsbKey.FILE), overwrite = true)
    }

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }

    companion object {
        private const val CLASSES = "target/agent-classes"

        /** Compiles the stand-in once, when its class is missing or older than its source. */
        @Synchronized
        private fun compile() {
            val source = File("stubs/Agent.java")
            if (File(CLASSES, "Agent.class").lastModified() >= source.lastModified()) return
            val javac = File(System.getProperty("java.home"), "bin/javac").path
            val done = ProcessBuilder(javac, "-d", CLASSES, source.path).inheritIO().start().waitFor()
            check(done == 0) { "stubs/Agent.java does not compile" }
        }
    }
}

/** A test host of the run's own: a network namespace joined to this machine by a veth pair, [host] on our side, [peer] inside. */
class Namespace(private val name: String, val host: String, val peer: String) : Closeable {
    /** The command prefix that runs a program inside the namespace. */
    val exec = listOf("ip", "netns", "exec", name)

    init {
        close()
        sh("ip netns add $name", "ip link add $name-h type veth peer name $name-p", "ip link set $name-p netns $name",
            "ip addr add $host/24 brd + dev $name-h", "ip link set $name-h up",
            "ip netns exec $name ip addr add $peer/24 brd + dev $name-p", "ip netns exec $name ip link set $name-p up",
            "ip netns exec $name ip link set lo up")
    }

    private fun sh(vararg commands: String) = commands.forEach {
        check(ProcessBuilder(it.split(' ')).inheritIO().start().waitFor() == 0) { "failed: $it" }
    }

    override fun close() {
        ProcessBuilder("ip", "netns", "del", name).start().waitFor()
    }
}
