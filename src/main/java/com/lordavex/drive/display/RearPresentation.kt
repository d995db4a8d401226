package com.lordavex.drive.display

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * A [Presentation] hosted on the rear-passenger display, rendering a Compose tree.
 *
 * Lifecycle: Presentation has no Lifecycle/SavedState of its own; Compose needs both to
 * compose and host `remember`. We wire a LifecycleRegistry manually (Created then Resumed in
 * onCreate, Started/Resumed on start, Created on stop, Destroyed on dismiss). This is the
 * standard pattern for hosting ComposeView outside an Activity.
 */
class RearPresentation(
    context: Context,
    display: Display,
    private val content: @Composable () -> Unit,
) : Presentation(context, display), LifecycleOwner, SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateController.savedStateRegistry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restore must happen while the registry is still INITIALIZED, before the CREATED change
        // below; null means nothing carries over between presentations.
        savedStateController.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED

        val view = ComposeView(context).apply {
            // Set before setContentView attaches the view, because ComposeView reads these owners
            // from the view tree on attach.
            setViewTreeLifecycleOwner(this@RearPresentation)
            setViewTreeSavedStateRegistryOwner(this@RearPresentation)
            // Composition is disposed only once this registry reaches DESTROYED, which only
            // dismiss() sets.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed,
            )
            setContent { content() }
        }
        setContentView(view)
        // Back presses and outside touches don't cancel it.
        setCancelable(false)
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onStart() {
        super.onStart()
        // Skipped when INITIALIZED or DESTROYED, since a destroyed registry cannot move back up.
        if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }
    }

    override fun onStop() {
        // Dropping to CREATED before super.onStop() dispatches ON_PAUSE and ON_STOP first.
        if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            lifecycleRegistry.currentState = Lifecycle.State.CREATED
        }
        super.onStop()
    }

    override fun dismiss() {
        // Any exception from the transition or its observers is swallowed, so super.dismiss()
        // always runs.
        runCatching {
            // Going straight from INITIALIZED to DESTROYED is rejected by LifecycleRegistry, e.g.
            // when dismissed before onCreate.
            if (lifecycleRegistry.currentState != Lifecycle.State.INITIALIZED) {
                lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
            }
        }
        super.dismiss()
    }
}
