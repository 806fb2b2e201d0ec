package com.garromex.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Hosts Compose outside an Activity by supplying the [Lifecycle], [ViewModelStoreOwner] and
 * [SavedStateRegistryOwner] an Activity would normally provide.
 */
class ComposeHostOwner : LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore: ViewModelStore = ViewModelStore()
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    /** Restores saved state, then moves the lifecycle to CREATED. */
    fun create() {
        // Restore must run while the lifecycle is still INITIALIZED, so it comes before the state
        // change.
        savedStateController.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    /**
     * The registry dispatches ON_START before ON_RESUME, so observers still see STARTED.
     */
    fun resume() { lifecycleRegistry.currentState = Lifecycle.State.RESUMED }

    fun destroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        // Clearing after DESTROYED lets each ViewModel's onCleared run once the owner is gone.
        viewModelStore.clear()
    }
}
