package com.garromex.app

import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.AbstractComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * A [Presentation] on the second display whose content view is built by [content] from the
 * presentation's own context, so it takes that display's size and density. The activity lends
 * the view its lifecycle, so Compose content runs while the activity does.
 */
class DualScreenPresentation(
    private val activity: ComponentActivity,
    display: Display,
    private val content: (android.content.Context) -> View,
) : Presentation(activity, display) {
    private var view: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val v = content(context)
        v.setViewTreeLifecycleOwner(activity)
        v.setViewTreeViewModelStoreOwner(activity)
        v.setViewTreeSavedStateRegistryOwner(activity)
        setContentView(v)
        view = v
    }

    /** Lets go of the content view, disposing its composition when it is a Compose view. */
    fun releaseContent() {
        (view as? AbstractComposeView)?.disposeComposition()
        view = null
    }
}
