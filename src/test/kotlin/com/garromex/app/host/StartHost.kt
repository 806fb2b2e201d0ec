package com.garromex.app.host

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start runner: the host's part of a run (the Android system and the user's fingers) under
 * Robolectric. Not a test: its name does not end in Test, so only `-Dtest=StartHost` runs it.
 *
 *     -Dstart="[activity class] [--action ACTION] [--data URI] [--extra key=value] [--pref key=value]... [--qualifiers Q] [step]..."
 *
 * `--pref` writes a string setting to the app's preferences before the activity starts, e.g. a
 * host_ setting that points an outside host at a loopback stand-in. `--qualifiers` adds resource qualifiers to the
 * display before the activity starts, e.g. `--qualifiers +land` holds the phone sideways.
 *
 * Steps: `tap:<visible text>` (in the topmost window; a text field by its label or placeholder), `type:<text>` (into the text field
 * tapped last, else the focused one), `key:<KeyEvent name>[+<name>]...[:<ms>]` (held together 50 ms or ms, e.g. key:BUTTON_SELECT+BUTTON_R1),
 * `pick:<path>` (answers the next file or folder picker, or document to create, started for result with file://<path>), `back`, `wait:<ms>`.
 * A token with spaces goes in quotes: `tap:'Open game'`. After the start and after each step the
 * main looper is idled, the top activity's window is saved to target/screens/NN-<activity>.png and
 * the text on screen is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port-420dpi") // a common phone's display, not Robolectric's 320x470dp at 160 dpi
class StartHost {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val picks = ArrayDeque<String>()
    /** A picker started for result that no pick: step has answered yet. */
    private var waiting: Intent? = null
    private val screens = File("target/screens")
    private var shot = 0
    private var toast: android.widget.Toast? = null
    /** The semantics id of the text field that the last tap: hit, which type: fills. */
    private var tappedField: Int? = null

    private val top: Activity get() = stack.last().get()

    @Test
    fun start() {
        // Each activity gets a context of its own display, as on a device (Screens asks an activity for its display).
        System.setProperty("robolectric.createActivityContexts", "true")
        // The native runtime sets up its JNI constants on first use, racily (libnativehelper's EnsureInitialized keeps the caller's
        // JNIEnv in one global): a first use from several threads at once (the library's covers decoded on IO threads) ran JNI on
        // another thread's env and aborted with "Class not found: java/nio/ShortBuffer". Android sets them up at boot: so here, once
        // (the decode's first native call does it; its close throws unless java.io is opened to Robolectric, as surefire's argLine opens it).
        runCatching { android.graphics.BitmapFactory.decodeFile("/dev/null") }
        val args = words(System.getProperty("start").orEmpty())
        var i = 0
        var name: String? = null
        if (i < args.size && !args[i].startsWith("--") && !isStep(args[i])) name = args[i++]
        val intent = Intent(Intent.ACTION_MAIN)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("garromex", 0).edit()
        while (i < args.size && args[i].startsWith("--")) {
            val value = args.getOrNull(i + 1) ?: error("${args[i]} needs a value")
            when (args[i]) {
                "--action" -> intent.action = value
                "--data" -> intent.data = Uri.parse(value)
                "--extra" -> intent.putExtra(value.substringBefore('='), value.substringAfter('=', ""))
                "--pref" -> prefs.putString(value.substringBefore('='), value.substringAfter('=', ""))
                "--qualifiers" -> RuntimeEnvironment.setQualifiers(value)
                else -> error("unknown option ${args[i]}")
            }
            i += 2
        }
        prefs.commit() // before the activity starts; the app applies host_ settings as they change
        val app = RuntimeEnvironment.getApplication()
        val cls = if (name != null) {
            if (name.startsWith(".")) app.packageName + name else name
        } else {
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            app.packageManager.queryIntentActivities(main, 0).firstOrNull()?.activityInfo?.name
                ?: throw AssertionError(
                    "StartHost: the manifest (src/main/AndroidManifest.xml) declares no MAIN/LAUNCHER activity; " +
                        "name the activity to start: -Dstart=\"com.garromex.app.SomeActivity ...\"",
                ).also { println(it.message) }
        }
        intent.setClassName(app, cls)
        if (name == null) intent.addCategory(Intent.CATEGORY_LAUNCHER)
        screens.mkdirs()
        // An app that ends its own process (the settings import's restart) leaves no screen: its settings then go to a file.
        val settings = app.getSharedPreferences("garromex", 0)
        Runtime.getRuntime().addShutdownHook(Thread {
            if (stack.isEmpty() || !top.isFinishing) return@Thread
            val file = File(screens, "%02d-exit.txt".format(shot))
            file.writeText(settings.all.toSortedMap().entries.joinToString("") { "${it.key}=${it.value}\n" })
            println("== the app ended the process; its settings then: $file")
        })
        launch(intent, "start $cls")
        for (step in args.drop(i)) {
            if (stack.isEmpty()) { println("StartHost: no activity left, '$step' and the rest are not run"); break }
            when {
                step == "back" -> back()
                step.startsWith("tap:") -> tap(step.removePrefix("tap:"))
                step.startsWith("type:") -> type(step.removePrefix("type:"))
                step.startsWith("pick:") -> picks.addLast(step.removePrefix("pick:"))
                step.startsWith("wait:") -> pause(step.removePrefix("wait:").toLong())
                step.startsWith("key:") -> key(step.removePrefix("key:"))
                else -> error("unknown step '$step'")
            }
            settle(step)
        }
    }

    private fun isStep(arg: String) =
        arg == "back" || listOf("tap:", "type:", "pick:", "wait:", "key:").any { arg.startsWith(it) }

    /** Splits on blanks; single or double quotes keep blanks inside one word. */
    private fun words(line: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var quote: Char? = null
        var any = false
        for (c in line) when {
            quote != null && c == quote -> quote = null
            quote != null -> cur.append(c)
            c == '\'' || c == '"' -> { quote = c; any = true }
            c.isWhitespace() -> { if (any || cur.isNotEmpty()) out += cur.toString(); cur.clear(); any = false }
            else -> cur.append(c)
        }
        if (any || cur.isNotEmpty()) out += cur.toString()
        return out
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent, what: String) {
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        stack += Robolectric.buildActivity(cls, intent).setup()
        settle(what)
    }

    /** Idles, answers pickers, follows started activities and finished ones (and what these start as they end), then shows the screen. */
    private fun settle(what: String) {
        idle()
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            // every start is in this list (one for the whole app), those for result too
            val next = waiting ?: shadowOf(app).nextStartedActivity
            if (next == null) {
                if (stack.isEmpty() || !top.isFinishing) break
                stack.removeAt(stack.lastIndex).pause().stop().destroy()
                if (stack.isNotEmpty()) stack.last().resume()
                idle()
                continue
            }
            if (next.action in PICKERS) {
                val shadow = shadowOf(top)
                val path = picks.removeFirstOrNull()
                if (path == null) {
                    if (waiting == null) println("StartHost: ${next.action} waits for a pick: step")
                    waiting = next
                    break
                }
                waiting = null
                println("StartHost: ${next.action} answered with file://$path")
                // A document to create is written through a plain stream: a file descriptor's own stream can't be closed under Robolectric on Java 17.
                if (next.action == Intent.ACTION_CREATE_DOCUMENT) shadowOf(top.contentResolver).registerOutputStreamSupplier(Uri.fromFile(File(path))) { File(path).outputStream() }
                shadow.receiveResult(next, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(path))))
                idle()
                continue
            }
            val cls = next.component?.className
                ?: app.packageManager.resolveActivity(next, 0)?.activityInfo?.name?.takeIf { next.`package` == null || next.`package` == app.packageName }
            if (cls == null || runCatching { Class.forName(cls) }.isFailure) {
                println("StartHost: started $next (not an activity of the app: left alone)")
                continue
            }
            if (next.component == null) next.setClassName(app, cls)
            println("StartHost: starts ${cls.substringAfterLast('.')}${next.action?.let { " ($it)" }.orEmpty()}")
            stack += Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity::class.java), next).setup()
            idle()
        }
        if (stack.isEmpty()) { println("== ${"%02d".format(shot++)} $what: no activity left"); return }
        show(what)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun pause(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 50L)
            Thread.sleep(slice) // background threads run in real time
            shadowOf(Looper.getMainLooper()).idleFor(slice, TimeUnit.MILLISECONDS)
            left -= slice
        }
    }

    private fun show(what: String) {
        val activity = top
        val decor = activity.window.decorView
        val file = File(screens, "%02d-%s.png".format(shot++, activity.javaClass.simpleName))
        if (decor.width > 0 && decor.height > 0) {
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            decor.draw(canvas)
            for (w in windows().drop(1)) { // dialogs and popups over it, placed as their window asks
                val lp = w.layoutParams as? WindowManager.LayoutParams ?: continue
                if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor((lp.dimAmount * 255).toInt() shl 24)
                val x = if (lp.gravity and 7 == 1) (decor.width - w.width) / 2 + lp.x else lp.x
                val y = if (lp.gravity and 0x70 == 0x10) (decor.height - w.height) / 2 + lp.y else lp.y
                canvas.save(); canvas.translate(x.toFloat(), y.toFloat()); w.draw(canvas); canvas.restore()
            }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== $what -> ${activity.javaClass.name} ($file)")
        windows().flatMap { texts(it) }.forEach { println("   $it") }
        // A toast shown since the last screen: the system draws it over the windows, the PNG leaves it out.
        ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let { toast = it; println("   (toast) ${ShadowToast.getTextOfLatestToast()}") }
    }

    /** The text on screen: TextViews, then the text of every Compose semantics node. */
    private fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        for (v in views(root)) {
            if (v is TextView && v.isShown && !v.text.isNullOrEmpty()) out += (if (v is EditText) "[${v.text}]" else v.text.toString())
            if (v is ViewRootForTest) Sem.nodes(v).forEach { n ->
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            }
        }
        return out
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The top activity's windows: its own, then its dialogs and popups (each a window of its own), the last on top. */
    private fun windows(): List<View> {
        val decor = top.window.decorView
        val global = Class.forName("android.view.WindowManagerGlobal")
        val wm = global.getMethod("getInstance").invoke(null)
        val names = global.getMethod("getViewRootNames").invoke(wm) as Array<*>
        val roots = names.mapNotNull { global.getMethod("getRootView", String::class.java).invoke(wm, it) as? View }
        return listOf(decor) + roots.filter { it !== decor && it.isShown && owner(it.context) === top }
    }

    private fun owner(c: Context?): Context? {
        var x = c
        while (x is ContextWrapper && x !is Activity) x = x.baseContext
        return x
    }

    /** The topmost window only (a dialog or popup when one is open): what a finger can reach. */
    private fun composeNodes() = views(windows().last()).filterIsInstance<ViewRootForTest>().flatMap { Sem.nodes(it) }

    /** Kept out of StartHost's own method signatures: JUnit reads those outside Robolectric's class loader. */
    private object Sem {
        fun nodes(root: ViewRootForTest): List<SemanticsNode> = walk(root.semanticsOwner.unmergedRootSemanticsNode)

        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }

        /** Whether something tappable drawn after [n] (the walk is in z-order), not inside it, covers its middle: a scrim or a dialog over it. */
        fun covered(n: SemanticsNode, all: List<SemanticsNode>): Boolean {
            val inside = walk(n).map { it.id }.toSet()
            val middle = n.boundsInRoot.center
            return all.drop(all.indexOfFirst { it.id == n.id } + 1)
                .any { it.id !in inside && it.config.getOrNull(SemanticsActions.OnClick) != null && it.boundsInRoot.contains(middle) }
        }

        fun text(n: SemanticsNode): String? =
            n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
                ?: n.config.getOrNull(SemanticsProperties.EditableText)?.text
                ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("") // an icon button
    }

    private fun tap(text: String) {
        val all = composeNodes()
        tappedField = null
        // The text itself, else text holding it; of those, the first a finger can tap (a title may repeat a button's word)
        // and reach (not under a scrim or confirmation drawn over it in the same window).
        val found = all.filter { Sem.text(it) == text }.ifEmpty { all.filter { Sem.text(it)?.contains(text) == true } }
        if (found.isNotEmpty()) {
            val reachable = found.mapNotNull { node ->
                var n: SemanticsNode? = node
                while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
                n?.takeIf { !Sem.covered(it, all) }
            }
            // A text that is no button is a label: it names the text field after it (a placeholder stands in its field).
            val target = reachable.firstOrNull { SemanticsProperties.Disabled !in it.config } ?: reachable.firstOrNull()
                ?: all.drop(all.indexOf(found.first())).firstOrNull { SemanticsActions.SetText in it.config }
                ?: error("'$text' can't be tapped")
            if (SemanticsActions.SetText in target.config) tappedField = target.id
            // A disabled button's click action still runs when called; a finger's tap on it does nothing.
            if (SemanticsProperties.Disabled in target.config) println("StartHost: '$text' is disabled: the tap does nothing")
            else target.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke()
            return
        }
        val views = views(windows().last()).filterIsInstance<TextView>().filter { it.isShown }
        var v: View? = views.firstOrNull { it.text.toString() == text } ?: views.firstOrNull { it.text.contains(text) }
            ?: error("no '$text' on screen")
        while (v != null && !v.isClickable) v = v.parent as? View
        (v ?: error("'$text' can't be tapped")).performClick()
    }

    /** Back goes to the topmost window: a dialog or popup over the screen closes first, as on a device. */
    private fun back() {
        val over = windows().drop(1).lastOrNull() ?: return top.onBackPressed()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) over.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
    }

    /**
     * Keys pressed together on the top activity, held 50 ms (a few frames of a game) or the ms given, then let go, by their
     * KeyEvent names without KEYCODE_: key:BUTTON_Y, key:BUTTON_SELECT+BUTTON_R1, key:BUTTON_R2:2000.
     */
    private fun key(keys: String) {
        val codes = keys.substringBefore(':').split('+')
            .map { KeyEvent.keyCodeFromString("KEYCODE_$it").takeIf { c -> c != KeyEvent.KEYCODE_UNKNOWN } ?: error("no key $it") }
        for (code in codes) top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        pause(keys.substringAfter(':', "50").toLong())
        for (code in codes.reversed()) top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun type(text: String) {
        (top.currentFocus as? EditText)?.let { it.append(text); return }
        val fields = composeNodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val into = fields.firstOrNull { it.id == tappedField } ?: fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
            ?: fields.firstOrNull() ?: error("no text field to type into")
        val had = into.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        into.config.getOrNull(SemanticsActions.SetText)!!.action!!(AnnotatedString(had + text))
    }

    private companion object {
        val PICKERS = setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT_TREE, Intent.ACTION_GET_CONTENT, Intent.ACTION_CREATE_DOCUMENT)
    }
}
