/*
 * Serves as an entry point with no screen of its own. All of its work runs in a single onCreate
 * pass, so SettingsActivity has to read EXTRA_COOP_TICKET to carry the invite forward.
 */
package com.garromex.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.garromex.app.companion.coop.CoopInvite
import com.garromex.app.companion.i18n.tr

/**
 * Catches a co-op invite link: a valid ticket is handed to Settings as an
 * extra, an invalid one gets a toast, and the activity always finishes.
 */
class CoopLinkActivity : Activity() {

    companion object {
        const val EXTRA_COOP_TICKET = "com.garromex.app.COOP_TICKET"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With the co-op feature off, incoming invites are ignored.
        if (!FeatureFlags.coop(this)) { finish(); return }

        // A missing intent or data string becomes an empty string, so parse always gets non-null
        // input, and a null result covers every bad case.
        val ticket = intent?.dataString.orEmpty().let(CoopInvite::parse)
        if (ticket == null) {
            Toast.makeText(this, tr("That invite link isn't valid"), Toast.LENGTH_LONG).show()
        } else {
            startActivity(
                Intent(this, SettingsActivity::class.java)
                    .putExtra(EXTRA_COOP_TICKET, ticket),
            )
        }
        finish()
    }
}
