/*
 * Builds the servers tab as a signed-in user sees it: it saves a token for the given user, drops
 * the cached profile, starts MainActivity and waits for the fragment tagged tab_servers.
 * Properties initialise in declaration order, so the activity is set up before the fragment
 * lookup. The helpers then read views, lay out list rows, format strings and list tunnels.
 */
package app.serverlist

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import host.Host
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.api.ProfileRepository
import org.amnezia.awg.api.TokenManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import ru.podzamkom.android.R

/** The servers tab as a signed-in user of the service stand-in sees it after the start. */
class ServersTab(user: String) {
    val app = RuntimeEnvironment.getApplication() as Application
    val activity = run {
        TokenManager.getInstance(app).saveToken(Host.service().tokenFor(user))
        // Drops the cached profile so one left by an earlier user isn't shown for this one.
        ProfileRepository.invalidate()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    val fragment: ServerListFragment = run {
        // The tab fragment is added asynchronously after setup, so this polls before the cast.
        Host.await { activity.get().supportFragmentManager.findFragmentByTag("tab_servers") != null }
        activity.get().supportFragmentManager.findFragmentByTag("tab_servers") as ServerListFragment
    }

    fun view(id: Int): View = fragment.requireView().findViewById(id)

    fun text(id: Int) = (view(id) as TextView).text.toString()

    fun row(index: Int): View {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.servers_list)
        // The list gets a fixed 1080 by 1920 size and a layout pass, so it creates child views;
        // without this getChildAt can return null. The index counts laid-out children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.getChildAt(index)
    }

    fun button(index: Int): MaterialButton = row(index).findViewById(R.id.connect_button)

    fun status() = text(R.id.status_text)

    fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun awaitList() = Host.await { view(R.id.progress).visibility == View.GONE }

    /**
     * Blocks until the tunnel manager's list is ready.
     */
    fun tunnels() = runBlocking { Application.getTunnelManager().getTunnels() }
}
