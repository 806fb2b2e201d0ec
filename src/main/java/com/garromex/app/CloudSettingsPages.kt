/*
 * Runs the cloud-sync part of the options screen as a small page machine (home, link code, add
 * device, saves, one game's versions, devices, friends), with every screen value held in Compose
 * state so that any callback writing a field redraws the page. The host draws Content and then
 * Overlays, reads title() for the header, and sends the back key to back(), which closes an open
 * picker first, then an open confirmation, then the page. Loader methods start Cloud.query calls
 * whose callbacks fill the lists, the account and the settings, and most of these callbacks also
 * write the shared error and notice lines. Signing in goes through a Google token or a link code.
 * The link code is polled on a daemon thread that posts each answer back to the UI thread. Both
 * routes end in afterSignIn, which syncs the library unless a first sync still waits for the user.
 */
package com.garromex.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garromex.app.cloud.Cloud
import com.garromex.app.cloud.CloudAccount
import com.garromex.app.cloud.CloudAchievementsInfo
import com.garromex.app.cloud.CloudDevice
import com.garromex.app.cloud.CloudHead
import com.garromex.app.cloud.CloudSettings
import com.garromex.app.cloud.CloudVersion
import com.garromex.app.cloud.DeviceInfo
import com.garromex.app.cloud.LinkTicket
import com.garromex.app.companion.NewFeatures
import com.garromex.app.companion.i18n.tk
import com.garromex.app.companion.i18n.tr
import com.garromex.app.companion.ui.SettingRow
import java.io.File
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garromex.app.companion.ui.GbaTextMetrics
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import com.garromex.app.cloud.CloudException
import com.garromex.app.cloud.reasonText
import com.garromex.app.companion.ui.GbaText
import com.garromex.app.companion.ui.OptionButton
import com.garromex.app.companion.ui.OptionColors
import com.garromex.app.companion.ui.OptionListWindow
import com.garromex.app.companion.ui.OptionTextField
import com.garromex.app.companion.ui.PageHint
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.times
import com.garromex.app.cloud.CloudAuth
import com.garromex.app.cloud.GoogleSignIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.remember
import com.garromex.app.companion.ui.CoopQrCode
import com.garromex.app.companion.ui.rememberGbaTextMetrics
import java.util.Locale
import androidx.compose.runtime.LaunchedEffect
import com.garromex.app.companion.ui.GroupedRows
import com.garromex.app.companion.ui.groupTitle
import com.garromex.app.cloud.VersionKind
import kotlin.comparisons.compareBy
import com.garromex.app.cloud.CloudKeys
import com.garromex.app.cloud.CloudLimits
import com.garromex.app.cloud.CloudSync
import com.garromex.app.companion.ui.OptionConfirm
import com.garromex.app.companion.ui.OptionOverlay
import com.garromex.app.companion.ui.OptionSelector
import com.garromex.app.companion.ui.OptionTitleWindow
import com.garromex.app.cloud.CloudFiles

/**
 * prefs and library are functions, so every use reads the current preferences and ROM list rather
 * than a copy taken at construction; leave runs when the user picks NOT NOW, and changed runs
 * after settings are toggled, after sign-in, sign-out or account deletion, and when a first sync
 * is started.
 */
class CloudSettingsPages(
    private val activity: ComponentActivity,
    private val prefs: () -> Prefs,
    private val library: () -> List<File>,
    private val leave: () -> Unit,
    private val changed: () -> Unit,
) {
    /**
     * title() and Content both dispatch on this; CODE is the only page that still draws while
     * signed out, so the link code stays visible until the sign-in lands.
     */
    enum class Page { HOME, CODE, ADD_DEVICE, SAVES, GAME, DEVICES, FRIENDS }
    /**
     * The FRIENDS page is drawn and titled by this object, and back() offers it the back key
     * before leaving that page.
     */
    private val friendsPages = CloudFriendsPages(activity, library)

    /**
     * Public so the host can read or reset it; homeRows sets it to HOME before opening, and
     * openGame moves it to SAVES and then to GAME.
     */
    var page by mutableStateOf(Page.HOME)

    /**
     * One error line shared by every page and overlay; back() clears it on each press, and most
     * query callbacks overwrite it with reasonText of their failure or with null on success.
     */
    private var error by mutableStateOf<String?>(null)
    /**
     * Success messages (settings sent, file saved to Downloads). They show only where error is
     * null, on the game page and in the first-sync settings box; back() leaves them in place.
     */
    private var notice by mutableStateOf<String?>(null)
    /**
     * Set true just before a sign-in, second-factor or lookup call and false again in its
     * callback; while true the matching buttons are inactive and show their working label.
     */
    private var busy by mutableStateOf(false)

    /**
     * The link ticket on show. The polling thread compares it by identity, so replacing it or
     * setting it to null stops an older thread at its next check.
     */
    private var ticket by mutableStateOf<LinkTicket?>(null)
    /**
     * True once the ticket expired, was declined or could not be obtained; CodePage then offers
     * NEW CODE instead of the code.
     */
    private var ticketEnded by mutableStateOf(false)
    /**
     * Follows the last poll answer: FULL sets it and a later PENDING clears it, so the "no room"
     * text can come and go while the code stays valid.
     */
    private var ticketFull by mutableStateOf(false)

    /**
     * Null means not loaded yet, which SavesPage shows as loading; a failed reload keeps the
     * previous list rather than blanking it.
     */
    private var heads by mutableStateOf<List<CloudHead>?>(null)
    /**
     * Achievement info per cloud game key, read by SavesPage for each row's unlocked/total text;
     * stays empty if that query fails.
     */
    private var achievementCounts by mutableStateOf<Map<String, CloudAchievementsInfo>>(emptyMap())
    /**
     * The game whose versions GamePage lists; set by openGame or a tap on a saves row, and
     * GamePage draws nothing while it is null.
     */
    private var game by mutableStateOf<CloudHead?>(null)
    /**
     * Null while a game's versions load; a failed load becomes an empty list, so the page stops
     * showing LOADING and the error line explains.
     */
    private var versions by mutableStateOf<List<CloudVersion>?>(null)
    /**
     * Null until the first device list arrives; like heads, a failed reload keeps the old list.
     */
    private var devices by mutableStateOf<List<CloudDevice>?>(null)
    /**
     * Starts at 10 and is replaced only by a successful keepVersions read or after the server
     * accepts a new choice from the Keep picker.
     */
    private var keep by mutableStateOf(10)

    /**
     * Starts as a default CloudAccount and is replaced only when the account query returns one, so
     * the storage and plan rows show defaults until then.
     */
    private var account by mutableStateOf(CloudAccount())

    /**
     * Which selector is open over the page: Keep picks the backup count, Version offers actions on
     * one cloud version, and OtherGame copies that version into a different ROM of the same
     * console.
     */
    private sealed class Picker {
        object Keep : Picker()
        class OtherGame(val v: CloudVersion) : Picker()
        class Version(val v: CloudVersion) : Picker()

    }

    /**
     * back() closes a picker before a confirmation; Overlays draws the picker and the confirmation
     * from separate whens, so both can be on screen at once.
     */
    private var picker by mutableStateOf<Picker?>(null)
    private var confirm by mutableStateOf<Confirm?>(null)

    /**
     * Shared by the six-digit second-factor field and the add-device code field; each flow clears
     * it when it finishes, and opening ADD A DEVICE clears it too.
     */
    private var code by mutableStateOf("")

    /**
     * The device found by a code lookup; once it is non-null, AddDevicePage swaps the code field
     * for APPROVE and DECLINE.
     */
    private var waiting by mutableStateOf<DeviceInfo?>(null)

    /**
     * Text typed in the delete confirmation; it is reset to empty each time DELETE CLOUD DATA
     * opens the dialog.
     */
    private var deleteWord by mutableStateOf("")
    /**
     * Seeded with this device's current name when DEVICES opens; the field keeps at most 40
     * characters.
     */
    private var renameTo by mutableStateOf("")

    /**
     * The settings stored in the cloud, or null when there are none or before they are loaded.
     */
    private var cloudSettings by mutableStateOf<CloudSettings?>(null)
    /**
     * Becomes true only after a settings read succeeds, so a null cloudSettings can read as NONE
     * YET rather than not loaded; a failed read changes neither field.
     */
    private var settingsLoaded by mutableStateOf(false)

    /**
     * Opens straight to the saves list, then asks the cloud for this ROM's head. A ROM that
     * localGame does not recognise ends the query with null, which is handled like a game with no
     * cloud save.
     */
    fun openGame(rom: File) { page = Page.SAVES; Cloud.query({ e ->
        val g = Cloud.localGame(activity, rom) ?: return@query null
        // Only this head request can fail with a reason; that reason goes to the error line and
        // the user stays on SAVES.
        e.api.head(g.gameKey)
    }) { h, reason ->
        error = reason?.let { reasonText(it) }
        // With a head the page moves on to GAME and starts loading its versions; with neither a
        // head nor a reason, the user is told this game has no cloud save yet.
        if (h != null) {
            game = h; versions = null; page = Page.GAME; loadVersions(h)
        } else if (reason == null) error = tr("This game has no save in the cloud yet")
    } }

    /**
     * Shows a ticket obtained elsewhere on the code page and resets the ended flag; unlike newCode
     * it does not start polling here.
     */
    internal fun previewCode(t: LinkTicket, full: Boolean = false) {
        ticket = t; ticketEnded = false; ticketFull = full; page = Page.CODE
    }

    /**
     * Returns no rows where the cloud isn't available, so the section disappears from the main
     * list; otherwise it initialises Cloud before reading status, so the ON/OFF value reflects
     * signed-in state.
     */
    internal fun homeRows(open: () -> Unit): List<SettingRow> {
        if (!Cloud.available(activity)) return emptyList()
        Cloud.init(activity)
        val st = Cloud.status
        return listOf(
            SettingRow(
                tk("CLOUD SYNC"),
                tk(if (st.signedIn) "ON" else "OFF"),
                badge = NewFeatures.badge("cloud_sync"),
                subtitle = "Your saves on every device, invite only",
                opensPage = true,
            ) { page = Page.HOME; open() },
        )
    }

    /**
     * Header text for the current page; GAME falls back to the generic title when no game is
     * picked, and FRIENDS defers to the friends pages.
     */
    fun title(): String? = when (page) {
        Page.HOME, Page.CODE -> tk("CLOUD SYNC")
        Page.ADD_DEVICE -> tk("ADD A DEVICE")
        Page.SAVES -> tk("CLOUD SAVES")
        Page.GAME -> game?.title ?: tk("CLOUD SAVES")
        Page.DEVICES -> tk("DEVICES")
        Page.FRIENDS -> friendsPages.title()
    }
    /** Steps back out of pickers, confirms and pages; false only on the home page. */
    fun back(): Boolean {
        // Any back press clears the shared error, even one that only closes a picker.
        error = null
        // Order matters: a picker or confirmation open over any page is closed first, so one press
        // never both closes an overlay and changes the page.
        when {
            picker != null -> picker = null
            confirm != null -> confirm = null
            // A game's versions return to the saves list, not to the cloud home page.
            page == Page.GAME -> page = Page.SAVES
            // If the friends pages handle the press the page stays FRIENDS; if not, the when goes
            // on to the else branch and returns HOME.
            page == Page.FRIENDS && friendsPages.back() -> Unit
            // Returning false tells the host the cloud section has nothing left to close.
            page == Page.HOME -> return false
            else -> { ticket = null; page = Page.HOME }
        }
        return true
    }

    /** Draws the current page. While signed out every page except [Page.CODE]
     *  shows the sign-in page; [Page.HOME] shows the first-sync page while a
     *  first sync is pending and the account page otherwise. */

    @Composable
fun Content(m: GbaTextMetrics, small: GbaTextMetrics) {

        // Read once per composition so the signed-in check and the first-sync check below see the
        // same status.
        val s = Cloud.status
        // Read so the content recomposes when the cloud state changes.
        @Suppress("UNUSED_VARIABLE") val anim = Cloud.generation

        // The code, sign-in, add-device and first-sync pages scroll the whole
        // card column; the other pages don't.
        val needsCardScroll = page == Page.CODE || !s.signedIn ||
            page == Page.ADD_DEVICE ||
            (page == Page.HOME && Cloud.firstSyncPending())
        // Only the pages that can grow taller than the screen get a scroll state; the list pages
        // rely on their own grouped rows.
        val cardMod = if (needsCardScroll)
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
        else Modifier.fillMaxWidth()
        Column(
            modifier = cardMod,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // CODE is tested before the signed-in check and every other page after it, so while
            // signed out any page but CODE shows the sign-in page; HOME is the only page left to
            // reach the first-sync test.
            when {
                page == Page.CODE -> CodePage(m, small)
                !s.signedIn       -> SignInPage(m, small)
                page == Page.ADD_DEVICE -> AddDevicePage(m, small)
                page == Page.SAVES -> SavesPage(m, small)
                page == Page.GAME -> GamePage(m, small)
                page == Page.DEVICES -> DevicesPage(m, small)
                page == Page.FRIENDS -> friendsPages.Content(m, small)
                Cloud.firstSyncPending() -> FirstSyncPage(m, small)
                else              -> AccountPage(m, small)
            }
        }
    }

    /**
     * The second-factor step: a six-digit field for the authenticator code and CANCEL/OK buttons.
     * CANCEL drops the pending factor; OK sends the code and, once it is accepted, finishes the sign-in.
     */
    @Composable
    private fun SecondFactorPage(metrics: GbaTextMetrics, panel: GbaTextMetrics) {
        PageHint(tr("This account has an authenticator app. Type the 6-digit code it shows now."),
            metrics, panel)
        OptionListWindow(metrics, Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(metrics.u * 4f),
                verticalArrangement = Arrangement.spacedBy(metrics.u * 4f),
                horizontalAlignment = Alignment.Start) {
                // Keeps digits only and at most six of them, so pasting "12a3456789" leaves
                // "123456"; each edit also clears the last error.
                OptionTextField(
                    value = code,
                    onValueChange = { typed ->
                        code = typed.filter { it.isDigit() }.take(6)
                        error = null
                    },
                    m = metrics,
                    label = "123456",
                    isNumber = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(metrics.u * 4f),
                    verticalAlignment = Alignment.Top) {
                    // CANCEL drops the pending factor, so SignInPage goes back to the normal
                    // sign-in buttons on the next draw.
                    OptionButton(tk("CANCEL"), metrics,
                        onClick = {
                            Cloud.cancelSecondFactor()
                            code = ""
                            error = null
                        },
                        active = !busy)
                    // OK is active only with exactly six digits and no check running.
                    OptionButton(tk(if (busy) "CHECKING…" else "OK"), metrics,
                        onClick = {
                            busy = true
                            Cloud.finishSecondFactor(code) { failure ->
                                busy = false
                                error = failure?.let {
                                    // REFUSED here means the code did not match, which gets its
                                    // own message; other reasons use the shared reason text.
                                    if (it == CloudException.Reason.REFUSED) tr("That code didn't work. Type the one it shows now.")
                                    else reasonText(it)
                                }
                                // On success the typed code is cleared and afterSignIn(null)
                                // starts the library sync.
                                if (failure == null) {
                                    code = ""
                                    afterSignIn(null)
                                }
                            }
                        },
                        value = true,
                        active = !busy && code.length == 6)
                }
                // The error is drawn uppercased, up to three lines, under the buttons.
                error?.let { GbaText(it.uppercase(), OptionColors.value, OptionColors.valueShadow, panel, maxLines = 3) }
            }
        }
    }

    @Composable
    private fun SignInPage(m: GbaTextMetrics, small: GbaTextMetrics) {
        // While a second factor is pending it replaces the whole sign-in page.
        if (Cloud.secondFactor != null) { SecondFactorPage(m, small); return }
        // The scope lives as long as this page's composition and is used to run the suspending
        // Google account picker.
        val scope = rememberCoroutineScope()
        PageHint(tr("Keep every game's save in the cloud and pick up where you left off on any device. Cloud sync is invite only while it's tested."), m, small)
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            Column(Modifier.padding(4 * m.u), verticalArrangement = Arrangement.spacedBy(4 * m.u)) {
                // google sign-in only where it can work
                if (GoogleSignIn.possible(Cloud.endpoints().webClientId)) {
                    // busy is set before launching; every branch of signInWithGoogle clears it
                    // again, including a cancelled pick.
                    OptionButton(tk(if (busy) "SIGNING IN…" else "SIGN IN WITH GOOGLE"), m, value = true, active = !busy, modifier = Modifier.fillMaxWidth(), onClick = { error = null; busy = true; scope.launch { signInWithGoogle(this@CloudSettingsPages) } })
                }
                // the no-keyboard path
                OptionButton(tk("USE A CODE"), m, active = !busy, modifier = Modifier.fillMaxWidth(), onClick = { newCode() })
                // The code route needs no keyboard and no Google account, which is why it is
                // always offered even when the Google button is hidden.
                GbaText(tr("A code works without a keyboard or a Google account: scan it with your phone, or type it on a device that's already signed in."), metrics = small, color = OptionColors.muted, shadow = OptionColors.mutedShadow, modifier = Modifier.padding(horizontal = small.u * 4))
                error?.let { GbaText(it.uppercase(), metrics = small, color = OptionColors.value, shadow = OptionColors.valueShadow, modifier = Modifier.padding(horizontal = small.u * 4)) }
            }
        }
    }

    /** Google sign-in: the account picker's ID token signs in to the cloud; a cancel just stops. */
    private suspend fun signInWithGoogle(pages: CloudSettingsPages) {
        // The picker answers with a token, a cancel or unavailable; only a token goes on to the
        // cloud sign-in.
        when (val r = GoogleSignIn.pick(pages.activity, Cloud.endpoints().webClientId)) {
            is GoogleSignIn.Result.Token -> Cloud.signInWithGoogle(pages.activity, r.idToken) { why ->
                pages.busy = false
                // A failed cloud sign-in shows its reason; afterSignIn returns at once when given
                // one.
                pages.error = why?.let { reasonText(it) }
                pages.afterSignIn(why)
            }
            // A cancel clears busy without showing any error.
            GoogleSignIn.Result.Cancelled -> pages.busy = false
            GoogleSignIn.Result.Unavailable -> {
                pages.busy = false
                // Unavailable sends the user to the code route with a message.
                pages.error = tr("Google sign-in isn't available here. USE A CODE instead.")
            }
        }
    }

    // ==== the link-code sign-in ====
    // Requests a code and polls until the sign-in lands or the ticket ends.

    private fun newCode() {
        // Clears any earlier ticket and its flags before asking, so the code page shows GETTING A
        // CODE until startLink answers.
        error = null; ticketEnded = false; ticketFull = false
        ticket = null; page = Page.CODE
        // No ticket means the request failed: the code page shows the reason, or the generic ended
        // text, with a NEW CODE button. A ticket starts its own polling thread.
        Cloud.startLink(activity) { t, fail ->
            ticket = t
            if (t == null) { error = fail?.let { reasonText(it) }; ticketEnded = true }
            else startPolling(t)
        }
    }

    /**
     * Each ticket gets its own thread, and the loop runs only while that ticket is still the
     * current one and the code page is still shown.
     */
    private fun startPolling(t: LinkTicket) {
        val worker = Thread({
            while (ticket === t && page == Page.CODE) {
                // The first poll comes three seconds after the code appears, and each later one
                // three seconds after the previous answer.
                Thread.sleep(3_000)
                if (ticket !== t || page != Page.CODE) break // backed out, or a newer code took over
                // The latch turns the callback-style poll into a blocking wait on this worker
                // thread.
                val done = CountDownLatch(1)
                var state: CloudAuth.LinkState? = null
                Cloud.pollLink(t) { state = it; done.countDown() }
                // After 30 seconds without an answer state is still null, which counts as
                // unanswered and the loop polls again.
                done.await(30, TimeUnit.SECONDS)
                // Answers are applied on the UI thread, and each branch checks the ticket again
                // because a new code may have replaced it while the post waited.
                activity.runOnUiThread {
                    when (state) {
                        // DONE drops the ticket, returns to HOME and runs the after-sign-in sync.
                        CloudAuth.LinkState.DONE -> if (ticket === t) { ticket = null; page = Page.HOME; afterSignIn(null) }
                        // An expired or declined ticket shows the ended text and the NEW CODE
                        // button.
                        CloudAuth.LinkState.EXPIRED, CloudAuth.LinkState.DECLINED -> if (ticket === t) ticketEnded = true
                        // Example: FULL, then PENDING, then DONE shows the no-room text, hides it
                        // again, and finally signs in.
                        CloudAuth.LinkState.FULL -> if (ticket === t) ticketFull = true
                        CloudAuth.LinkState.PENDING -> if (ticket === t) ticketFull = false
                        null -> {}
                    }
                }
                // keep polling while the ticket is pending, full or unanswered; any other reply ends it
                if (state == CloudAuth.LinkState.PENDING || state == CloudAuth.LinkState.FULL || state == null) continue
                // DONE, EXPIRED and DECLINED end the thread here.
                return@Thread
            }
        }, "garromex-cloud-link")
        // As a daemon the poller does not keep the process alive on its own.
        worker.isDaemon = true
        worker.start()
    }

    /**
     * Preview of the first sync; null shows the loading text, and afterSignIn resets it so the
     * next first-sync page computes a fresh preview.
     */
    private var firstSync by mutableStateOf<Cloud.FirstSync?>(null)

    // Shows the link code with its QR code, or the state of the ticket when there is none to show.
    @Composable
    private fun CodePage(m: GbaTextMetrics, small: GbaTextMetrics) {
        // A local copy so the null check below holds for the whole draw.
        val ticket = this.ticket
        PageHint(tr("On your phone, scan this or open garromex.com/link and sign in. Or on a signed-in GarroMex, open CLOUD SYNC > ADD A DEVICE and type the code."), m, small)
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            Column(
                Modifier.fillMaxWidth().padding(m.u * 4f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A live ticket shows its QR code for the ticket URL and the code in large text.
                if (ticket != null && !ticketEnded) {
                    CoopQrCode(ticket.url, m)
                    Spacer(Modifier.height(m.u * 4f))
                    GbaText(
                        ticket.code,
                        OptionColors.value,
                        OptionColors.valueShadow,
                        rememberGbaTextMetrics(2.5f),
                    )
                    // While the last answer was FULL, the "no room" text replaces the waiting
                    // line.
                    if (ticketFull) {
                        GbaText(
                            tr("YOUR ACCOUNT HAS NO ROOM FOR ANOTHER DEVICE. REMOVE ONE UNDER DEVICES ON THE WEB AND THIS ONE SIGNS IN BY ITSELF."),
                            OptionColors.value,
                            OptionColors.valueShadow,
                            small,
                            maxLines = 3,
                        )
                    } else {
                        GbaText(
                            tr("WAITING FOR YOUR OK\u2026"),
                            OptionColors.muted,
                            OptionColors.mutedShadow,
                            small,
                        )
                    }
                } else if (ticketEnded) {
                    // The error from a failed startLink takes the place of the generic ended text.
                    val error = this@CloudSettingsPages.error
                    GbaText(
                        if (error != null) error.uppercase(Locale.ROOT) else tr("THIS CODE ENDED. GET A NEW ONE."),
                        OptionColors.value,
                        OptionColors.valueShadow,
                        small,
                        maxLines = 3,
                    )
                    Spacer(Modifier.height(m.u * 4f))
                    // remember keeps one click lambda for this object across recompositions.
                    OptionButton(
                        tk("NEW CODE"),
                        m,
                        remember(this) { { newCode() } },
                        active = true,
                    )
                } else {
                    // No ticket and not ended means startLink has not answered yet.
                    GbaText(
                        tr("GETTING A CODE\u2026"),
                        OptionColors.muted,
                        OptionColors.mutedShadow,
                        small,
                    )
                }
            }
        }
    }

    // Runs after a sign-in attempt. A non-null reason means it failed and nothing changes;
    // otherwise the library is synced unless a first sync is still pending.
    private fun afterSignIn(why: CloudException.Reason?) {
        // Nothing is reset on failure, so the page the user was on stays as it was.
        if (why != null) return
        // Clears the old preview before the host is told about the change.
        firstSync = null
        changed()
        // When a first sync is pending, the home page shows FirstSyncPage instead and nothing is
        // synced until START SYNC.
        if (!Cloud.firstSyncPending()) Cloud.syncLibrary(activity, library())
    }

        @Composable
        private fun FirstSyncPage(heading: GbaTextMetrics, body: GbaTextMetrics) {
            // Work out what the first sync would do, before anything moves.
            LaunchedEffect(Unit) {
                // The preview runs once each time this page enters composition; its callback fills
                // firstSync, or the error line when the preview fails.
                Cloud.previewFirstSync(activity, library()) { sync, reason ->
                    firstSync = sync
                    error = reason?.let { reasonText(it) }
                }
            }
            PageHint(
                tr("Before anything moves, here is what your first sync on this device will do. Nothing is overwritten: where a game differs here and in the cloud, you pick when it starts."),
                heading, body,
            )
            OptionListWindow(heading, Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(heading.u * 4),
                    verticalArrangement = Arrangement.spacedBy(heading.u * 3),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Until the preview arrives this box shows the error, or the looking text.
                    val sync = firstSync
                    if (sync == null) {
                        GbaText(
                            text = error?.uppercase() ?: tr("LOOKING AT YOUR GAMES…"),
                            color = OptionColors.muted, shadow = OptionColors.mutedShadow,
                            metrics = body, maxLines = 3,
                        )
                    } else {
                        // up, down, same and differ are counts of games, each shown on its own
                        // labelled line.
                        GbaText(
                            text = tr("GOING UP TO THE CLOUD: {0}", sync.up),
                            color = OptionColors.label, shadow = OptionColors.labelShadow,
                            metrics = heading,
                        )
                        GbaText(
                            text = tr("COMING DOWN FROM THE CLOUD: {0}", sync.down),
                            color = OptionColors.label, shadow = OptionColors.labelShadow,
                            metrics = heading,
                        )
                        GbaText(
                            text = tr("ALREADY THE SAME: {0}", sync.same),
                            color = OptionColors.label, shadow = OptionColors.labelShadow,
                            metrics = heading,
                        )
                        // A nonzero count of differing games is drawn in the value colour to catch
                        // the eye; zero stays in the label colour.
                        GbaText(
                            text = tr("DIFFERENT, YOU PICK WHEN EACH STARTS: {0}", sync.differ),
                            color = if (sync.differ > 0) OptionColors.value else OptionColors.label,
                            shadow = if (sync.differ > 0) OptionColors.valueShadow else OptionColors.labelShadow,
                            metrics = heading,
                        )
                        GbaText(
                            text = tr("A save that comes down is backed up here first."),
                            color = OptionColors.muted, shadow = OptionColors.mutedShadow,
                            metrics = body, maxLines = 2,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(heading.u * 4),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // NOT NOW leaves the cloud section through the host, and the first
                            // sync stays pending.
                            OptionButton(tk("NOT NOW"), heading, onClick = leave)
                            // changed() runs at once and again when the first sync reports back,
                            // so the host redraws both when the sync starts and when it ends.
                            OptionButton(
                                label = tk("START SYNC"), metrics = heading, value = true,
                                onClick = {
                                    Cloud.confirmFirstSync(activity, library()) { changed() }
                                    changed()
                                },
                            )
                        }
                    }
                }
            }
            // Cloud settings only replace these once the user confirms.
            LaunchedEffect(Unit) { loadSettings() }
            // A second window for cloud settings, loaded by its own effect.
            Spacer(Modifier.height(heading.u * 4))
            OptionListWindow(heading, Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(heading.u * 4),
                    verticalArrangement = Arrangement.spacedBy(heading.u * 3),
                    horizontalAlignment = Alignment.Start,
                ) {
                    GbaText(
                        tr("SETTINGS"), OptionColors.label, OptionColors.labelShadow, heading,
                    )
                    val settings = cloudSettings
                    // With settings present it names the device that sent them and how long ago,
                    // in lowercase.
                    GbaText(
                        text = if (settings != null) {
                            tr(
                                "Settings from {0}, {1}: take them here before your saves if you like.",
                                settings.deviceName,
                                ago(settings.updatedAt).lowercase(),
                            )
                        } else {
                            tr("No settings in the cloud yet")
                        },
                        color = OptionColors.muted, shadow = OptionColors.mutedShadow,
                        metrics = body,
                        maxLines = 3,
                    )
                    (error ?: notice)?.let {
                        // Error takes precedence over notice, so a "settings sent" notice stays
                        // hidden while an error is set.
                        GbaText(
                            it.uppercase(), OptionColors.value, OptionColors.valueShadow,
                            body, maxLines = 3,
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(heading.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Disabled until settings exist; it only opens the confirmation, and the
                        // import happens in Overlays.
                        OptionButton(
                            label = tk("USE CLOUD SETTINGS"), metrics = heading,
                            active = settings != null,
                            onClick = {
                                settings?.let { confirm = Confirm.UseSettings(it) }
                            },
                        )
                        // Also only asks first, through the same SendSettings confirmation that
                        // the account page uses.
                        OptionButton(
                            label = tk("SEND MY SETTINGS"), metrics = heading,
                            onClick = { confirm = Confirm.SendSettings },
                        )
                    }
                }
            }
        }

    @Composable
    private fun AccountPage(m: GbaTextMetrics, small: GbaTextMetrics) {
        // Status and prefs are read on each draw, so toggles show their new value as soon as
        // changed() triggers a redraw.
        val status = Cloud.status
        val p = prefs()
        // On each entry to the page: the backup count (kept only if non-null), then the account,
        // then the cloud settings.
        LaunchedEffect(Unit) {
            Cloud.query({ it.api.keepVersions() }) { keep, _ ->
                if (keep != null) this@CloudSettingsPages.keep = keep
            }
            loadAccount()
            loadSettings()
        }
        // The header window with the account email, this device and the sync status.
        OptionListWindow(m, Modifier.fillMaxWidth().padding(bottom = m.u * 4)) {
            accountPageContent(m, status, small, this@CloudSettingsPages, p)
        }
        // Rebuilt on every draw from current state; each click handler reads prefs at click time
        // through p.
        val rows = listOf(
            groupTitle(tk("SAVES")),

            SettingRow(tk("SYNC SAVES"), if (p.cloudSyncSaves) tk("ON") else tk("OFF"),
                subtitle = "Off: nothing moves; you stay signed in",
                onClick = {
                    p.cloudSyncSaves = !p.cloudSyncSaves; changed()
                    if (p.cloudSyncSaves) Cloud.syncLibrary(activity, library())
                }),

            SettingRow(tk("CLOUD SAVES"), heads?.size?.toString(),
                subtitle = "Every game in the cloud and its older saves",
                opensPage = true, onClick = {
                    page = Page.SAVES; loadHeads()
                }),

            SettingRow(tk("BACKUPS PER GAME"), keep.toString(),
                subtitle = "Older saves the cloud keeps for each game",
                onClick = { picker = Picker.Keep }),

            SettingRow(tk("SAVES STORED"), tr("{0} OF {1}", account.saveCount, account.maxSaves),
                subtitle = "Every game's save and its older copies; past this, the oldest copies go",
                onClick = { loadAccount() }),
            SettingRow(tk("CLOUD SPACE"), tr("{0} OF {1}", mb(account.usedBytes), mb(account.maxBytes)),
                subtitle = "Your saves and their older copies",
                onClick = { loadAccount() }),

            SettingRow(tk("ACHIEVEMENTS"), if (p.cloudAchievements) tk("ON") else tk("OFF"),
                subtitle = "Each game's RetroAchievements go up beside its save, to see on the web",
                onClick = {
                    p.cloudAchievements = !p.cloudAchievements
                    changed()
                }),

            SettingRow(tk("COVERS"), if (p.cloudCovers) tk("ON") else tk("OFF"),
                subtitle = "Each game's cover from your library goes up beside its save, to see on the web",
                badge = NewFeatures.badge("cloud_covers"),
                onClick = {
                    p.cloudCovers = !p.cloudCovers
                    changed()
                    if (p.cloudCovers) Cloud.syncLibrary(activity, library())
                }),

            SettingRow(tk("MOBILE DATA"), if (p.cloudMobileData == 2) tk("OFF") else tk("ON"),
                subtitle = "Off: saves wait for Wi-Fi",
                onClick = {
                    p.cloudMobileData = if (p.cloudMobileData == 2) 0 else 2
                    changed()
                }),

            groupTitle(tk("SETTINGS")),
            SettingRow(tk("SEND MY SETTINGS"), null,
                subtitle = "This device's settings, buttons, hotkeys and cheats, for your other devices",
                onClick = { confirm = Confirm.SendSettings }),
            SettingRow(tk("USE CLOUD SETTINGS"),
                cloudSettings?.let { ago(it.updatedAt) } ?: if (settingsLoaded) tk("NONE YET") else null,
                subtitle = cloudSettings?.let { "From ${it.deviceName}: every setting here becomes theirs" }
                    ?: "Send them from another device first",
                onClick = {
                    cloudSettings?.let { confirm = Confirm.UseSettings(it) }
                }),

            groupTitle(tk("FRIENDS")),
            SettingRow(tk("FRIENDS"), null,
                subtitle = "Add friends by code, see what they show, trade Pokémon",
                opensPage = true, onClick = { page = Page.FRIENDS; friendsPages.open() }),

            groupTitle(tk("DEVICES")),
            SettingRow(tk("DEVICES"), devices?.count { !it.revoked }?.toString(),
                subtitle = "Rename this one, remove one you don't use",
                opensPage = true, onClick = {
                    page = Page.DEVICES; renameTo = Cloud.deviceName(activity); loadDevices()
                }),
            SettingRow(tk("ADD A DEVICE"), null,
                subtitle = "Type the code another device shows",
                opensPage = true, onClick = { code = ""; waiting = null; page = Page.ADD_DEVICE }),

            groupTitle(tk("ACCOUNT")),
            SettingRow(
                tk("PLAN"),
                when (account.plan) {
                    "free" -> tk("FREE PLAN")
                    "basic" -> tk("BASIC PLAN")
                    else -> account.plan.uppercase()
                },
                subtitle = account.until?.let {
                    // The plan row shows fixed labels for "free" and "basic" and the raw plan name
                    // uppercased otherwise. The day count rounds up a partial day: 36 hours left
                    // gives 1 + 1 = 2 days, and a passed end date not yet marked expired gives at
                    // least 1.
                    if (account.expired) "Ended: your saves stay in the cloud to download"
                    else "Ends in ${((it - System.currentTimeMillis()) / 86_400_000 + 1).coerceAtLeast(1)} days"
                } ?: "Your cloud space, saves and devices",
                onClick = { loadAccount() }),
            SettingRow(tk("SIGN OUT"), null,
                subtitle = "Your saves on this device stay",
                onClick = { confirm = Confirm.SignOut }),
            SettingRow(tk("DELETE CLOUD DATA"), null,
                subtitle = "Every save in the cloud, and the account",
                onClick = { deleteWord = ""; confirm = Confirm.Delete }),
        )
        // Loads devices as well, so the DEVICES row can show how many are not revoked.
        LaunchedEffect(Unit) { loadDevices() }
        OptionListWindow(m, Modifier.fillMaxWidth()) {
            // Each row's click runs the onClick of the same index in rows.
            GroupedRows(rows, m, -1, { rows[it].onClick() })
        }
    }

    /** Account page content: the signed-in account, this device, the sync status and a sync button. */
    @Composable
    private fun accountPageContent(
        metrics: GbaTextMetrics,
        status: Cloud.Status,
        syncRowMetrics: GbaTextMetrics,
        pages: CloudSettingsPages,
        prefs: Prefs
    ) {
        // Multiplied by the metric unit for horizontal padding and the button row spacing.
        val pad = 4
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(horizontal = metrics.u * pad, vertical = metrics.u * 2)
        ) {
            GbaText(
                tr("SIGNED IN AS"), OptionColors.label, OptionColors.labelShadow,
                metrics
            )
            // Falls back to a generic label when the status has no email.
            GbaText(
                (status.email ?: tr("YOUR ACCOUNT")).uppercase(Locale.ROOT), OptionColors.value,
                OptionColors.valueShadow, metrics
            )
            GbaText(
                tr("THIS DEVICE: {0}", status.deviceName.uppercase(Locale.ROOT)), OptionColors.muted,
                OptionColors.mutedShadow, syncRowMetrics
            )
            // A sync problem is shown in the value colour, other states muted; statusLine gives
            // the text.
            GbaText(
                pages.statusLine(),
                if (status.problem != null) OptionColors.value else OptionColors.muted,
                if (status.problem != null) OptionColors.valueShadow else OptionColors.mutedShadow,
                syncRowMetrics, maxLines = 3
            )

            Row(
                modifier = Modifier.padding(vertical = metrics.u * pad),
                horizontalArrangement = Arrangement.spacedBy(metrics.u * pad),
                verticalAlignment = Alignment.Top
            ) {
                // SYNC NOW stays pressable even while a sync runs; value is true only when idle
                // with save sync on.
                OptionButton(
                    label = tk(if (status.busy) "SYNCING…" else "SYNC NOW"),
                    metrics = metrics,
                    onClick = { Cloud.syncLibrary(pages.activity, pages.library()) },
                    active = true,
                    value = !status.busy && prefs.cloudSyncSaves
                )
            }
        }
    }

    // Add-device page: enter the code shown on the new device, look it up, then
    // approve or decline the device that is waiting with that code.
    @Composable
    private fun AddDevicePage(metrics: GbaTextMetrics, mutedMetrics: GbaTextMetrics) {
        PageHint(
            tr("On the new device, open CLOUD SYNC and pick USE A CODE. Type the code it " +
                "shows here. Only approve a code that's on your own device's screen right now."),
            metrics, mutedMetrics)
        OptionListWindow(
            metrics,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier.padding(metrics.u * 4),
                verticalArrangement = Arrangement.spacedBy(metrics.u * 4),
            ) {
                // A local copy so the else branch can read the waiting device without a null
                // check.
                val waitingDevice = waiting
                if (waitingDevice == null) {
                    // Uppercased and cut to nine characters, room for eight letters or digits and
                    // one dash, e.g. "ABCD-1234".
                    OptionTextField(
                        value = code,
                        onValueChange = remember(this@CloudSettingsPages) {
                            {
                                value: String ->
                                code = value.uppercase().take(9)
                                error = null
                            }
                        },
                        m = metrics,
                        label = "XXXX-XXXX",
                    )
                    // The lookup needs exactly eight letters or digits; the dash doesn't count.
                    val typed = code.count { it.isLetterOrDigit() }
                    // LOOK UP is active only with exactly eight letters or digits typed and no
                    // lookup running.
                    OptionButton(
                        tk(if (busy) "LOOKING…" else "LOOK UP"),
                        metrics,
                        onClick = remember(this@CloudSettingsPages) {
                            {
                                // The handler reads code when it runs, so the remembered lambda
                                // still sends the latest text.
                                busy = true
                                Cloud.lookUpLink(code) { found, failure ->
                                    busy = false
                                    // found may be null; then the field stays and the error
                                    // explains why.
                                    waiting = found
                                    // Any other failure uses the shared reason text; success
                                    // clears the error.
                                    error = if (failure == null) null
                                        // REFUSED means no device is waiting with this code.
                                        else if (failure == CloudException.Reason.REFUSED)
                                            tr("No device is waiting with that code")
                                        else reasonText(failure)
                                }
                            }
                        },
                        value = true,
                        active = !busy && typed == 8,
                    )
                } else {
                    // Shows who is asking before the user answers.
                    GbaText(tr("THIS DEVICE WANTS TO JOIN YOUR CLOUD"), OptionColors.label, OptionColors.labelShadow, metrics)
                    GbaText(waitingDevice.name.uppercase(), OptionColors.value, OptionColors.valueShadow, metrics)
                    // A null model or an empty version is left out; a model "X" with version "2.1"
                    // reads "X  GarroMex 2.1".
                    val detail = listOfNotNull(
                        waitingDevice.model,
                        waitingDevice.appVersion.takeIf { it.isNotEmpty() }?.let { "GarroMex $it" },
                    ).joinToString("  ")
                    // Muted detail line under the device name.
                    GbaText(detail, OptionColors.muted, OptionColors.mutedShadow, mutedMetrics)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(metrics.u * 4),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // DECLINE ignores whatever the answer callback reports and always clears
                        // the request and returns home.
                        OptionButton(
                            tk("DECLINE"),
                            metrics,
                            onClick = remember(this@CloudSettingsPages) {
                                {
                                    Cloud.answerLink(code, false) {
                                        waiting = null
                                        code = ""
                                        page = Page.HOME
                                    }
                                }
                            },
                        )
                        // APPROVE leaves the page only on success; on failure the device stays on
                        // screen with the error, so the user can try again.
                        OptionButton(
                            tk("APPROVE"),
                            metrics,
                            onClick = remember(this@CloudSettingsPages) {
                                {
                                    Cloud.answerLink(code, true) { failure ->
                                        error = failure?.let { reasonText(it) }
                                        if (failure == null) {
                                            waiting = null
                                            code = ""
                                            page = Page.HOME
                                        }
                                    }
                                }
                            },
                            value = true,
                        )
                    }
                }
                // Drawn under both states, so lookup and approve errors share this line.
                error?.let {
                    GbaText(it.uppercase(), OptionColors.value, OptionColors.valueShadow, mutedMetrics, maxLines = 3)
                }
            }
        }
    }

    @Composable
    private fun SavesPage(compact: GbaTextMetrics, body: GbaTextMetrics) {
        // Reloads the heads each time this page enters composition.
        LaunchedEffect(Unit) { loadHeads() }
        val list = heads
        // Sync tags keyed by local ROM path; a CONFLICT tag gives the row its badge.
        val tags = Cloud.tags
        OptionListWindow(compact, Modifier.fillMaxWidth()) {
            when {
                // Null heads show the last error, or LOADING when there is none.
                list == null -> GbaText(error?.uppercase() ?: tr("LOADING…"), modifier = Modifier.padding(compact.u * 4), color = OptionColors.muted, shadow = OptionColors.mutedShadow, metrics = body, maxLines = 3)
                list.isEmpty() -> GbaText(tr("NO SAVES IN THE CLOUD YET"), modifier = Modifier.padding(compact.u * 4), color = OptionColors.muted, shadow = OptionColors.mutedShadow, metrics = body)
                else -> {
                    // Most recently updated first.
                    val rows = list
                        .sortedByDescending { it.updatedAt }
                        .map { h ->
                            val here = Cloud.romForKey(h.gameKey)
                            // A conflict needs a local ROM for this key whose path is tagged
                            // CONFLICT.
                            val conflict = here != null && tags[here.absolutePath] == Cloud.Tag.CONFLICT
                            // Missing parts are dropped from the subtitle, e.g. "From X · 2:05
                            // played · 3/10 achievements"; a game with no local ROM also gets "Not
                            // on this device".
                            SettingRow(
                                label = h.title.ifBlank { tk("A GAME") },
                                value = ago(h.updatedAt),
                                labelBadge = if (conflict) tk("CONFLICT") else null,
                                onClick = {
                                    game = h; versions = null; page = Page.GAME; loadVersions(h)
                                },
                                subtitle = listOfNotNull(
                                    tr("From {0}", h.deviceName),
                                    playTime(h.summary?.playMinutes),
                                    achievementCounts[h.gameKey]
                                        ?.counts?.let { tr("{0}/{1} achievements", it.unlocked, it.total) },
                                    if (here == null) tr("Not on this device") else null,
                                ).joinToString(separator = " · "),
                                alwaysSubtitle = true)
                        }
                    // Tapping a row opens that game's versions.
                    GroupedRows(rows, compact, -1, { rows[it].onClick() })
                }
            }
        }
    }

    @Composable
    private fun GamePage(compact: GbaTextMetrics, body: GbaTextMetrics) {
        // Without a picked game the page draws nothing.
        val h = game ?: return
        // Versions are listed in the order the server sends them; this hint tells the user that is
        // newest first.
        PageHint(tr("The newest save is first. RESTORE makes an older one the newest, on every device; the one it replaces stays here. Conflict copies are kept {0} days.", 30), compact, body)
        // An error takes precedence over a notice.
        (error ?: notice)?.let {
            GbaText(it.uppercase(), modifier = Modifier.padding(bottom = compact.u * 4),
                color = OptionColors.value, shadow = OptionColors.valueShadow, metrics = body, maxLines = 3)
        }
        // Null versions show LOADING, an empty list shows no rows.
        val list = versions
        OptionListWindow(compact, Modifier.fillMaxWidth()) {
            if (list == null) GbaText(tr("LOADING…"), modifier = Modifier.padding(compact.u * 4), color = OptionColors.muted, shadow = OptionColors.mutedShadow, metrics = body)
            else {
                // Each version row's label is its age, and the version matching the head's id is
                // marked NEWEST.
                val rows = list.map { v ->
                    SettingRow(
                        label = ago(v.createdAt),
                        value = if (v.id == h.versionId) tk("NEWEST") else null,
                        labelBadge = when {
                            // Only one badge shows, checked in this order: a pinned conflict copy
                            // reads CONFLICT, and a pinned restored one reads PINNED.
                            v.kind == VersionKind.CONFLICT -> tk("CONFLICT")
                            v.pinned -> tk("PINNED")
                            v.kind == VersionKind.RESTORED -> tk("RESTORED")
                            v.kind == VersionKind.UPLOADED -> tk("UPLOADED")
                            v.kind == VersionKind.EDITED -> tk("EDITED")
                            else -> null
                        },
                        onClick = { picker = Picker.Version(v) },
                        subtitle = listOfNotNull(
                            tr("From {0}", v.deviceName),
                            playTime(v.summary?.playMinutes),
                            v.summary?.badges?.let { tr("{0} badges", it) },
                        ).joinToString(separator = " · "))
                }
                // A tap opens the Version picker for that row.
                GroupedRows(rows, compact, -1, { rows[it].onClick() })
            }
        }
    }

        @Composable
    private fun DevicesPage(metrics: GbaTextMetrics, bodyMetrics: GbaTextMetrics) {
        // Reloads the device list each time this page enters composition.
        LaunchedEffect(Unit) { loadDevices() }
        OptionListWindow(metrics, Modifier.fillMaxWidth().padding(bottom = metrics.u * 4)) {
            Column(
                Modifier.padding(metrics.u * 4),
                verticalArrangement = Arrangement.spacedBy(metrics.u * 2),
                horizontalAlignment = Alignment.Start,
            ) {
                GbaText(tr("THIS DEVICE'S NAME"), color = OptionColors.label, shadow = OptionColors.labelShadow, metrics = metrics)
                // Names longer than 40 characters are cut as they are typed.
                OptionTextField(renameTo, { renameTo = it.take(40) }, m = metrics)
                // Active only for a non-blank name that differs from the current one; the trimmed
                // name is stored locally first, then sent, and the device list reloads whether or
                // not the server accepted it.
                OptionButton(
                    tk("SAVE NAME"), metrics = metrics,
                    active = renameTo.isNotBlank() && renameTo != Cloud.deviceName(activity),
                    onClick = {
                        prefs().cloudDeviceName = renameTo.trim()
                        // The server is told the new name together with the app version.
                        Cloud.query({ cloud -> cloud.api.renameDevice(renameTo.trim(), "1.7.1-beta.2") }) { _, reason ->
                            error = reason?.let(::reasonText); loadDevices()
                        }
                    },
                )
            }
        }
        // The error appears between the rename box and the device list.
        error?.let {
            GbaText(it.uppercase(), OptionColors.value,
                OptionColors.valueShadow, bodyMetrics, Modifier.padding(metrics.u * 4), 3)
        }
        // Rows are enabled only for active devices other than this one, so this device can't be
        // removed from this list.
        val thisId = Cloud.thisDeviceId()
        val deviceList = devices
        OptionListWindow(metrics, Modifier.fillMaxWidth()) {
            // Null devices mean the first load hasn't answered; a failed reload keeps the old
            // list.
            if (deviceList == null) {
                GbaText(tr("LOADING…"), color = OptionColors.muted, shadow = OptionColors.mutedShadow,
                    metrics = bodyMetrics, modifier = Modifier.padding(metrics.u * 4))
            } else {
                // Active devices first, then the most recently seen ones.
                val rows = deviceList.sortedWith(compareBy({ it.revoked }, { -(it.lastSeen ?: 0L) })).map { device ->
                    SettingRow(
                        label = device.name.ifBlank { device.model },
                        value = if (device.revoked) tk("REMOVED") else device.lastSeen?.let(::ago),
                        badge = if (device.did == thisId) tk("THIS DEVICE") else null,
                        enabled = !device.revoked && device.did != thisId,
                        subtitle = listOf(device.model, device.platform.uppercase(), device.appVersion)
                            .filter { it.isNotBlank() }.joinToString(" · "),
                        onClick = { confirm = Confirm.RemoveDevice(device) },
                    )
                }
                // A tap asks for confirmation before removing the device.
                GroupedRows(rows, metrics, -1, { i -> rows[i].onClick() })
            }
        }
    }

    /** The confirmations and flows drawn over the current option page. */
    @Composable
    fun Overlays(m: GbaTextMetrics, small: GbaTextMetrics) {
        // Only one picker can be open at a time.
        when (val p = picker) {
            is Picker.Version -> {
                // rom is this game's local ROM, or null if the game isn't on this device.
                val fh = game
                val rom = if (fh != null) Cloud.romForKey(fh.gameKey) else null
                val actions = buildList {
                    // RESTORE only for another version of this game, when its ROM is here.
                    if (fh != null && p.v.id != fh.versionId && rom != null) add("RESTORE")
                    // The label comes from the pinned state the version had when the picker
                    // opened.
                    add(if (p.v.pinned) "UNPIN" else "PIN")
                    add("USE FOR ANOTHER GAME")
                    add("SAVE TO DOWNLOADS")
                }
                // Each option is a raw token; actionLabel gives its visible text and onPick
                // matches on the token.
                OptionSelector(
                    title = ago(p.v.createdAt),
                    options = actions,
                    selected = "",
                    label = ::actionLabel,
                    m = m,
                    onPick = { a ->
                        when (a) {
                            "RESTORE" -> {
                                // Closes the picker first, then copies the version into the local
                                // ROM; only a Downloaded outcome clears the error.
                                picker = null
                                // Safe: the guard above made rom non-null.
                                Cloud.copyInto(activity, rom!!, fh!!.gameKey, p.v, null) { outcome ->
                                    error =
                                        if (outcome is CloudSync.Outcome.Downloaded) null
                                        else tr(
                                            "That didn't work. Try again in a moment.",
                                        )
                                }
                            }
                            "PIN", "UNPIN" -> {
                                picker = null
                                // This asks for the opposite of the pinned state captured when the
                                // picker opened. Success clears the error, and the versions reload
                                // either way.
                                Cloud.query(
                                    { it.api.setPinned(fh!!.gameKey, p.v, !p.v.pinned) },
                                    done = { _, reason ->
                                        error =
                                            if (reason == null) null else reasonText(reason)
                                        if (fh != null) loadVersions(fh)
                                    },
                                )
                            }
                            "USE FOR ANOTHER GAME" -> {
                                // Swaps this picker for the game chooser and keeps the same
                                // version.
                                picker = Picker.OtherGame(p.v)
                            }
                            "SAVE TO DOWNLOADS" -> {
                                // Hands the download to overlaysAction with the picked token.
                                picker = null
                                overlaysAction(this@CloudSettingsPages, p, fh, rom, a)
                            }
                        }
                    },
                    onDismiss = { picker = null },
                    hint =
                        if (rom == null)
                            "This game isn't on this device: RESTORE works where it is"
                        else null,
                )
            }
            is Picker.OtherGame -> {
                // Candidates are library ROMs of the same platform whose cached key differs from
                // this game's; with no game picked the list is empty.
                val fh = game
                val choices = library().filter {
                    fh != null && CloudKeys.cached(activity, it) != fh.gameKey &&
                        Cloud.platformOf(it) == fh.platform
                }
                if (fh != null && choices.isNotEmpty()) {
                    // The first candidate starts selected; picking one copies the version into it.
                    OptionSelector(
                        title = tk("USE FOR ANOTHER GAME"),
                        options = choices,
                        selected = choices.first(),
                        label = { f ->
                            GameTitles.label(activity, prefs(), f)
                        },
                        m = m,
                        onPick = { f ->
                            picker = null
                            Cloud.copyInto(activity, f, fh.gameKey, p.v, null) { outcome ->
                                error =
                                    if (outcome is CloudSync.Outcome.Downloaded) null
                                    else tr(
                                        "That didn't work. Try again in a moment.",
                                    )
                            }
                        },
                        onDismiss = { picker = null },
                        hint =
                            "It becomes that game's newest save, here and in the cloud; its old one is backed up and kept",
                    )
                } else {
                    // With nothing to pick, a one-button notice closes the picker either way.
                    OptionConfirm(
                        title = tk("USE FOR ANOTHER GAME"),
                        message =
                            tr("No other game on this device of the same console."),
                        confirmLabel = tk("OK"),
                        m = m,
                        onConfirm = { picker = null },
                        onDismiss = { picker = null },
                        cancelLabel = null,
                    )
                }
            }
            // The current count starts selected; keep changes only after the server accepts the
            // new value, otherwise the error shows.
            Picker.Keep -> {
                OptionSelector(
                    title = tk("BACKUPS PER GAME"),
                    options = CloudLimits.KEEP_CHOICES,
                    selected = keep,
                    label = { n -> "$n" },
                    m = m,
                    onPick = { n ->
                        picker = null
                        Cloud.query({ it.api.setKeepVersions(n) }) { _, reason ->
                            if (reason == null) keep = n else error = reasonText(reason)
                        }
                    },
                    onDismiss = { picker = null },
                    hint =
                        "Older saves past this are deleted from the cloud; pinned ones stay",
                )
            }
            null -> { }
        }
        // Drawn after the picker, so a confirmation sits on top of it.
        when (val c = confirm) {
            // A custom overlay rather than OptionConfirm, because it needs the typed word.
            Confirm.Delete -> {
                // The account goes only once DELETE is typed.
                OptionOverlay(onDismiss = { confirm = null }) {
                    Column {
                        OptionTitleWindow(tk("DELETE CLOUD DATA?"), m)
                        OptionListWindow(m, Modifier.fillMaxWidth()) {
                            val pad = m.u * 4
                            Column(
                                verticalArrangement = Arrangement.spacedBy(pad),
                                modifier = Modifier.padding(pad),
                            ) {
                                GbaText(
                                    tr("Every save and older save in the cloud is deleted, then the account. This can't be undone. The saves on your devices stay. Type DELETE to go on."),
                                    OptionColors.label,
                                    OptionColors.labelShadow,
                                    small,
                                    maxLines = 6,
                                )
                                OptionTextField(
                                    value = deleteWord,
                                    onValueChange = { deleteWord = it },
                                    m = m,
                                    label = "DELETE",
                                )
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(pad),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    OptionButton(
                                        label = tk("CANCEL"),
                                        metrics = m,
                                        onClick = { confirm = null },
                                    )
                                    // Active only when the trimmed text is exactly "DELETE": "
                                    // DELETE " passes, "delete" does not.
                                    OptionButton(
                                        label = tk("DELETE"),
                                        metrics = m,
                                        value = true,
                                        active = deleteWord.trim() == "DELETE",
                                        onClick = {
                                            confirm = null
                                            Cloud.deleteAccount { reason ->
                                                error =
                                                    if (reason == null) null
                                                    else reasonText(reason)
                                                // The host is told in both outcomes, so it redraws
                                                // whether the deletion worked or not.
                                                changed()
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Signs out locally and tells the host; nothing is deleted from the cloud.
            Confirm.SignOut -> {
                OptionConfirm(
                    title = tk("SIGN OUT?"),
                    message =
                        tr("This device stops syncing. Its saves stay, and the cloud keeps yours."),
                    confirmLabel = tk("SIGN OUT"),
                    m = m,
                    onConfirm = {
                        confirm = null
                        Cloud.signOut()
                        changed()
                    },
                    onDismiss = { confirm = null },
                )
            }
            // Exports this device's settings as text and uploads them; on success a notice tells
            // the user how to use them elsewhere, and the stored settings reload either way.
            Confirm.SendSettings -> {
                OptionConfirm(
                    title = tk("SEND YOUR SETTINGS?"),
                    message =
                        tr("Your settings, buttons, hotkeys and cheats replace the ones in the cloud. Sign-ins and keys never go."),
                    confirmLabel = tk("SEND"),
                    m = m,
                    onConfirm = {
                        confirm = null
                        Cloud.query({ it.api.putSettings(SettingsFile.exportText(activity), "1.7.1-beta.2") }) { _, reason ->
                            error = reason?.let(::reasonText)
                            if (reason == null) notice =
                                tr("Settings sent. On another device, open CLOUD SYNC and pick USE CLOUD SETTINGS.")
                            loadSettings()
                        }
                    },
                    onDismiss = { confirm = null },
                )
            }
            is Confirm.UseSettings -> {
                // Names the sending device; confirming hands over to useCloudSettings.
                OptionConfirm(
                    title = tk("USE THE CLOUD'S SETTINGS?"),
                    message = tr(
                        "Every setting here becomes the one from {0}, then the app starts again. This device's sign-ins, keys and cloud setup stay.",
                        c.s.deviceName,
                    ),
                    confirmLabel = tk("USE THEM"),
                    m = m,
                    onConfirm = {
                        confirm = null
                        useCloudSettings()
                    },
                    onDismiss = { confirm = null },
                )
            }
            is Confirm.RemoveDevice -> {
                // Revokes the device by its id, then reloads the list so it shows as REMOVED.
                OptionConfirm(
                    title = tk("REMOVE THIS DEVICE?"),
                    message = tr(
                        "{0} is signed out of your cloud at once. Its saves on that device stay.",
                        c.d.name,
                    ),
                    confirmLabel = tk("REMOVE"),
                    m = m,
                    onConfirm = {
                        confirm = null
                        Cloud.query({ it.api.revoke(c.d.did) }) { _, reason ->
                            error = reason?.let(::reasonText)
                            loadDevices()
                        }
                    },
                    onDismiss = { confirm = null },
                )
            }
            null -> { }
        }
    }

    // The confirmation that is being asked for.
    private sealed class Confirm {
        object Delete : Confirm()
        /**
         * Holds the device so the dialog can name it and the revoke call can use its id.
         */
        class RemoveDevice(val d: CloudDevice) : Confirm()
        object SendSettings : Confirm()
        object SignOut : Confirm()
        /**
         * Holds the settings read for the page; the dialog names their device, and
         * useCloudSettings fetches them again before importing.
         */
        class UseSettings(val s: CloudSettings) : Confirm()
    }


    /**
     * Runs a version action outside the selector; every branch but the first reads the picker as a
     * Version and closes it before starting.
     */
    private fun overlaysAction(pages: CloudSettingsPages, picker: Picker, head: CloudHead?, file: File?, a: String) {
        pages.picker = null
        when (a) {
            "USE FOR ANOTHER GAME" -> pages.picker = Picker.OtherGame((picker as Picker.Version).v)
            "SAVE TO DOWNLOADS" -> {
                // A blank or missing title falls back to "save".
                val who = (head?.title?.ifBlank { null } ?: "save")
                // The version's age goes in the file name, e.g. title "Ruby" two days old gives
                // "Ruby (2 days ago).sav" in English.
                val trail = "(${ago((picker as Picker.Version).v.createdAt).lowercase()}).sav"
                // Downloads that version's bytes and writes them to Downloads; a missing path with
                // no reason becomes the write-failed message.
                Cloud.query({ e ->
                    CloudFiles.toDownloads(pages.activity, "$who $trail", e.api.download(head!!.gameKey, picker.v.id))
                }) { path, err ->
                    pages.error = err?.let(::reasonText)
                        ?: if (path == null) tr("Couldn't write to Downloads") else null
                    // The notice names the written file, or is cleared when nothing was written.
                    pages.notice = path?.let { tr("In Downloads as {0}", it) }
                }
            }
            "RESTORE" -> {
                // Needs a local game for the file; without one the query throws rather than
                // restoring.
                Cloud.query({ e ->
                    val game = Cloud.localGame(pages.activity, file!!)
                        ?: throw IllegalStateException("no game")
                    e.restore(game, (picker as Picker.Version).v)
                }) { _, err ->
                    pages.error = err?.let(::reasonText)
                    // The versions reload so the restored one shows as newest.
                    if (head != null) pages.loadVersions(head)
                }
            }
            // Any other action toggles the pin; "PIN" pins, the rest unpin.
            else -> Cloud.query({ it.api.setPinned(head!!.gameKey, (picker as Picker.Version).v, a == "PIN") }) { _, err ->
                pages.error = err?.let(::reasonText)
                // Reloads the versions so the pin badge follows the server.
                if (head != null) pages.loadVersions(head)
            }
        }
    }

    // Fetches the cloud game heads and the achievement info per game key.
    private fun loadHeads() {
        // Two independent queries: heads and achievement info may arrive in either order, and only
        // the heads query sets the error.
        Cloud.query({ it.api.heads() }) { list, err ->
            heads = list ?: heads
            error = err?.let(::reasonText)
        }
        // Achievement failures are ignored; associateBy keeps the last entry when one game key
        // repeats.
        Cloud.query({ it.api.achievements() }) { list, _ ->
            if (list != null) achievementCounts = list.associateBy { it.gameKey }
        }
    }

    private fun loadVersions(h: CloudHead) {
        // A failure still leaves a non-null list, so GamePage stops showing LOADING.
        Cloud.query({ it.api.versions(h.gameKey) }) { list, err ->
            versions = list ?: emptyList()
            error = err?.let(::reasonText)
        }
    }

    private fun loadDevices() {
        // Keeps the old list on failure and shows the reason.
        Cloud.query({ it.api.devices() }) { list, err ->
            devices = list ?: devices
            error = err?.let(::reasonText)
        }
    }

    private fun loadAccount() {
        // Errors are ignored; the old account values stay.
        Cloud.query({ it.api.account() }) { a, _ -> if (a != null) account = a }
    }

    private fun loadSettings() {
        // Only a successful read is stored: a null result then means no settings in the cloud, and
        // settingsLoaded is set for the NONE YET label.
        Cloud.query({ it.api.settings() }) { s, err ->
            if (err == null) {
                cloudSettings = s
                settingsLoaded = true
            }
        }
    }

    // Fetches the synced settings and imports them; a successful import
    // restarts the app, a refused one shows why.
    private fun useCloudSettings() {
        // Fetches fresh settings; none ends the query with null before anything is imported.
        Cloud.query({ api ->
            val s = api.api.settings() ?: return@query null
            SettingsFile.importText(activity, s.text)
        }) { found, err ->
            when (found) {
                is SettingsFile.Imported.Done -> SettingsFile.restart(activity)
                is SettingsFile.Imported.Refused -> error = found.message
                // A null result shows the failure reason, or the no-settings message when there
                // was none.
                null -> error = err?.let(::reasonText) ?: tr("No settings in the cloud yet")
            }
        }
    }

    // One line describing the current sync state.
    private fun statusLine(): String {
        // The first condition that matches wins: a problem, then a running sync, then waiting
        // uploads, then the last sync time, e.g. 3 waiting uploads give "3 games waiting to sync".
        val status = Cloud.status
        val problem = status.problem
        return when {
            problem != null -> reasonText(problem)
            status.busy -> tr("Syncing\u2026")
            status.waitingUploads > 0 -> tr("{0} games waiting to sync", status.waitingUploads)
            status.lastSyncAt > 0L -> tr("Up to date, {0}", ago(status.lastSyncAt).lowercase())
            else -> tr("Not synced yet")
        }
    }

    companion object {
        /**
         * Turns a past epoch-millis time into a coarse age in whole units, rounded down.
         */
        fun ago(at: Long, now: Long = System.currentTimeMillis()): String {
            // Clamped to zero, so a time slightly in the future reads JUST NOW.
            val s = ((now - at) / 1000).coerceAtLeast(0)
            return when {
                // 59 s gives JUST NOW, 3599 s gives 59 MIN AGO, 7200 s gives 2 H AGO and 90000 s
                // gives 1 DAYS AGO.
                s < 60 -> tr("JUST NOW")
                s < 3600 -> tr("{0} MIN AGO", s / 60)
                s < 86400 -> tr("{0} H AGO", s / 3600)
                else -> tr("{0} DAYS AGO", s / 86400)
            }
        }

        /** Minutes played as hours and zero-padded minutes. */
        fun playTime(minutes: Int?): String? = minutes?.let {
            // 125 minutes gives "2:05 played"; hours are not capped, so 1500 minutes gives
            // "25:00".
            tr("{0}:{1} played", it / 60, (it % 60).toString().padStart(2, '0'))
        }
        /**
         * Divides by 1,048,576 bytes and shows one decimal, e.g. 5242880 bytes is "5.0 MB"; the
         * format uses the default locale's decimal separator.
         */
        fun mb(bytes: Long): String = tr("{0} MB", "%.1f".format(bytes / 1.048576e6))

        /** The action's visible label; the raw token is dispatched on. */
        fun actionLabel(a: String): String = when (a) {
            "RESTORE" -> tr("RESTORE")
            "SAVE TO DOWNLOADS" -> tr("SAVE TO DOWNLOADS")
            "USE FOR ANOTHER GAME" -> tr("USE FOR ANOTHER GAME")
            "PIN" -> tr("PIN")
            "UNPIN" -> tr("UNPIN")
            else -> a
        }

    }
}
