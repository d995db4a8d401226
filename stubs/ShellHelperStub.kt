// Stand-in for the shell helper that launcher/CarApps talks to: a separate program, run as the shell user on a
// device, that launches apps onto the car panels' virtual displays and injects their touches and keys. This one
// listens on 127.0.0.1 (CarApps' TCP fallback; point CarApps.shellPort at [port]) and speaks the same messages:
// op 1 launch (display, component, reset flag; answers one UTF line), op 2 touch (display, action, x, y),
// op 3 key (display, keyCode, action). Launches go through [ctx] onto the given display when one is given.
package stubs

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class ShellHelperStub(private val ctx: Context? = null) : AutoCloseable {
    private val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    /** Every message received, as text: "launch 7 pkg/.A reset=true", "touch 7 0 240.0 160.0", "key 7 4 0". */
    val seen = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true, name = "shell-helper-stub") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(s) }
            }
        }
    }

    private fun serve(s: java.net.Socket) = s.use {
        val inp = DataInputStream(s.getInputStream().buffered())
        val out = DataOutputStream(s.getOutputStream())
        while (true) {
            val op = runCatching { inp.readInt() }.getOrNull() ?: return
            val display = inp.readInt()
            when (op) {
                1 -> {
                    val comp = inp.readUTF(); val reset = inp.readBoolean()
                    seen += "launch $display $comp reset=$reset"
                    out.writeUTF(launch(display, comp, reset)); out.flush()
                }
                2 -> seen += "touch $display ${inp.readInt()} ${inp.readFloat()} ${inp.readFloat()}"
                3 -> seen += "key $display ${inp.readInt()} ${inp.readInt()}"
                else -> return
            }
        }
    }

    // What `am start --display` would do and print.
    private fun launch(display: Int, comp: String, reset: Boolean): String {
        val cn = ComponentName.unflattenFromString(comp) ?: return "Error: bad component $comp"
        val c = ctx ?: return "Starting: Intent { cmp=$comp } display=$display"
        return runCatching {
            val i = Intent(Intent.ACTION_MAIN).setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (reset) i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            c.startActivity(i, ActivityOptions.makeBasic().setLaunchDisplayId(display).toBundle())
            "Starting: Intent { cmp=$comp } display=$display"
        }.getOrElse { "Error: ${it.message}" }
    }

    override fun close() = server.close()
}
