/*
 * Holds the settings and live detection state of one beacon notification entry and decides when it
 * notifies. setEntry parses the entry id into account, number, UUID, major/minor and event
 * settings, and its categories into frequency, do-not-disturb periods and heatmap use. A scan
 * cycle calls init and then feeds results through detect and updateRssi. The fence logic turns the
 * last three detect results into enter, leave, dwell or out transitions and flags statusChanged.
 * notifyIfMatchEvent notifies when the strongest RSSI falls in the configured proximity band, or
 * when a changed transition matches eventEnter, and records the time.
 */
package li.yapp.sdk.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLDefaultManager;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.util.YLISO8601Date;

public class YLBeacon {

    private static final String TAG = "YLBeacon";

    public static final int BEACONFENCE_TRANSITION_NONE = 0;
    public static final int BEACONFENCE_TRANSITION_ENTER = 1;
    public static final int BEACONFENCE_TRANSITION_LEAVE = 2;
    public static final int BEACONFENCE_TRANSITION_DWELL = 3;
    public static final int BEACONFENCE_TRANSITION_OUT = 4;

    static final int PROXMITY_UNKNOWN = 0;
    static final int PROXMITY_IMMEDIATE = 1;
    static final int PROXMITY_NEAR = 2;
    static final int PROXMITY_Far = 3;


    public static final int DETECT_QUEUE_SIZE = 3;

    static final int STATUS_NONE = 0;
    static final int STATUS_CREATED = 1;
    static final int STATUS_ENTERED = 3;
    static final int STATUS_LEAVED = 4;

    static final int MINIMUM_RSSI = -128;

    public String accountId;
    public String applicationId;
    public int number;
    public UUID uuid;
    public boolean hasMajor = false;
    public int major;
    public boolean hasMinor = false;
    public int minor;
    public int region = 0;
    public int eventEnter = 0;
    public int frequency = 0;
    public List<YLISO8601Date> disturbDates = new ArrayList<>();
    public boolean useHeatmap = false;

    public int status = STATUS_CREATED;
    public boolean canDetect = false;
    public boolean canDetectRegion = false;
    public int rssi =MINIMUM_RSSI; //－128を検出不能扱いにする。
    public long lastNotifiedAt = 0L;

    private YLNotifyNotificationJSON.Entry entry;
    YLNotifier notifier;
    Context context;

    public YLBeacon(Context context) {
        this.context = context;
        notifier = YLNotifier.getInstance(context);

    }

    public void parseId(String id)
    {
        /*
         *  ":" 区切りの 3 番目以降:
         *  accountId-applicationId:number:uuid:major:minor(:region:eventEnter)
         */
        String[] argArray = id.split(":");
        // Needs at least five fields. split drops trailing empty fields, so an id ending in an
        // empty major or minor lacks that index and it is then treated as absent. Field 2 must contain "-", and only
        // its first two pieces are used. Example: "x:y:acc-app:5:uuid:100:7" gives number 5, major
        // 100 and minor 7.
        String value = argArray[2];
        String[] valueArray = value.split("-");
        accountId =valueArray[0];
        applicationId=valueArray[1];
        number =0;
        if(!argArray[3].isEmpty())
            number =Integer.parseInt(argArray[3]);

        // UUID.fromString and Integer.parseInt throw on malformed fields, so a bad id stops
        // setEntry partway through.
        uuid =UUID.fromString(argArray[4]);

        // These flags, like region and eventEnter, are assigned only when their field is present,
        // so they keep values from an earlier setEntry when a later id omits that field.
        if(argArray.length > 5 && !argArray[5].isEmpty()) {
            hasMajor = true;
            major = Integer.parseInt(argArray[5]);
        }
        if(argArray.length > 6 && !argArray[6].isEmpty()){
            hasMinor = true;
            minor = Integer.parseInt(argArray[6]);
        }

        if(argArray.length > 7){
            // レンジ in/out イベントの判定条件 (0 の場合はエンター/リーブイベントで判定するのでレンジ設定はなし)
            if(!argArray[7].isEmpty()) {
                region = Integer.parseInt(argArray[7]);
            }
        }

        if(argArray.length > 8){
            // エンター/リーブの判定条件 (0:none, 1:in, 2:out)
            if(!argArray[8].isEmpty()) {
                eventEnter = Integer.parseInt(argArray[8]);
            }
        }

    }


    public String getId() {

        return entry.id;
    }


    /**
     * Keeps the strongest reading since the last resetRssi: readings of -70, -55 and -62 leave
     * -55.
     */
    public void updateRssi(int rssi) {

        if ( this.rssi < rssi ) {
            this.rssi = rssi;
        }
    }


    public void resetRssi() {
        rssi = MINIMUM_RSSI;
    }


    public void setEntry(YLNotifyNotificationJSON.Entry entry) {
        this.entry = entry;
        parseId(entry.id);
        parseCategory();
    }

    // イベントクライテリアの frequency, do-not-disturb (disturbDate), heatmap を解析する
    private void parseCategory() {
        if (entry == null) {
            return;
        }
        // disturbDates is rebuilt on each parse, while frequency and useHeatmap keep their earlier
        // values when no matching category appears.
        disturbDates.clear();
        if (entry.category.size() > 0 && !entry.id.isEmpty()) {
            for (YLCategory category : entry.category) {
                if (category._term.isEmpty() || category._scheme.isEmpty()) continue;

                String term = category._term;
                String scheme = category._scheme;

                if (term.isEmpty()) continue;

                // Schemes are matched by suffix, and a frequency term counts only when it parses
                // as a relative duration; getNextNotifyInterval later reads its seconds.
                if (scheme.endsWith("/ns/notification?frequency")) {
                    YLISO8601Date date = YLISO8601Date.parse(term);
                    if (date.isRelative()) {
                        frequency = date.getRelativeSeconds();
                        Log.d(TAG, "frequency(sec) = " + frequency);
                    }

                } else if (scheme.endsWith("/ns/notification?do-not-disturb")) {
                    String[] parts = term.split("/");
                    if (parts.length == 2) { // 2つのDateを含まないとデータ不正とみなす(スルー)
                        YLISO8601Date date = YLISO8601Date.parse(term);
                        disturbDates.add(date);
                    }
                } else if (scheme.endsWith("/ns/ibeacon?heatmap")) {
                    // A term that is not an integer throws NumberFormatException; only 1 turns the
                    // heatmap on.
                    useHeatmap = Integer.parseInt(term) == 1;
                    Log.d(TAG, "useHeatmap = " + useHeatmap);
                }
            }
        }
    }

    public void detect(boolean yes)
    {
        Log.d(TAG, "detect! " + yes + " " + getId());
        // Keeps the latest DETECT_QUEUE_SIZE results and drops the oldest: true, true, false, true
        // leaves true, false, true.
        detectQueue.add(yes);
        if(detectQueue.size() > DETECT_QUEUE_SIZE){
            detectQueue.remove();
        }
        finding = false;
    }

    private boolean finding = true; //init() で true、detect() で false になる。

    public boolean isFinding() {
        return finding;
    }

    /**
     * True only when every queued result is true and the beacon is not already entered; an empty
     * queue also gives true.
     */
    public boolean isEntering() {
        if (status == STATUS_ENTERED) return false;

        for (int i = 0; i < detectQueue.size(); i+= 1) {
            boolean flag = detectQueue.get(i);
            if (flag == false) return false;
        }
        return true;
    }

    /**
     * Requires every queued result to be false. With an empty queue both this and isEntering pass,
     * and updateFenceTransition takes the enter branch first.
     */
    public boolean isLeaveing() {
        if (status == STATUS_LEAVED) return false;

        for (int i = 0; i < detectQueue.size(); i+= 1) {
            boolean flag = detectQueue.get(i);
            if (flag == true) return false;
        }
        return true;
    }

    public void forceLeave() {
        statusChanged = true;
        status = STATUS_LEAVED;
        lastTransition = BEACONFENCE_TRANSITION_OUT;
    }

    LinkedList<Boolean> detectQueue = new LinkedList<Boolean>();

    public int lastTransition = BEACONFENCE_TRANSITION_NONE;

    private boolean resetTransition = true;
    /**
     * The transition is recomputed once at first use and once after each resetTransition(); later
     * calls return the stored value, so statusChanged() and notifyIfMatchEvent see the same
     * transition.
     */
    public int getFenceTransition()
    {
        Log.d(TAG, "getFenceTransition 1 " + lastTransition);
        if (resetTransition) {
            resetTransition = false;
            updateFenceTransition();
        }
        Log.d(TAG, "getFenceTransition 3 " + lastTransition);

        return lastTransition;
    }

    /**
     * statusChanged is set to true only here and in forceLeave and cleared only by init, so it
     * reports any change since the last init. Example: a queue of true, true, true from the
     * created status gives ENTER. A second update with the same queue falls to the last branch and
     * gives DWELL, which is flagged as a change because the previous transition was not DWELL.
     */
    public void updateFenceTransition()
    {
        Log.d(TAG, "updateFenceTransition 1 " + "lastTransition = " + lastTransition);
        int transition = BEACONFENCE_TRANSITION_NONE;
        if (isEntering() && status != STATUS_ENTERED)
        {
            status = STATUS_ENTERED;
            statusChanged = true;
            transition = BEACONFENCE_TRANSITION_ENTER;
        }
        else if (isLeaveing() && status != STATUS_LEAVED)
        {
            // A leave with no earlier transition is reported as OUT without a change flag, so a
            // beacon never seen produces no leave event.
            if(lastTransition != BEACONFENCE_TRANSITION_NONE) {
                statusChanged = true;
                status = STATUS_LEAVED;
                transition = BEACONFENCE_TRANSITION_LEAVE;
            }else{
                status = STATUS_LEAVED;
                transition = BEACONFENCE_TRANSITION_OUT;
            }
        }
        else
        {
            if (status == STATUS_ENTERED)
            {
                if (lastTransition  != BEACONFENCE_TRANSITION_DWELL) {
                    statusChanged = true;
                }
                transition = BEACONFENCE_TRANSITION_DWELL;
            }
            else
            {
                // Moving to OUT counts as a change only after an ENTER, LEAVE or DWELL.
                if ((lastTransition != BEACONFENCE_TRANSITION_NONE) && (lastTransition != BEACONFENCE_TRANSITION_OUT)) {
                    statusChanged = true;
                }
                transition = BEACONFENCE_TRANSITION_OUT;
            }
        }
        lastTransition = transition;
        Log.d(TAG, "transition = " + lastTransition);
    }

    public void resetTransition() {
        resetTransition = true;
    }


    /**
     * The thresholds are strict: -35 is immediate, -50 is near, and -60 or the -128 placeholder is
     * far.
     */
    public int getRegionStatus() {
        if ( rssi > -40 ) {
            return PROXMITY_IMMEDIATE;
        } else if ( rssi > -60 ) {
            return PROXMITY_NEAR;
        } else {
            return PROXMITY_Far;
        }
    }


    //前回ステータスからの変化があったかどうか。true=変化あり
    private boolean statusChanged = false;

    /**
     * Starts a scan cycle by resetting only the finding and change flags; the detect queue and
     * RSSI are kept.
     */
    public void init() {
        finding = true;
        statusChanged =  false;
    }

    public void setCanDetectRegion(boolean yes)
    {
        canDetectRegion = yes;
    }

    public boolean statusChanged()
    {
        getFenceTransition();

        return statusChanged;
    }

    int _next_notify_interval = -1;

    /**
     * Computed once and cached: frequency seconds when positive, otherwise the resource integer
     * divided by 1000 (60000 gives 60). A frequency parsed by a later setEntry does not change a
     * cached value.
     */
    private int getNextNotifyInterval() {
        if ( _next_notify_interval == -1 ) {

            if ( frequency > 0 ) {
                _next_notify_interval = frequency;
            } else {
                _next_notify_interval = context.getResources().getInteger(R.integer.beacon_next_notify_interval) / 1000;
            }
        }

        return _next_notify_interval;
    }

    public boolean canNotify() {

        // Region beacons need canDetectRegion first; the notifier decides the rest, given the
        // ibeacon kind, this id, the interval and the disturb dates.
        if(isRegionDetector()){
            if(!canDetectRegion){
                return false;
            }
        }

        return notifier.isNotDisturbedAndSetLastNotify("ibeacon", getId(), getNextNotifyInterval(), disturbDates, true);
    }

    // regionのビーコンかどうか
    public boolean isRegionDetector() {
        return (region != 0);
    }

    // 最終通知時刻を現在時刻で記録する
    private void forceSetLastBeaconFenceTime(){
        long current = System.currentTimeMillis();
        YLDefaultManager.getInstance(context).setLastNotificationTime("ibeacon", getId(), current);
    }

    private void notifySummary() {
        notifier.notifyBeaconMessage(entry);
        YLAnalytics.sendEventBeaconOpen(context, entry.summary);

    }

    private String getAnalyticsIdentifier() {
        // An absent major or minor leaves its field empty, e.g. major 100 and no minor gives
        // uuid:100:.
        return uuid.toString() + ":" +(hasMajor?major:"")+":"+(hasMinor?minor:"");
    }

    public void notifyIfMatchEvent() {
        Log.d(TAG, "notify 1 " + getId());

        if (!canNotify()) return;
        if (entry == null) return;

        //region設定が「on」の場合は、離れすぎているかチェック
        if(region !=0){
            //region status
            int status = getRegionStatus();
            Log.d(TAG, "notify rssi = " + rssi + " regionStatus = " + status);
            if (region ==PROXMITY_IMMEDIATE && status ==PROXMITY_IMMEDIATE) {
                notifySummary();
            } else if (region ==PROXMITY_NEAR && status ==PROXMITY_NEAR) {
                notifySummary();
            } else if (region ==PROXMITY_Far && status ==PROXMITY_Far) {
                notifySummary();
            }

        }
        else {
            int t = getFenceTransition();
            Log.d(TAG, "notify enter = " + eventEnter + ", transition = " + t);
            //region設定が「off」の場合は、transitionの変化があったときだけ通知する
            //statusが変化しなかったら何もしない
            if (!statusChanged()) return;
            // Notifications go out only for eventEnter 1 on ENTER and eventEnter 2 on LEAVE, and
            // not when useHeatmap is set; every other combination sends nothing.
            if ((eventEnter ==3 && (t == BEACONFENCE_TRANSITION_LEAVE || t == BEACONFENCE_TRANSITION_OUT)) ||
                ( eventEnter == 0 && (t == BEACONFENCE_TRANSITION_DWELL) )) {
                // 通知しない
            } else if (eventEnter ==1 && t ==BEACONFENCE_TRANSITION_ENTER) {
                if(!useHeatmap) notifySummary();
            } else if (eventEnter ==2 && t ==BEACONFENCE_TRANSITION_LEAVE) {
                if(!useHeatmap) notifySummary();
            }

        }

        // Reached whether or not a notification was sent, so the stored time advances on every
        // check that gets this far.
        forceSetLastBeaconFenceTime();

    }


}
