// Stand-in for what surrounds the app on a device: starts MainActivity under Robolectric as Android does, and
// plays the web page calling HealthConnect, the user answering the permission request, and other apps writing
// records. It reads one JSON object a line from standard input (see the README) and prints each answer.
package se.elveria.healthbit.stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.HealthConnectManager
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.HeightRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Mass
import android.os.Looper
import android.os.OutcomeReceiver
import android.os.Process
import com.getcapacitor.MessageHandler
import java.time.Instant
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.PermissionsRequest
import org.robolectric.shadows.ShadowWebView
import se.elveria.healthbit.MainActivity

/** The started app, and the parts it meets on a device. */
class App {
    val activity: MainActivity
    private val granted = mutableSetOf<String>()
    private var answered: PermissionsRequest? = null
    private var calls = 0

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.230"
        })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Gives Capacitor's answer to a bridge message, else null. */
    fun handle(line: JSONObject): JSONObject? {
        when {
            line.has("methodName") -> return post(line)
            line.has("grant") -> line.getJSONArray("grant").let { perms ->
                for (perm in (0 until perms.length()).map(perms::getString)) {
                    granted += perm
                    activity.packageManager.grantRuntimePermission(activity.packageName, perm, Process.myUserHandle())
                }
            }
            line.has("record") -> insert(line)
            else -> throw IllegalArgumentException("neither a bridge message, grant nor record: $line")
        }
        return null
    }

    fun handle(line: String) = handle(JSONObject(line))

    fun call(method: String, options: String = "{}") = post(JSONObject().put("callbackId", "${++calls}")
        .put("pluginId", "HealthConnect").put("methodName", method).put("options", JSONObject(options))
        .put("type", "message"))

    private fun post(message: JSONObject): JSONObject {
        val webView = shadowOf(activity.bridge.webView)
        val before = webView.lastEvaluatedJavascript
        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered }?.let { request ->
                answered = request
                // Here the system permission dialog is replaced: the request is answered at once,
                // with no screen, granting exactly the permissions sent earlier in grant lines and
                // denying the rest.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    request.requestedPermissions.map {
                        if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                    }.toIntArray())
            }
            val js = webView.lastEvaluatedJavascript
            if (js !== before && js.startsWith("window.Capacitor.fromNative(")) {
                // The answer is read from the text of the last JavaScript the WebView was asked to
                // evaluate. Robolectric's WebView runs no script, so no page ever receives it.
                return JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')))
            }
            Thread.sleep(10)
        }
        throw IllegalStateException("no answer to $message")
    }

    private fun insert(line: JSONObject) {
        val metadata = Metadata.Builder().apply {
            line.optString("package").takeIf { it.isNotEmpty() }?.let {
                setDataOrigin(DataOrigin.Builder().setPackageName(it).build())
            }
        }.build()
        fun time(key: String) = Instant.parse(line.getString(key))
        val record = when (val type = line.getString("record")) {
            "StepsRecord" -> StepsRecord.Builder(metadata, time("start"), time("end"), line.getLong("count")).build()
            "WeightRecord" -> WeightRecord.Builder(metadata, time("time"), Mass.fromGrams(line.getDouble("kg") * 1000)).build()
            "HeightRecord" -> HeightRecord.Builder(metadata, time("time"), Length.fromMeters(line.getDouble("m"))).build()
            "SleepSessionRecord" -> SleepSessionRecord.Builder(metadata, time("start"), time("end")).build()
            else -> throw IllegalArgumentException("unknown record type $type")
        }
        activity.getSystemService(HealthConnectManager::class.java)!!
            .insertRecords(listOf(record), Runnable::run, OutcomeReceiver { })
    }
}

@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @Test
    fun run() {
        val app = App()
        System.`in`.bufferedReader().forEachLine { line ->
            if (line.isNotBlank()) app.handle(line)?.let { println(it) }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppRunner::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
