package com.garromex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.garromex.app.cloud.Cloud
import com.garromex.app.companion.ui.GbaTextMetrics

class CloudSettingsPages(private val friendsPages: CloudFriendsPages) {
    /** Sub-pages of the cloud settings screen. */
    enum class Page { HOME, CODE, ADD_DEVICE, SAVES, GAME, DEVICES, FRIENDS }

    /** Draws the current page. While signed out every page except [Page.CODE]
     *  shows the sign-in page; [Page.HOME] shows the first-sync page while a
     *  first sync is pending and the account page otherwise. */

    @Composable
fun Content(m: GbaTextMetrics, small: GbaTextMetrics) {

        val s = Cloud.status
        // Read so the content recomposes when the cloud state changes.
        @Suppress("UNUSED_VARIABLE") val anim = Cloud.generation

        // The code, sign-in, add-device and first-sync pages scroll the whole
        // card column; the other pages don't.
        val needsCardScroll = page == Page.CODE || !s.signedIn ||
            page == Page.ADD_DEVICE ||
            (page == Page.HOME && Cloud.firstSyncPending())
        val cardMod = if (needsCardScroll)
            // The scroll state is remembered only while this branch runs, so switching to a
            // non-scrolling page drops it and the next scrolling page starts at the top.
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
        else Modifier.fillMaxWidth()
        Column(
            modifier = cardMod,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Order matters: CODE is tested before the sign-in check so it stays reachable while
            // signed out, and every later page is reached only when signed in.
            when {
                page == Page.CODE -> CodePage(m, small)
                !s.signedIn       -> SignInPage(m, small)
                page == Page.ADD_DEVICE -> AddDevicePage(m, small)
                page == Page.SAVES -> SavesPage(m, small)
                page == Page.GAME -> GamePage(m, small)
                page == Page.DEVICES -> DevicesPage(m, small)
                page == Page.FRIENDS -> friendsPages.Content(m, small)
                // Only HOME gets this far, since every other page matched above; this matches the
                // HOME case in needsCardScroll.
                Cloud.firstSyncPending() -> FirstSyncPage(m, small)
                else              -> AccountPage(m, small)
            }
        }
    }

}
