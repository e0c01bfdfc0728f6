// Stand-in for the kernel's signal delivery: under Robolectric android.os.Process.sendSignal does
// nothing, so the host's part adds this shadow. It delivers SIGTERM and SIGKILL to a child process
// of this JVM (the miner), and to nothing else.
package stubs

import android.os.Process
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowProcess

@Implements(Process::class)
class ShadowProcessSignals : ShadowProcess() {
    companion object {
        @JvmStatic
        @Implementation
        fun sendSignal(pid: Int, signal: Int) {
            val current = ProcessHandle.current()
            ProcessHandle.of(pid.toLong())
                .filter { it.parent().map { parent -> parent.pid() == current.pid() }.orElse(false) }
                .ifPresent { if (signal == Process.SIGNAL_KILL) it.destroyForcibly() else it.destroy() }
        }
    }
}
