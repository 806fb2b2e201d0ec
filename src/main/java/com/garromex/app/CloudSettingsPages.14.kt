package com.garromex.app

/**
 * Only a holder for Page; it has no state or members.
 */
class CloudSettingsPages {

    /**
     * Names the screens of the cloud settings.
     */
    enum class Page {
        HOME,
        CODE,
        ADD_DEVICE,
        SAVES,
        GAME,
        DEVICES,
        FRIENDS
    }
}
