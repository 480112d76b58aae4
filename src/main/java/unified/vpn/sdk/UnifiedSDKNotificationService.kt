/*
 * Keeps a VPN status notification in step with bus events and hands each built notification to a
 * remote daemon. State events update the current state, clear counters when leaving IDLE and start
 * the repeating speed job on CONNECTED. Traffic events store cumulative byte totals and the change
 * since the previous accepted sample. One mutex guards the state and counters, and
 * prepareNotification takes it as well, so manageNotification must run outside any withLock block.
 * Speeds are byte deltas divided by whole seconds between samples, passed with totals to the
 * delegate together with the fallback delegate.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Обновляет уведомление VPN в зависимости от состояния [VpnState].
 *
 *
 * В уведомлении содержатся счетчики трафика и скорости. Обновление скорости выполняется
 * в корутине [trafficJob]. Если она не запущена, то создается новая.
 */
class UnifiedSDKNotificationService(
    private val context: Context,
    eventBus: EventBus,
    private val configSource: UnifiedSdkConfigSource,
    private val notificationDelegate: NotificationDelegate,
    private val fallbackDelegate: NotificationDelegate,
    private val daemonService: RemoteDaemonService,
    private val scope: CoroutineScope,
) : BusListener {

    private val logger = Logger.create("NotificationManager")

    /**
     * Kotlin's Mutex is not reentrant, so calling manageNotification while holding this lock would
     * suspend forever on prepareNotification.
     */
    private val mutex = Mutex()
    private var currentState: VpnState = VpnState.IDLE
    /**
     * trafficRx and trafficTx hold the last accepted cumulative totals, the Last fields equal them
     * after each sample, and the Diff fields hold the change since the sample before.
     */
    private var trafficRx: Long = 0
    private var trafficRxDiff: Long = 0
    private var trafficRxLast: Long = 0
    private var trafficTx: Long = 0
    private var trafficTxDiff: Long = 0
    private var trafficTxLast: Long = 0
    /**
     * Milliseconds between the last two accepted samples, taken from elapsedRealtime, so
     * wall-clock changes do not skew speeds.
     */
    private var trafficTimeDiff: Long = 0
    private var trafficTimeLast: Long = 0

    private var trafficJob: Job? = null

    /**
     * Регистрирует сервис, который обновляет состояние уведомления.
     *
     * @param eventBus шина событий.
     */
    init {
        eventBus.register(this)
    }

    /**
     * Запускает обновление счетчиков скорости раз в [TRAFFIC_UPDATE_SECONDS].
     */
    private fun startTrafficSpeedUpdates() {
        // Cancelling first means at most one loop started here runs at a time.
        trafficJob?.cancel()
        trafficJob = scope.launch {
            while (isActive) {
                // In any other state the loop keeps ticking without redrawing until a later state
                // event cancels it.
                if (currentState == VpnState.CONNECTED) {
                    try {
                        manageNotification(currentState, false)
                    } catch (ex: InterruptedException) {
                        logger.error(ex)
                    }
                }
                // 2 × 1000 = 2000 ms between redraws.
                delay(TRAFFIC_UPDATE_SECONDS * 1000)
            }
        }
    }

    /**
     * Обработчик событий. Реагирует только на следующие события:
     *
     *
     * - [NotificationUpdateEvent] - событие обновления уведомления;
     * - [VpnStateEvent] - событие обновления состояния VPN;
     * - [VpnTrafficEvent] - событие обновления счетчиков трафика.
     *
     * Обновляет текущее состояние VPN. Если предыдущее состояние [VpnState.IDLE], сбрасывает
     * счетчики и останавливает обновление скорости. Если новое состояние [VpnState.CONNECTED],
     * запускает обновление скорости, если оно не активно. После смены состояния обновляет
     * уведомление через демон.
     *
     * @param event событие шины сообщений.
     */
    @SuppressLint("DiscouragedApi")
    override fun onReceiveEvent(event: Any) {
        try {
            // currentState is read without the lock here, and reset is requested only when idle.
            if (event is NotificationUpdateEvent) {
                scope.launch {
                    manageNotification(
                            currentState,
                            currentState == VpnState.IDLE
                    )
                }
            }
            if (event is VpnStateEvent) {
                val vpnState = event.vpnState
                logger.verbose("VpnState event %s", vpnState)
                scope.launch {
                    mutex.withLock {
                        // A DISCONNECTING that follows IDLE is dropped entirely: the state stays
                        // IDLE and no notification is sent.
                        if (currentState == VpnState.IDLE &&
                                vpnState == VpnState.DISCONNECTING
                        ) {
                            return@launch
                        }
                        // This checks the previous state, so counters are cleared on the first
                        // event after IDLE, such as IDLE to CONNECTING_VPN, and a new session
                        // shows zero.
                        if (currentState == VpnState.IDLE) {
                            trafficRx = 0
                            trafficTx = 0
                            trafficRxDiff = 0
                            trafficTxDiff = 0
                            if (trafficJob != null) {
                                trafficJob?.cancel()
                                trafficJob = null
                            }
                        }
                        // The speed loop starts on the CONNECTED event, and only if no live job
                        // exists.
                        if (vpnState == VpnState.CONNECTED) {
                            if (trafficJob != null) {
                                // A job may still be referenced after it was cancelled or failed,
                                // so it is restarted when no longer active.
                                if (!trafficJob!!.isActive) {
                                    startTrafficSpeedUpdates()
                                }
                            } else {
                                startTrafficSpeedUpdates()
                            }
                        }
                        // Assigned last because the checks above must compare against the old
                        // state.
                        currentState = vpnState
                    }
                    // Called after the lock is released because prepareNotification acquires the
                    // same mutex.
                    manageNotification(currentState, currentState == VpnState.IDLE)
                }
            }
            if (event is VpnTrafficEvent) {
                scope.launch {
                    mutex.withLock {
                        val trafficTimeNow = SystemClock.elapsedRealtime()
                        val timeDiff = trafficTimeNow - trafficTimeLast

                        // Samples less than a second after the last accepted one are dropped, so
                        // each delta spans at least one second.
                        if (timeDiff > TimeUnit.SECONDS.toMillis(1)) {
                            trafficRx = event.rx
                            trafficTx = event.tx
                            // Example: totals rise from 10000 to 15000 bytes over 2500 ms, giving
                            // a diff of 5000 and a time diff of 2500.
                            trafficRxDiff = trafficRx - trafficRxLast
                            trafficTxDiff = trafficTx - trafficTxLast
                            trafficTimeLast = trafficTimeNow
                            trafficTimeDiff = timeDiff
                            trafficRxLast = trafficRx
                            trafficTxLast = trafficTx

                            logger.verbose(
                                "Traffic update diff rx: %d tx: %d for %d",
                                trafficRxDiff,
                                trafficTxDiff,
                                trafficTimeDiff
                            )
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
            logger.error(ex)
        }
    }

    private suspend fun manageNotification(state: VpnState, reset: Boolean) {
        // Config is reloaded on every call, so changes take effect on the next redraw.
        val config = configSource.loadNotification()
        val notification = prepareNotification(config, state)
        val extra = Bundle()
        // The daemon reads the notification and the reset flag from this bundle.
        extra.putParcelable(SdkNotificationService.ARG_NOTIFICATION, notification)
        extra.putBoolean(SdkNotificationService.RESET, reset)
        logger.verbose("sendMessageToDaemon %s", notification)
        daemonService.sendMessageToDaemon(
            SdkNotificationService.NOTIFICATION_DAEMON_ID,
            extra,
            object : DaemonCallback.Stub() {
                // The daemon's reply is ignored, so delivery failures go unnoticed here.
                override fun onComplete(props: Bundle?) {

                }
            }
        )
    }



    private suspend fun prepareNotification(
        config: SdkNotificationConfig,
        rawState: VpnState,
    ): Notification = mutex.withLock {
        logger.verbose("manageNotification: state %s", rawState)

        val state = mapState(rawState)

        // Whole seconds are used, and max with 1.0 avoids dividing by zero when the time diff is
        // under a second, such as 0 before any sample; with 5000 bytes over 2500 ms, 2 seconds
        // gives 2500 bytes per second, and abs turns a negative delta positive.
        val rxSpeed: Long = Math.abs(
            trafficRxDiff / max(
                1.0, TimeUnit.MILLISECONDS.toSeconds(trafficTimeDiff).toDouble()
            )
        ).toLong()
        val txSpeed: Long = Math.abs(
            trafficTxDiff / max(
                1.0, TimeUnit.MILLISECONDS.toSeconds(trafficTimeDiff).toDouble()
            )
        ).toLong()

        // The notification built here is the value returned from withLock.
        notificationDelegate.create(
            context,
            config,
            state,
            trafficRx,
            trafficTx,
            rxSpeed,
            txSpeed,
            fallbackDelegate
        )
    }

    /**
     * The three connecting phases are shown as CONNECTING_VPN, and every other state passes
     * through unchanged.
     */
    private fun mapState(state: VpnState): VpnState {
        return when (state) {
            VpnState.CONNECTING_PERMISSIONS,
            VpnState.CONNECTING_CREDENTIALS,
            VpnState.CONNECTING_VPN -> VpnState.CONNECTING_VPN
            else -> state
        }
    }

    companion object {
        /**
         * Идентификатор уведомления о состоянии.
         */
        const val NOTIFICATION_ID_STATE = 3333

        /**
         * Интервал обновления счетчиков скорости в секундах.
         */
        const val TRAFFIC_UPDATE_SECONDS: Long = 2
        const val NOTIFICATION_UPDATE_SECONDS: Long = 1
    }
}
