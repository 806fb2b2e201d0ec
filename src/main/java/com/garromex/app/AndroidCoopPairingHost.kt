package com.garromex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.garromex.app.companion.coop.COOP_EMERALD_CODES
import com.garromex.app.companion.coop.COOP_EMERALD_SHA1S
import com.garromex.app.companion.coop.CoopIpHelloClient
import com.garromex.app.companion.coop.CoopIpHelloServer
import com.garromex.app.companion.coop.CoopPair
import com.garromex.app.companion.coop.CoopSaveId
import com.garromex.app.companion.coop.parseHostPort
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.CoopSaveChoice
import java.io.IOException
import okio.Path.Companion.toOkioPath

/**
 * Android-Teil des Pairing-Hosts: Relay-Einstellungen, Auswahl der Emerald-Saves, Address-Host
 * und das Kopieren/Teilen des Einladungs-Links. Bindung an Activity / Library hier; der geteilte
 * Screen kennt kein Android.
 */
internal class AndroidCoopPairingHost(
    private val activity: ComponentActivity,
    private val prefs: () -> Prefs,
) : CoopPairingHost {

    // Einmal erzeugt; start/stop binden und loesen ihn.
    private val ipServer = CoopIpHelloServer(link = { currentLink?.invoke() })

    // Der Einladungs-Link, den der Server ausliefert; null, solange kein Address-Host laeuft.
    @Volatile
    private var currentLink: (() -> String?)? = null

    // Zaehlt Start/Stopp: ein noch laufender Start einer alten Generation wird verworfen.
    @Volatile
    private var ipGeneration = 0

    override val relayOnly: Boolean
        get() = prefs().coopRelayOnly

    override val defaultRelay = ""

    override var relayOverride: String?
        get() = prefs().coopRelayUrl
        set(value) { prefs().coopRelayUrl = value.orEmpty() }

    override fun saveChoices(pairs: List<CoopPair>): List<CoopSaveChoice> {
        // Nur GBA-ROMs mit 16 MiB, Emerald-Spielcode und bekanntem Emerald-SHA-1.
        val p = prefs()
        val candidates = RomFolder.libraryRoms(activity, p).filter {
            // Length is checked first, so the header game code is read only for files that are
            // exactly 16,777,216 bytes.
            it.length() == 16777216L && RomIdentity.gameCode(it) in COOP_EMERALD_CODES
        }
        // Hashing runs only on the filtered candidates. A ROM whose SHA-1 cannot be computed
        // (null) or is not a known Emerald hash is dropped.
        val emeraldRoms = candidates.mapNotNull { rom ->
            RomIdentity.sha1(rom)?.takeIf { it in COOP_EMERALD_SHA1S }?.let { rom to it }
        }
        return emeraldRoms.map { (rom, sha) ->
            val save = SavesLocation.saveFor(activity, p, rom)
            // With no save file, the id stays null, so no pair matches and the partner name is
            // null.
            val id = if (save.isFile) CoopSaveId.read(save.toOkioPath()) else null
            // Das Pair mit diesem Save als eigenem liefert den Partnernamen.
            val pair = id?.let { sid -> pairs.firstOrNull { it.ownSave == sid } }
            CoopSaveChoice(save.toOkioPath(), GameTitles.label(activity, p, rom), id, pair?.partner?.name, sha)
        }
    }

    override fun startAddressHost(link: () -> String?, address: (String?) -> Unit) {
        currentLink = link
        ipGeneration++
        val gen = ipGeneration
        Thread {
            val port = ipServer.start()
            // Veraltet: inzwischen gestoppt oder neu gestartet.
            if (gen != ipGeneration) { if (currentLink == null) ipServer.stop(); return@Thread }
            val ip = coopWifiAddress()
            address(if (ip != null) "$ip:$port" else null)
        }.start()
    }

    override fun stopAddressHost() {
        ipGeneration++
        currentLink = null
        ipServer.stop()
    }

    override fun fetchInvite(address: String, result: (Result<String>) -> Unit) {
        val hostPort = parseHostPort(address)
        // An unparsable address fails right away on the caller's thread, and no thread is started.
        if (hostPort == null) { result(Result.failure(IllegalArgumentException())); return }
        val (host, port) = hostPort
        // Netzwerkabruf abseits des aufrufenden Threads.
        Thread {
            val invite = CoopIpHelloClient.fetch(host, port)
            // A null from fetch becomes an IOException. Both outcomes are delivered on the worker
            // thread.
            if (invite == null) result(Result.failure(IOException()))
            else result(Result.success(invite))
        }.start()
    }

    override fun copyLink(link: String) {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("invite", link))
        Toast.makeText(activity, tr("Link copied"), Toast.LENGTH_SHORT).show()
    }

    override fun shareLink(link: String) {
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, tr("Play Emerald with me in GarroMex: {0}", link))
        // Kein Share-Ziel darf die App zum Absturz bringen.
        runCatching { activity.startActivity(Intent.createChooser(send, null)) }
    }
}
