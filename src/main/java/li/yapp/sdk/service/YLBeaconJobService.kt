/*
 * Runs periodic beacon detection as a one-shot JobScheduler job that queues itself again. The
 * schedule method queues the job under an id taken from the SKU, so a second call replaces any
 * pending run. Each run refreshes the beacon manager, runs detection, sends notifications for
 * matched beacons and queues the next run with the manager's nextInterval. The extras bundle,
 * which carries the isForeground flag, is handed from run to run.
 */
package li.yapp.sdk.service

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import android.util.Log

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import li.yapp.sdk.R
import li.yapp.sdk.model.YLBeacon
import li.yapp.sdk.model.YLBeaconManager

@TargetApi(Build.VERSION_CODES.O)
internal class YLBeaconJobService : JobService() {
    companion object {
        private val TAG = "YLBeaconJobService"

        @SuppressLint("MissingPermission")
        @JvmStatic
        @JvmOverloads
        fun schedule(context: Context, interval: Long, bundle: PersistableBundle? = null) {
            // Any failure, such as an SKU that is not valid hexadecimal, is only logged. No job is
            // then queued, and the caller is not told.
            try {
                val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                        ?: return
                // The job id is the SKU string read as a hexadecimal number.
                val sku = context.getString(R.string.sku) ?: "0"
                // toInt keeps only the low 32 bits, so an SKU of 1ffffffff gives id -1.
                val builder = JobInfo.Builder(sku.toLong(16).toInt(),
                        ComponentName(context, YLBeaconJobService::class.java))
                        .setMinimumLatency(interval)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)

                // Without a bundle the job has no extras, and its run treats isForeground as
                // false.
                bundle?.let(builder::setExtras)

                scheduler.schedule(builder.build())
            } catch (e: Exception) {
                Log.e(TAG, "[schedule] e=${e.message}", e)
            }
        }
    }

    private val beaconManager: YLBeaconManager by lazy { YLBeaconManager(this) }

    override fun onStartJob(params: JobParameters?): Boolean {
        // Results are observed on the main thread, so update, detect and the listener run there.
        // Returning true below keeps the job alive until jobFinished is called.
        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    beaconManager.update()
                    // This is set after update and before detect. Missing params or extras turn
                    // region detection off.
                    beaconManager.canDetectRegion = params?.extras?.getBoolean("isForeground", false) ?: false
                    beaconManager.detect(object : YLBeaconManager.OnDetectListener {
                        override fun onDetect(beacons: Array<YLBeacon>) {
                            for (beacon in beacons) {
                                beacon.notifyIfMatchEvent()
                            }
                            // This is the only place the next run is queued after a normal run. It
                            // happens once detection reports back, before the job finishes; with no
                            // beacon left in the feed (or Bluetooth off) the chain stops here.
                            if (beacons.isNotEmpty()) {
                                YLBeaconJobService.schedule(this@YLBeaconJobService, beaconManager.nextInterval.toLong(), params?.extras)
                            }
                            jobFinished(params, false)
                        }
                    })
                })
        return true
    }

    /**
     * When the system stops the job early, the next run is queued at once with the current
     * nextInterval. Returning false keeps the system from retrying on its own.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        schedule(this, beaconManager.nextInterval.toLong(), params?.extras)
        jobFinished(params, false)
        return false
    }
}
