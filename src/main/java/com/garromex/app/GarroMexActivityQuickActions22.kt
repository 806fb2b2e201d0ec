/*
 * Returns the activity's registeredItems as a RegisteredItemUse.
 */
package com.garromex.app

import com.garromex.app.companion.RegisteredItemUse

private fun GarroMexActivity.quickActions22(): RegisteredItemUse {
    return registeredItems()
}
