// Stand-in for the device's Health Connect service, which Android 14+ keeps in the system as
// HealthConnectManager ("healthconnect") and Robolectric lacks. It keeps the records of one start of the
// app in memory and answers the calls that connect-client makes for HealthConnectPlugin.
package se.elveria.healthbit.stubs

import android.app.Application
import android.app.SystemServiceRegistry
import android.content.Context
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthServicesInitializer
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.DataOrigin
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.os.Binder
import android.os.OutcomeReceiver
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Registers the service without the binder that Robolectric cannot publish. */
@Implements(HealthServicesInitializer::class, isInAndroidSdk = false)
class ShadowHealthServicesInitializer {
    companion object {
        @JvmStatic @Implementation
        fun registerServiceWrappers() = SystemServiceRegistry.registerContextAwareService(
            "healthconnect", HealthConnectManager::class.java,
            SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder { context ->
                ReflectionHelpers.callConstructor(HealthConnectManager::class.java,
                    ClassParameter.from(Context::class.java, context),
                    ClassParameter.from(IHealthConnectService::class.java,
                        IHealthConnectService.Stub.asInterface(Binder())))
            })
    }
}

@Implements(HealthConnectManager::class, isInAndroidSdk = false)
class ShadowHealthConnectManager {
    companion object {
        private val stores = WeakHashMap<Application, MutableList<Record>>()

        /** Each start of the app, a new Application, begins with an empty store. */
        private val store get() = synchronized(stores) {
            stores.getOrPut(RuntimeEnvironment.getApplication()) { mutableListOf() }
        }

        private fun origin(record: Record): String? = record.metadata.dataOrigin.packageName

        private fun time(record: Record) = (record as? IntervalRecord)?.startTime ?: (record as InstantRecord).time

        /** The records of the type whose (start) time lies in the range, from the origins if any are given. */
        private fun find(type: Class<*>, range: TimeRangeFilter?, origins: Set<DataOrigin>): List<Record> {
            val filter = range as TimeInstantRangeFilter
            return synchronized(store) { store.toList() }.filter {
                val time = time(it)
                type.isInstance(it) && !time.isBefore(filter.startTime) && time.isBefore(filter.endTime) &&
                    (origins.isEmpty() || origins.any { o -> o.packageName == origin(it) })
            }
        }
    }

    @Implementation
    fun insertRecords(records: List<Record>, executor: Executor,
                      receiver: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) {
        for (record in records) {
            record.metadata.id = UUID.randomUUID().toString()
            if (origin(record).isNullOrEmpty()) ReflectionHelpers.setField(record.metadata, "mDataOrigin",
                DataOrigin.Builder().setPackageName(RuntimeEnvironment.getApplication().packageName).build())
        }
        synchronized(store) { store += records }
        executor.execute { receiver.onResult(InsertRecordsResponse(records)) }
    }

    /** Serves the first page only, sorted by (start) time in the order asked for; no call reads a next page. */
    @Implementation
    fun <T : Record> readRecords(request: ReadRecordsRequest<T>, executor: Executor,
                                 receiver: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>) {
        val filters = request as ReadRecordsRequestUsingFilters<T>
        val records = find(request.recordType, filters.timeRangeFilter, filters.dataOrigins).sortedBy(::time)
            .let { if (filters.isAscending) it else it.reversed() }.take(filters.pageSize)
            .map { request.recordType.cast(it) }
        executor.execute { receiver.onResult(ReadRecordsResponse(records, -1)) }
    }

    /** Sums the steps; an aggregate that nothing matched has no value. */
    @Implementation
    fun <T> aggregate(request: AggregateRecordsRequest<T>, executor: Executor,
                      receiver: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>) {
        val steps = find(StepsRecord::class.java, request.timeRangeFilter, request.dataOriginsFilters)
        val results = HashMap<Int, AggregateResult<*>>()
        if (steps.isNotEmpty() && request.aggregationTypes.any { it == StepsRecord.STEPS_COUNT_TOTAL }) {
            results[StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier] =
                AggregateResult(steps.sumOf { (it as StepsRecord).count })
                    .setDataOrigins(steps.map { origin(it) }.distinct())
        }
        executor.execute { receiver.onResult(AggregateRecordsResponse<T>(results)) }
    }
}
