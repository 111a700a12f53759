/*
 * Runs HealthConnectPlugin end to end under Robolectric. Each test starts a fresh App, seeds
 * permissions or Health Connect records through App.handle, then sends a bridge call through
 * App.call and checks the "data" object of Capacitor's answer. The helpers build the JSON lines
 * that handle accepts: ten-minute step records, sleep sessions, and times counted back from now.
 * Grants must be sent before the call that requests them, because the request is answered from the
 * permissions granted so far.
 */
package se.elveria.healthbit

import android.content.Intent
import android.widget.ScrollView
import android.widget.TextView
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import se.elveria.healthbit.stubs.App

@RunWith(RobolectricTestRunner::class)
class HealthConnectPluginTest {
    private val app = App()
    /**
     * Five read permissions plus WRITE_NUTRITION, in this order, so take(2) gives READ_STEPS and
     * READ_NUTRITION.
     */
    private val six = listOf("STEPS", "NUTRITION", "WEIGHT", "HEIGHT", "SLEEP")
        .map { "android.permission.health.READ_$it" } + "android.permission.health.WRITE_NUTRITION"

    /**
     * A rejected call carries "error" instead of "data", so getJSONObject throws for it; such
     * calls go through app.call directly.
     */
    private fun data(method: String, options: String = "{}") = app.call(method, options).getJSONObject("data")

    /**
     * Fractional hours are cut to whole seconds, so ago(8.6) is 30960 seconds before now.
     */
    private fun ago(hours: Double) = Instant.now().minusSeconds((hours * 3600).toLong())

    /**
     * The end is parsed from the start plus 600 seconds, so start must be a full ISO instant.
     */
    private fun steps(pkg: String, start: String, count: Int) = app.handle("""{"record":"StepsRecord",
        "package":"$pkg","start":"$start","end":"${Instant.parse(start).plusSeconds(600)}","count":$count}""")

    private fun sleep(start: Instant, end: Instant) =
        app.handle("""{"record":"SleepSessionRecord","start":"$start","end":"$end"}""")

    @Test
    fun startRegistersThePlugin() {
        assertNotNull(app.activity.bridge.getPlugin("HealthConnect"))
    }

    @Test
    fun getStatusSaysAvailable() {
        assertEquals("available", data("getStatus").getString("status"))
    }

    @Test
    fun checkAuthListsTheGrantedPermissions() {
        app.handle(JSONObject().put("grant", JSONArray(six.take(2))))
        assertEquals(JSONObject().put("granted", JSONArray(six.take(2))).put("allGranted", false).toString(),
            data("checkAuth").toString())
    }

    @Test
    fun requestAuthAsksForTheSixPermissions() {
        app.handle(JSONObject().put("grant", JSONArray(six)))
        assertTrue(data("requestAuth").getBoolean("allGranted"))
        assertEquals(six.toSet(), shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toSet())
    }

    @Test
    fun readStepsGivesTheLargestOrigin() {
        steps("com.example.fit", "2026-03-01T08:00:00Z", 8000)
        steps("com.example.watch", "2026-03-01T09:00:00Z", 7500)
        steps("com.example.watch", "2026-03-02T09:00:00Z", 9000)
        // The third record starts after endDate and is left out. The count is 8000, the larger
        // origin, not the 15500 sum of both, and sourceCount counts the two packages.
        assertEquals("""{"count":8000,"origins":[{"package":"com.example.fit","count":8000},""" +
            """{"package":"com.example.watch","count":7500}],"sourceCount":2}""",
            data("readSteps", """{"startDate":"2026-03-01T00:00:00Z","endDate":"2026-03-02T00:00:00Z"}""").toString())
    }

    @Test
    fun readBodyGivesTheNewestWeightAndHeight() {
        app.handle("""{"record":"WeightRecord","time":"${ago(48.0)}","kg":80.0}""")
        app.handle("""{"record":"WeightRecord","time":"${ago(2.0)}","kg":72.5}""")
        app.handle("""{"record":"HeightRecord","time":"${ago(1.0)}","m":1.75}""")
        app.handle("""{"record":"HeightRecord","time":"${ago(30.0)}","m":1.70}""")
        // More records than one page holds: the newest must still be found.
        repeat(1000) { app.handle("""{"record":"WeightRecord","time":"${ago(100.0 + it)}","kg":90.0}""") }
        val body = data("readBody")
        assertEquals(72.5, body.getDouble("weightKg"), 1e-9)
        // The newest weight (2 hours old) and the newest height (1.75 m, 1 hour old) win over
        // older ones; metres become centimetres, 1.75 to 175.0.
        assertEquals(175.0, body.getDouble("heightCm"), 1e-9)
    }

    @Test
    fun readSleepMeasuresTheSessionThatEndedLast() {
        sleep(ago(30.0), ago(27.0))
        sleep(ago(8.6), ago(1.0).minusSeconds(25))
        // Only the later session counts: from 30960 s to 3625 s ago is 27335 s, 455.58 minutes,
        // cut to 455. The earlier 3-hour session adds nothing.
        assertEquals(455, data("readSleep").getInt("minutes"))
    }

    @Test
    fun writtenNutritionIsReadBack() {
        assertTrue(data("writeNutrition", """{"name":"Oats","kcal":350,"protein":12.5}""").getBoolean("inserted"))
        val entry = data("readNutrition").getJSONArray("records").getJSONObject(0)
        assertEquals("Oats", entry.getString("name"))
        assertEquals(350.0, entry.getDouble("kcal"), 1e-9)
        assertEquals(12.5, entry.getDouble("protein"), 1e-9)
        // The stored start time is taken at write time, so it lies within the last 360 seconds.
        assertTrue(Instant.parse(entry.getString("startTime")).isAfter(ago(0.1)))
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun healthConnectOpensThePrivacyScreen() {
        for (intent in listOf(Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
                Intent("android.intent.action.VIEW_PERMISSION_USAGE").addCategory("android.intent.category.HEALTH_PERMISSIONS"))) {
            // Both the rationale action and the permission-usage view, limited to this package,
            // must resolve to the screen, either directly or through an alias whose targetActivity
            // names it.
            val info = app.activity.packageManager.resolveActivity(intent.setPackage(app.activity.packageName), 0)!!
            assertEquals(PermissionsRationaleActivity::class.java.name, info.activityInfo.targetActivity ?: info.activityInfo.name)
        }
        val screen = Robolectric.buildActivity(PermissionsRationaleActivity::class.java).setup().get()
        val text = (screen.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView)
            .getChildAt(0) as TextView
        assertTrue(text.text.contains("not uploaded"))
        // At xxhdpi one dp is 3 px, so 144 px is a 48 dp padding.
        assertEquals(144, text.paddingLeft)
    }

    @Test
    fun emptyStoreGivesZeroesAndNoBody() {
        assertEquals("""{"count":0,"origins":[],"sourceCount":0}""", data("readSteps").toString())
        // With nothing stored, readBody sets neither weightKg nor heightCm, so the object has no
        // keys.
        assertEquals(0, data("readBody").length())
        assertEquals(0, data("readSleep").getInt("minutes"))
    }

    @Test
    fun writeNutritionWithoutOptionsStoresAMeal() {
        data("writeNutrition")
        val entry = data("readNutrition").getJSONArray("records").getJSONObject(0)
        // Without options the meal is named "Meal" with zero kcal and zero protein.
        assertEquals("Meal", entry.getString("name"))
        assertEquals(0.0, entry.getDouble("kcal"), 0.0)
        assertEquals(0.0, entry.getDouble("protein"), 0.0)
    }

    @Test
    fun sleepThatEndedOver36HoursAgoIsNotRead() {
        // This 7-hour session ended 37 hours ago, outside the 36-hour window.
        sleep(ago(44.0), ago(37.0))
        assertEquals(0, data("readSleep").getInt("minutes"))
    }

    @Test
    fun withoutHealthConnectCallsAreRejected() {
        // Removing the system service makes getStatus report unavailable, and every other call is
        // rejected with an error message.
        Shadow.extract<ShadowContextImpl>(app.activity.baseContext).removeSystemService("healthconnect")
        assertEquals("unavailable", data("getStatus").getString("status"))
        assertEquals("Health Connect unavailable", app.call("readSteps").getJSONObject("error").getString("message"))
    }
}
