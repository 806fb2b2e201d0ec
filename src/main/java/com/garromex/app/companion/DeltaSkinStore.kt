package com.garromex.app.companion

import com.garromex.app.companion.data.LockedMap
import com.garromex.app.companion.data.deleteRecursively
import com.garromex.app.companion.data.lastModified
import com.garromex.app.companion.data.isDirectory
import com.garromex.app.companion.data.isFile
import com.garromex.app.companion.data.listFiles
import com.garromex.app.companion.data.mkdirs
import com.garromex.app.companion.data.moveTo
import com.garromex.app.companion.data.readText
import com.garromex.app.companion.data.writeBytes

import java.io.IOException

import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import okio.openZip

/**
 * Skins instalados en el companion: cada uno, una carpeta bajo [root] con su
 * `info.json` y sus assets (tal como viene en su `.deltaskin`, que es un zip).
 */
class DeltaSkinStore(val root: Path) {

    /** Lee el `info.json` de una carpeta, reutilizado si no ha cambiado en disco. */
    fun load(id: String): InstalledSkin? {
        val safe = safeName(id) ?: return null
        val dir = root.resolve(safe)
        val info = dir.resolve(INFO)
        if (!info.isFile) return null
        return cache[id]
            ?.takeIf { it.first == info.lastModified }
            ?.second ?: run {
            val skin = runCatching { DeltaSkin.parse(info.readText()) }.getOrNull() ?: return null
            InstalledSkin(id, skin, dir).also { cache[id] = info.lastModified to it }
        }
    }

    fun list(): List<InstalledSkin> =
        root.listFiles().filter { it.isDirectory && !it.name.startsWith(".") }
            .mapNotNull { load(it.name) }
            .sortedBy { it.skin.name.lowercase() }

    fun delete(id: String): Boolean {
        val safe = safeName(id) ?: return false
        val dir = root.resolve(safe)
        cache.remove(id)
        return dir.isDirectory && runCatching { dir.deleteRecursively() }.isSuccess
    }

    data class ImportResult(val added: List<InstalledSkin>, val refused: List<String>)

    /**
     * Instala el `.deltaskin` que le demos: uno directo, o una zip que trae
     * varios `.deltaskin` dentro, y entonces cada uno se instala por su cuenta.
     */
    fun import(zip: Path): ImportResult {
        val entries = runCatching { readZip(zip) }.getOrElse { return ImportResult(emptyList(), listOf(it.message ?: "not a zip file")) }
        val skins = entries.filterKeys { it.endsWith(".deltaskin", ignoreCase = true) }
        // El caso normal: la zip *es* el skin.
        if (INFO in entries || skins.isEmpty())
            return runCatching { ImportResult(listOf(install(entries)), emptyList()) }
                .getOrElse { ImportResult(emptyList(), listOf(it.message ?: "not a skin")) }

        // Una zip de skins: cada uno se revisa por su cuenta, y uno que falla no
        // le quita el sitio a los demás.
        val added = mutableListOf<InstalledSkin>()
        val refused = mutableListOf<String>()
        root.mkdirs()
        // Cada skin de dentro se vuelca a un fichero aparte y se abre desde ahí.
        val nested = root.resolve(".nested.deltaskin")
        try {
            for ((name, bytes) in skins) {
                runCatching { nested.writeBytes(bytes); readZip(nested) }
                    .mapCatching { install(it) }
                    .onSuccess { added += it }
                    .onFailure { refused += name.substringAfterLast('/') + ": " + it.message }
            }
        } finally {
            FileSystem.SYSTEM.delete(nested, false)
        }
        return ImportResult(added, refused)
    }

    /** Instala un skin ya descomprimido; reemplaza al que ocupe su misma carpeta. */
    private fun install(entries: Map<String, ByteArray>): InstalledSkin {
        // El info.json que manda es el de más arriba (el de menos barras).
        val info = entries.keys
            .filter { it.substringAfterLast('/') == INFO }
            .minByOrNull { it.count { c -> c == '/' } }
            ?: throw IllegalArgumentException("no info.json in it")
        val base = info.removeSuffix(INFO)
        val files = entries.filterKeys { it.startsWith(base) }
            .mapKeys { it.key.removePrefix(base) }

        val skin = DeltaSkin.parse(files.getValue(INFO).decodeToString())
        val system = skin.system
            ?: throw IllegalArgumentException("a skin for another system (${skin.gameType.substringAfterLast('.')})")
        if (system == SkinSystem.DS) throw IllegalArgumentException("DS skins aren't supported yet")

        // Un info.json que apunta a una pantalla que no viene es un skin
        // que no puede funcionar: mejor rechazarlo en la puerta.
        fun covered(asset: String) = safeName(asset)?.let(files::containsKey) == true
        val missing = skin.representations.mapNotNull { it.asset }.distinct()
            .filter { !covered(it) }
        if (missing.isNotEmpty())
            throw IllegalArgumentException("its pictures are missing (${missing.first()})")

        val target = folderFor(skin)
        root.mkdirs()
        // Se escribe entero en una carpeta de trabajo y recién al final se mueve
        // encima del anterior: una pantalla que no entra no puede dejar un skin a
        // medias.
        val work = root.resolve(".import-$target")
        work.deleteRecursively()
        work.mkdirs()

        return try {
            for ((name, bytes) in files) {
                val safe = safeName(name) ?: continue
                work.resolve(safe).writeBytes(bytes)
            }
            val final = root.resolve(target)
            final.deleteRecursively()
            if (runCatching { work.moveTo(final) }.isFailure)
                throw IllegalArgumentException("it couldn't be saved")
            cache.remove(target)
            // Releerlo de vuelta, no usar el parsed de arriba: el skin que
            // cuenta es el que ha llegado al disco.
            load(target) ?: throw IllegalArgumentException("it couldn't be read back")
        } finally {
            work.deleteRecursively()
        }
    }

    /**
     * El nombre de carpeta, derivado del `identifier` del skin (o de su nombre si
     * no lo tiene) y saneado para disco: solo letras, dígitos, `.`, `-` y `_`,
     * hasta 80 caracteres.
     */
    private fun folderFor(skin: DeltaSkin): String {
        val base = (skin.identifier.ifBlank { skin.name }).lowercase()
            .map { if (it.isLetterOrDigit() || it == '.' || it == '-' || it == '_') it else '_' }.joinToString("")
            .trim('.').take(80)
        return base.ifBlank { "skin" }
    }

    companion object {
        const val INFO = "info.json"

        /** Topes contra zips desmesuradas: bytes por entrada, bytes en total y número de entradas. */
        const val MAX_ENTRY = 40L shl 20
        const val MAX_TOTAL = 64L shl 20
        const val MAX_ENTRIES = 256

        /** Skins ya parseados, por id, con el mtime de su `info.json` al leerlos. */
        private val cache = LockedMap<String, Pair<Long, InstalledSkin>>()

        /** Solo rutas relativas y sanas; nada de rutas que escapen de la carpeta. */
        fun safeName(name: String): String? {
            val clean = name.replace('\\', '/').trimStart('/')
            if (clean.isEmpty() || clean.endsWith('/')) return null
            val parts = clean.split('/')
            if (parts.any { it.isEmpty() || it == "." || it == ".." || it.startsWith(".") }) return null
            if (parts.first().contains(':')) return null
            return parts.joinToString("/")
        }

        /**
         * Lee una `.zip` entera a memoria, en trozos de 64 KiB, con los topes
         * [MAX_ENTRY], [MAX_TOTAL] y [MAX_ENTRIES]. Salta `__MACOSX/` y los
         * ficheros ocultos.
         */
        fun readZip(zip: Path): Map<String, ByteArray> {
            val fs = try {
                FileSystem.SYSTEM.openZip(zip)
            } catch (e: IOException) {
                throw IllegalArgumentException("not a zip file")
            }

            val out = LinkedHashMap<String, ByteArray>()
            var entries = 0
            var total = 0L
            for (path in fs.listRecursively("/".toPath())) {
                if (++entries > MAX_ENTRIES) throw IllegalArgumentException("too many files in it")
                val entry = path.toString().removePrefix("/")
                if (entry.startsWith("__MACOSX/") || path.name.startsWith(".")) continue
                val meta = fs.metadataOrNull(path) ?: continue
                if (!meta.isRegularFile) continue

                var size = 0L
                val buffer = Buffer()
                // `.use` cierra la fuente aunque un tope rompa el bucle.
                fs.source(path).buffer().use { source ->
                    while (true) {
                        val read = source.read(buffer, 64L shl 10)
                        if (read == -1L) break
                        size += read
                        total += read
                        if (size > MAX_ENTRY || total > MAX_TOTAL) throw IllegalArgumentException("")
                    }
                }
                out[entry] = buffer.readByteArray()
            }

            if (out.isEmpty()) throw IllegalArgumentException("not a zip file")
            return out
        }
    }
}
