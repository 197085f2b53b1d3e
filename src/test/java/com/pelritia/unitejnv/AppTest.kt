package com.pelritia.unitejnv

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.repos.UserRepo
import com.facebook.soloader.SoLoader
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.lang.reflect.Method
import java.util.Base64

/**
 * Robolectric, which plays Android here, except that like a device it also starts the content
 * providers of the manifest (Firebase's and WorkManager's start-up) before the app.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.java).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/**
 * What the tests share: Android's part (starting the activities the app asks for, running the main
 * looper while the app's background work finishes) and a fresh server for each test.
 */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    companion object {
        /**
         * Robolectric's app has no native library folder, where SoLoader (started by Fresco) looks,
         * so SoLoader is put in its test mode before the app starts.
         */
        @BeforeClass
        @JvmStatic
        fun noNativeLibraries() = SoLoader.setInTestMode()
    }

    /**
     * On a device the app runs in the process named after its package, where WorkManager runs its
     * work; Robolectric leaves the name unset. Robolectric also keeps the start-up library's record
     * of the first test's WorkManager, so a later test's WorkManager is started here.
     */
    @Before
    fun defaultProcess() {
        app.applicationInfo.processName = app.packageName
        if (WorkManagerImpl.getInstance() == null) WorkManager.initialize(app, Configuration.Builder().build())
    }

    /** An exception that nothing caught on the main thread: on a device it ends the app. */
    private var crash: Throwable? = null

    @Before
    fun watchForCrashes() = Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }

    /** As on a device, an app that crashed on the main thread fails the test. */
    @After
    fun noCrash() {
        Thread.currentThread().uncaughtExceptionHandler = null
        crash?.let { throw AssertionError("the app crashed", it) }
    }

    /**
     * Robolectric keeps static state from one test to the next; the next test's App must start
     * signed out, with an empty server and without the last test's WorkManager and FirebaseApp.
     */
    @After
    fun freshProcess() {
        FirebaseFirestore.resetForTests()
        FirebaseDatabase.resetForTests()
        FirebaseStorage.resetForTests()
        FirebaseAuth.resetForTests()
        ContextStore.userId = ""
        ContextStore.needsSignUp = false
        ContextStore.processing = false
        UserRepo.getInstance().cached = null
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
    }

    /**
     * Signs in through the Auth stand-in with the id token Google would hand the app.
     */
    protected fun signIn(uid: String, email: String = "$uid@example.com") {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken(uid, email), null))
        idle()
    }

    protected fun idToken(uid: String, email: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return listOf("""{"alg":"none"}""", """{"sub":"$uid","email":"$email","picture":"https://example.com/$uid.png"}""")
            .joinToString(".") { encoder.encodeToString(it.toByteArray()) } + ".signature"
    }

    /** Runs the main looper until it is idle, as often as the app's background threads post to it. */
    protected fun idle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits, running the main looper, until condition holds; fails after timeout. */
    protected fun waitUntil(timeout: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeout ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Runs one of the app's suspending calls to its end. The test runs on the main thread, where
     * the stand-ins deliver their results, so the call runs elsewhere while the main looper runs.
     */
    protected fun <T> await(call: suspend () -> T): T {
        var result: Result<T>? = null
        GlobalScope.launch(Dispatchers.IO) { result = runCatching { call() } }
        waitUntil { result != null }
        return result!!.getOrThrow()
    }

    /** Starts the app from its launcher and follows it to the screen it settles on. */
    protected fun launchApp(extras: Intent.() -> Unit = {}): Activity =
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras))

    /** Starts the activity of intent and follows it to the screen it settles on. */
    protected fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return follow(Robolectric.buildActivity(type, intent).setup().get())
    }

    /**
     * Starts every screen of the app that the app asks for, as Android would, until none is asked
     * for within settle ms. Screens of other apps (Google's account picker, the media picker) are
     * left to the test. Returns the last screen started.
     */
    protected fun follow(from: Activity, settle: Long = 600): Activity {
        var current = from
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < settle) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(app).peekNextStartedActivity()
            if (next?.component?.className?.startsWith(app.packageName) == true) {
                shadowOf(app).nextStartedActivity
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                current = Robolectric.buildActivity(type, next).setup().get()
                quietSince = System.currentTimeMillis()
            }
            Thread.sleep(10)
        }
        return current
    }

    /** The texts of the visible views under view, in layout order. */
    protected fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun texts(activity: Activity) = texts(activity.window.decorView)
}
