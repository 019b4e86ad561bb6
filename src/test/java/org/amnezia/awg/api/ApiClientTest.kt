/*
 * Tests ApiClient against the service from Host.service(): a login returns a token and the user, a
 * wrong password gives 401 with the server's text, and a refused primary switches to the backup
 * and stays there. stickyHostIdx is shared state, so it is reset to 0 before and after each test,
 * and the primary is brought back up afterwards.
 */
package org.amnezia.awg.api

import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Host.service()

    @Before
    fun network() {
        Host.reportNonVpnNetwork()
        ApiClient.stickyHostIdx = 0
    }

    @After
    fun primaryUp() {
        service.setPrimaryDown(false)
        ApiClient.stickyHostIdx = 0
    }

    private fun login(password: String) = runBlocking { ApiClient.login(app, LoginRequest("free", password)) }

    @Test
    fun loginReturnsTokenAndUser() {
        val response = login("free-pass")
        // The token has three dot-separated parts, like a JWT.
        assertEquals(3, response.token.split(".").size)
        assertEquals("free", response.user.username)
        assertEquals(true, response.user.freeForever)
    }

    @Test
    fun wrongPasswordGives401WithServerText() {
        val e = assertThrows(ApiClient.ApiException::class.java) { login("wrong") }
        assertEquals(401, e.code)
        // errorMessage carries the server's own text unchanged.
        assertEquals("Неверное имя пользователя или пароль", e.errorMessage)
    }

    @Test
    fun refusedPrimaryFailsOverToBackupAndStaysThere() {
        service.setPrimaryDown(true)
        login("free-pass")
        // lastBase records the base URL of the service's last request.
        assertEquals(service.backupUrl(), service.lastBase())
        service.setPrimaryDown(false)
        // With the primary back up, the next login still goes to the backup, because the sticky
        // index was moved by the failover.
        login("free-pass")
        assertEquals(service.backupUrl(), service.lastBase())
    }
}
