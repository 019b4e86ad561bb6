package app.config

import android.content.Context
import org.amnezia.awg.config.Config

/** The tunnel manager's store of saved configs: one "<name>.conf" file per tunnel among the app's files. */
class NetworkState(private val context: Context) {
    fun enumerate(): Set<String> =
        context.fileList().filter { it.endsWith(".conf") }.map { it.removeSuffix(".conf") }.toSet()

    fun load(name: String): Config = context.openFileInput("$name.conf").bufferedReader().use { Config.parse(it) }

    fun save(name: String, config: Config) =
        context.openFileOutput("$name.conf", Context.MODE_PRIVATE).use { it.write(config.toWgQuickString().toByteArray()) }

    fun delete(name: String) {
        context.deleteFile("$name.conf")
    }
}
