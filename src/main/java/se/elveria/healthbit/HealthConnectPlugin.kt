/*
 * Exposes Health Connect to the JavaScript side of a Capacitor app. Each plugin method first
 * checks that the SDK is available. It then either resolves at once or launches work on one shared
 * IO coroutine scope, which resolves or rejects the call with a JSObject. Permission checks and
 * prompts both report grants against the same fixed set of permissions. Readers return steps, the
 * latest weight and height, the last sleep session and nutrition entries, and one writer inserts a
 * nutrition record. The scope lasts as long as the plugin and is cancelled when the host is
 * destroyed.
 */
package se.elveria.healthbit

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "HealthConnect")
class HealthConnectPlugin : Plugin() {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later calls still
     * run. Each launch also catches its own exceptions and rejects its call, and Dispatchers.IO
     * keeps the suspending client calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The same contract builds the prompt intent and parses its result, so both sides agree on the
     * permission string format.
     */
    private val permContract: ActivityResultContract<Set<String>, Set<String>> =
        PermissionController.createRequestPermissionResultContract()

    /**
     * Six permissions: reads for steps, nutrition, weight, height and sleep, plus write for
     * nutrition only. allGranted is true only when every one of them has been granted.
     */
    private val perms: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(NutritionRecord::class),
        HealthPermission.getWritePermission(NutritionRecord::class),
        HealthPermission.getReadPermission(WeightRecord::class),
        HealthPermission.getReadPermission(HeightRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class)
    )

    /**
     * Any status other than available, including update required, gives null, and the calling
     * method rejects with "Health Connect unavailable".
     */
    private fun clientOrNull(): HealthConnectClient? =
        if (HealthConnectClient.getSdkStatus(context) ==
            HealthConnectClient.SDK_AVAILABLE)
            HealthConnectClient.getOrCreate(context) else null

    @PluginMethod
    fun getStatus(call: PluginCall) {
        // Any status besides the two named ones becomes "unavailable". This method never rejects,
        // so it can be called before anything else.
        val status = when (HealthConnectClient.getSdkStatus(context)) {
            HealthConnectClient.SDK_AVAILABLE -> "available"
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update-required"
            else -> "unavailable"
        }
        val ret = JSObject().apply {
            put("status", status)
            put("available", status == "available")
        }
        call.resolve(ret)
    }

    @PluginMethod
    fun checkAuth(call: PluginCall) {
        // The elvis return rejects and exits before launching, so no coroutine starts without a
        // client.
        val client = clientOrNull() ?: return call.reject("Health Connect unavailable")
        scope.launch {
            try {
                // Reads what is granted now without prompting the user.
                val granted = client.permissionController.getGrantedPermissions()
                call.resolve(grantResult(granted))
            } catch (e: Exception) {
                call.reject(e.message, e)
            }
        }
    }

    @PluginMethod
    fun requestAuth(call: PluginCall) {
        // The client itself is not used here; the check only gates the prompt.
        if (clientOrNull() == null) return call.reject("Health Connect unavailable")
        val intent = permContract.createIntent(context, perms)
        // The callback is named by string, so renaming onPermissionResult means changing this
        // argument too.
        startActivityForResult(call, intent, "onPermissionResult")
    }

    @ActivityCallback
    private fun onPermissionResult(call: PluginCall?, result: ActivityResult) {
        // With no saved call there is nothing to resolve.
        if (call == null) return
        // Turns the activity result into a set of permission strings, which feeds the same reply
        // shape that checkAuth uses.
        val granted = permContract.parseResult(result.resultCode, result.data)
        call.resolve(grantResult(granted))
    }

    private fun grantResult(granted: Set<String>): JSObject =
        JSObject().apply {
            put("granted", JSArray(granted.toList()))
            // "granted" lists whatever was returned, but allGranted compares only against perms,
            // so extra grants don't change it.
            put("allGranted", granted.containsAll(perms))
        }

    @PluginMethod
    fun readSteps(call: PluginCall) {
        val client = clientOrNull() ?: return call.reject("Health Connect unavailable")
        val zone = ZoneId.systemDefault()
        val startIso = call.getString("startDate")
        val endIso = call.getString("endDate")
        // Without startDate the window starts at today's local midnight in the device zone, and
        // without endDate it ends now. Given values must parse as Instant, meaning UTC text with a
        // Z suffix.
        val start = startIso?.let { Instant.parse(it) }
            ?: LocalDate.now().atStartOfDay(zone).toInstant()
        val end = endIso?.let { Instant.parse(it) } ?: Instant.now()

        scope.launch {
            try {
                val range = TimeRangeFilter.between(start, end)
                val records = client
                    .readRecords(ReadRecordsRequest(StepsRecord::class, range))
                    .records
                // Aggregate per data origin; report the largest single-source total
                // together with a per-source breakdown.
                val origins = records.map { it.metadata.dataOrigin }.toSet()
                // Per-source totals are not summed. If a phone reports 8000 steps and a watch
                // 7500, count is 8000 and origins lists both. With no records, origins stays empty
                // and count and sourceCount are 0.
                var maxTotal = 0L
                val originsArr = JSArray()
                for (origin in origins) {
                    // Each request is limited to one origin by dataOriginFilter, so the totals
                    // don't mix sources.
                    val agg = client.aggregate(
                        AggregateRequest(
                            setOf(StepsRecord.COUNT_TOTAL),
                            range,
                            dataOriginFilter = setOf(origin)
                        )
                    )
                    // A missing aggregate value counts as 0.
                    val total = agg[StepsRecord.COUNT_TOTAL] ?: 0L
                    if (total > maxTotal) maxTotal = total
                    originsArr.put(JSObject().apply {
                        put("package", origin.packageName)
                        put("count", total)
                    })
                }
                call.resolve(JSObject().apply {
                    put("count", maxTotal)
                    put("origins", originsArr)
                    put("sourceCount", origins.size)
                })
            } catch (e: Exception) {
                call.reject(e.message, e)
            }
        }
    }

    @PluginMethod
    fun readBody(call: PluginCall) {
        val client = clientOrNull() ?: return call.reject("Health Connect unavailable")
        scope.launch {
            try {
                // The read covers all history up to now, newest first, so the first page holds the
                // newest record of each type, and only that one is kept.
                val range = TimeRangeFilter.before(Instant.now())

                val weightResp = client.readRecords(
                    ReadRecordsRequest(WeightRecord::class, range, ascendingOrder = false)
                )
                // Picks the newest record by time from the returned records. When there are none,
                // the value is null and its key is left out of the reply.
                val latestWeight = weightResp.records.maxByOrNull { it.time }?.weight?.inKilograms

                val heightResp = client.readRecords(
                    ReadRecordsRequest(HeightRecord::class, range, ascendingOrder = false)
                )
                val latestHeight = heightResp.records.maxByOrNull { it.time }?.height?.inMeters

                call.resolve(JSObject().apply {
                    latestWeight?.let { put("weightKg", it) }
                    // Height is read in meters and sent in centimeters, so 1.8 m becomes 180.0. A
                    // missing value leaves the key out rather than sending null.
                    latestHeight?.let { put("heightCm", it * 100.0) }
                })
            } catch (e: Exception) {
                call.reject(e.message, e)
            }
        }
    }

    @PluginMethod
    fun readSleep(call: PluginCall) {
        val client = clientOrNull() ?: return call.reject("Health Connect unavailable")
        scope.launch {
            try {
                val end = Instant.now()
                // Look back 36 hours for the latest sleep session
                val start = end.minusSeconds(36 * 3600)
                val resp = client.readRecords(
                    ReadRecordsRequest(SleepSessionRecord::class, TimeRangeFilter.between(start, end))
                )
                // The session with the latest endTime wins, and its length runs from its start to
                // its end. A session from 23:00 to 06:30 gives 450 minutes. With no session,
                // minutes is 0.
                val latest = resp.records.maxByOrNull { it.endTime }
                val minutes = latest?.let {
                    Duration.between(it.startTime, it.endTime).toMinutes()
                } ?: 0L
                call.resolve(JSObject().apply { put("minutes", minutes) })
            } catch (e: Exception) {
                call.reject(e.message, e)
            }
        }
    }

    @PluginMethod
    fun readNutrition(call: PluginCall) {
        val client = clientOrNull() ?: return call.reject("Health Connect unavailable")

        val zone = ZoneId.systemDefault()

        val startIso = call.getString("startDate")
        val endIso = call.getString("endDate")

        val start = startIso?.let { Instant.parse(it) } ?: LocalDate.now().atStartOfDay(zone).toInstant()
        val end = endIso?.let { Instant.parse(it) } ?: Instant.now()

        scope.launch {
            try {
                val req = ReadRecordsRequest(
                    recordType = NutritionRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(start, end)
                )
                val resp = client.readRecords(req)

                val records = JSArray().apply {
                    resp.records.forEach { r ->
                        put(JSObject().apply {
                            // Missing fields become "" or 0.0, so every entry carries the same
                            // four keys. startTime is the instant's ISO-8601 text.
                            put("name", r.name ?: "")
                            put("kcal",  r.energy?.inKilocalories ?: 0.0)
                            put("protein", r.protein?.inGrams ?: 0.0)
                            put("startTime", r.startTime.toString())
                        })
                    }
                }
                call.resolve(JSObject().apply { put("records", records) })
            } catch (e: Exception) {
                call.reject(e.message, e)
            }
        }
    }

    @PluginMethod
    fun writeNutrition(call: PluginCall) {
        val client = clientOrNull() ?: return call.reject("Health Connect unavailable")

        // A missing kcal or protein becomes 0.0 and a missing name becomes "Meal". No range checks
        // are made on these values.
        val kcal = call.getDouble("kcal") ?: 0.0
        val protein = call.getDouble("protein") ?: 0.0
        val name = call.getString("name") ?: "Meal"

        scope.launch {
            try {
                // The record spans the minute that ends now. Start and end take their offsets from
                // the same OffsetDateTime, so both use the device's current offset. manualEntry
                // metadata marks the record as entered by hand.
                val nowOffset = OffsetDateTime.now()

                val record = NutritionRecord(
                    startTime = nowOffset.minusMinutes(1).toInstant(),
                    startZoneOffset = nowOffset.minusMinutes(1).offset,
                    endTime = nowOffset.toInstant(),
                    endZoneOffset = nowOffset.offset,
                    energy = Energy.kilocalories(kcal),
                    protein = Mass.grams(protein),
                    metadata = Metadata.manualEntry(),
                    name = name
                )

                client.insertRecords(listOf(record))
                // inserted is sent only after insertRecords returns; a thrown error goes to the
                // catch and rejects the call.
                call.resolve(JSObject().apply { put("inserted", true) })
            } catch (e: Exception) {
                call.reject(e.message, e)
            }
        }
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // Cancels the SupervisorJob, and with it every coroutine still running from the plugin
        // methods.
        scope.coroutineContext[Job]?.cancel()
    }
}
