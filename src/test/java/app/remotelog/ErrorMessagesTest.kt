/*
 * Checks that ErrorMessages.describeError gives each kind of tunnel library failure its own text.
 * The cases are three config parse errors (an unknown key, a wrong key length and an unparsable
 * number), a tunnel brought up with no config, and a root shell that cannot start. The app's
 * backend must exist first, so the test waits for backendDeferred to complete.
 */
package app.remotelog

import host.Host
import org.amnezia.awg.Application
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.BadConfigException
import org.amnezia.awg.config.Config
import org.amnezia.awg.util.RootShell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorMessagesTest {
    /**
     * Each text is put under an [Interface] header, so every parse error names that section, and
     * the parse must fail with BadConfigException.
     */
    private fun parse(text: String) =
        assertThrows(BadConfigException::class.java) { Config.parse(("[Interface]\n" + text).reader().buffered()) }

    private fun thrown(block: () -> Unit) = assertThrows(Exception::class.java) { block() }

    @Test
    fun eachKindOfTunnelLibraryErrorGetsItsText() {
        val app = RuntimeEnvironment.getApplication() as Application
        Host.await { app.backendDeferred.isCompleted }
        // A bare Tunnel the backend has no config for, passed below with a null config.
        val tunnel = object : Tunnel {
            override fun getName() = "pz-9-awg0"
            override fun onStateChange(state: Tunnel.State) {}
        }
        assertEquals("Ошибка конфигурации: неизвестный параметр Foo (секция Interface)",
            ErrorMessages.describeError(parse("Foo = 1")))
        assertEquals("Ошибка конфигурации: неверная длина ключа (секция Interface, параметр PrivateKey): ключ в Base64 занимает 44 символа",
            ErrorMessages.describeError(parse("PrivateKey = abc")))
        // A PrivateKey of valid length comes first, so parsing gets as far as the MTU line and
        // fails there.
        assertEquals("Ошибка конфигурации: не удалось разобрать число «big» (секция Interface, параметр MTU)",
            ErrorMessages.describeError(parse("PrivateKey = aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa=\nMTU = big")))
        // The backend's exception arrives wrapped in a RuntimeException, and the wrapped form must
        // still get the same text.
        assertEquals("У туннеля нет конфигурации",
            ErrorMessages.describeError(RuntimeException(thrown { app.backend.setState(Tunnel.State.UP, tunnel, null) })))
        assertEquals("Нет прав root", ErrorMessages.describeError(thrown { RootShell(app).start() }))
    }
}
