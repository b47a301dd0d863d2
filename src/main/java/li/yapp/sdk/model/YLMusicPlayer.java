/*
 * Plays an album's tracks through one MediaPlayer and keeps a SoundBall widget's controls,
 * progress wheel and jacket image in step with it, announcing each state change as a local
 * broadcast. setDetailEntries stores the album and its tracks, pointing audio links at matching
 * on-device MediaStore tracks. play or playAtIndex loads a track, resume and stop toggle playback
 * together with a 100 ms progress timer, and seek moves along the track list, broadcasting album
 * completion or a move to the previous album at either end. initSoundBall builds the widget and
 * routes its play, stop, prev and next events back into these methods; initSoundBallProgress reads
 * the view that initSoundBall stored, so it must run after it. destroy cancels the timer and
 * releases the MediaPlayer.
 */
package li.yapp.sdk.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;

import com.todddavies.components.progressbar.ProgressWheel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLMusicJSON;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLSoundBall;

////////////////////////////////////////////////////////////////////////////////
/**
 * SoundBallの状態を管理する為に保持されるクラス
 */
public class YLMusicPlayer {
    private static final String TAG = YLMusicPlayer.class.getSimpleName();

    /** Contextオブジェクト */
    private Context context;

    /** Activityオブジェクト */
    private Activity currentActivity;

    /**
     * SoundBallでの再生をコントロールする MediaPlayer オブジェクト
     */
    private MediaPlayer mediaPlayer;
    /**
     * 現在 SoundBall 上で選択されているアルバムのEntry
     * @see  {@link YLMusicJSON}, {@link YLMusicJSON.Entry}
     */
    public YLMusicJSON.Entry albumEntry;
    /**
     * 現在 SoundBall 上で選択されているアルバムに含まれる楽曲のEntryの配列
     * @see  {@link YLMusicJSON}
     */
    public List<YLMusicJSON.Entry> detailEntries;
    /** AlbumEntryのキャッシュ保持用 */
    private String _cached_albumEntryString;
    /** DetailEntriesのキャッシュ保持用 */
    private String _cached_prevDetailEntriesString;


    /**
     * Track currently loaded into mediaPlayer; it is null until the first play, and while it is
     * null resume does nothing and seek finds no position.
     */
    private YLMusicJSON.Entry playingDetailEntry;
    /**
     * Counter giving each SoundBall made by initSoundBall a rising tag, which setCurrentSoundBall
     * compares to decide how to switch balls.
     */
    private int               currentTag = 0;

    /**
     * Frame found by initSoundBall; initSoundBallProgress looks up the progress wheel inside it.
     */
    private FrameLayout  soundBallView;
    public YLSoundBall  currentSoundBall;
    /**
     * Assigned only in initSoundBallProgress; both the timer task and the buffering listener read
     * it.
     */
    private ProgressWheel soundballProgress;

    // ////////////////////////////////////////////////////////////////////////////
    // Timer
    private Timer timer;

    /**
     * 最初の再生かどうか
     */
    private Boolean isFirstMusicPlay;

    /**
     * At most one task is scheduled at a time: starting replaces it and stopping cancels it and
     * clears it to null.
     */
    private TimerTask soundballProgressTimerTask;

    /**
     * SoundBallの再生進捗を更新する
     */
    class SoundballTimerTask extends TimerTask {
        /**
         * Created when the task is built in startSoundballProgressTimer, so it posts to that
         * calling thread's looper and the view updates run there rather than on the Timer thread.
         */
        final Handler handler = new Handler();



        @Override
        public void run() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on every tick, so ticks while paused, or before a ball or track
                    // exists, change nothing.
                    if (mediaPlayer != null && currentSoundBall != null && mediaPlayer.isPlaying()) {
                        // The wheel copies the ball's current scale so that it stays drawn at the
                        // same size as the ball.
                        soundballProgress.scale = currentSoundBall.currentScale;

                        // 再生位置を360度の角度に換算
                        int math = Math.round(360.0f * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration());
                        // For example, 30000 ms into a 120000 ms track gives 360 * 30000 / 120000
                        // = 90, a quarter turn.
                        soundballProgress.setProgress(math);
                    }
                }
            });

        }

    }

    ////////////////////////////////////////////////////////////////////////////////
    /**
     * YLMusicPlayer のコンストラクタ
     */
    public YLMusicPlayer(Context context) {
        this.context = context;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {
                // A finished track advances like the next button: it plays the following track, or
                // on the last track broadcasts that the album is complete.
                seek(1);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false makes MediaPlayer go on to call the completion listener, so a
                // playback error also leads to seek(1).
                return false;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Hides the wheel when buffering reports 0 and shows it at 100; percentages in
                // between leave its visibility as it was.
                if (YLMusicPlayer.this.soundballProgress != null) {
                    if (percent == 0) {
                        YLMusicPlayer.this.soundballProgress.setVisibility(View.INVISIBLE);
                    }
                    if (percent == 100) {
                        YLMusicPlayer.this.soundballProgress.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Stays true until play is called with resume set.
        isFirstMusicPlay = true;
        // A non-daemon timer; its thread runs until destroy cancels it.
        timer = new Timer(false);

    }

    ////////////////////////////////////////////////////////////////////////////////
    // Timerタスクで使用するメソッド宣言
    ////////////////////////////////////////////////////////////////////////////////

    public void startSoundballProgressTimer()
    {
        // The previous task is cancelled before the new one is scheduled, so repeated starts never
        // leave two tasks ticking; the first tick has no delay.
        if (timer != null) {
            if (soundballProgressTimerTask != null) {
                soundballProgressTimerTask.cancel();
            }

            soundballProgressTimerTask = new SoundballTimerTask();
            timer.schedule(soundballProgressTimerTask, 0, 100);
        }
    }

    public void stopSoundballProgressTimer(){
        // Cancelling stops future ticks; a Runnable already posted may still run, but it checks
        // isPlaying first.
        if (timer != null && soundballProgressTimerTask != null) {
            soundballProgressTimerTask.cancel();
            soundballProgressTimerTask = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // CurrentSoundBallを最初に曲を再生させる時に使う
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * 最初の再生かどうかを返す
     */
    public Boolean getIsFirstMusicPlay() {
        return isFirstMusicPlay;
    }

    /**
     * Carries the jacket image and selected control over from the old ball to SB, then switches by
     * tag: the same tag keeps the current ball and broadcasts an update, a higher tag replaces it
     * and broadcasts, a lower tag replaces it silently. For example, with current tag 2, SB with
     * tag 3 is adopted with a broadcast and SB with tag 1 without one. The activity is kept for
     * changeMode and changeImage.
     */
    public void setCurrentSoundBall(YLSoundBall SB, Activity activity) {
        if (currentSoundBall != null) {
            if (currentSoundBall.sbJacketImageView != null) {
                SB.sbJacketImageView.setImageDrawable(currentSoundBall.sbJacketImageView.getDrawable());
            }
            SB.selectControlButton(currentSoundBall.selectedControl);
            if (currentSoundBall.tag == SB.tag) {
                Intent intent = new Intent("YLSoundBallDidUpdateReceiver");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            } else if (currentSoundBall.tag < SB.tag) {
                currentSoundBall = SB;
                Intent intent = new Intent("YLSoundBallDidUpdateReceiver");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            } else if (currentSoundBall.tag > SB.tag) {
                currentSoundBall = SB;
            }
        } else {
            currentSoundBall = SB;
            Intent intent = new Intent("YLSoundBallDidUpdateReceiver");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }

        currentActivity = activity;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // SoundBallを設定する
    ////////////////////////////////////////////////////////////////////////////////
    public YLSoundBall initSoundBall(Activity activity, boolean isTablet) {

        // Display size in pixels, passed to the ball for its layout.
        Point metrics = new Point();
        metrics.x = YLApplication.getDisplayWidth (activity);
        metrics.y = YLApplication.getDisplayHeight(activity);
        int soundBallAreaId = R.id.soundBallArea;
        View contentView = activity.findViewById(soundBallAreaId);
        // When the activity's layout has no SoundBall area, no ball is made and soundBallView
        // keeps its previous value.
        if (contentView == null) {
            return null;
        }

        contentView.setVisibility(View.VISIBLE);
        soundBallView = (FrameLayout) contentView.findViewById(R.id.soundBall);
        final YLSoundBall sb = new YLSoundBall(
                soundBallView,
                metrics,
                YLApplication.getDensity(activity),
                isTablet);
        // The tag is taken before the increment, so the first ball gets 0 and the next gets 1.
        sb.tag = currentTag;
        currentTag++;
        sb.setEventListener(new YLSoundBall.YLSoundBallListener() {
            @Override
            public void onPlay() {
                YLMusicPlayer.this.resume();
            }

            @Override
            public void onStop() {
                YLMusicPlayer.this.stop();
            }

            @Override
            public void onPrev() {
                YLMusicPlayer.this.seek(-1);
            }

            @Override
            public void onNext() {
                YLMusicPlayer.this.seek(1);
            }
        });
        // The ball itself handles touches on the frame and turns them into the listener calls
        // above.
        soundBallView.setOnTouchListener(sb);
        return sb;

    }

    public void initSoundBallProgress(Activity activity) {
        // Does nothing until initSoundBall has stored the frame; the bar colour follows the list
        // cell text colour.
        if (soundBallView != null) {
            soundballProgress = (ProgressWheel) soundBallView.findViewById(R.id.soundBallStatuBar);
            soundballProgress.setBarColor(YLCustomView.listViewCellTextColor(activity));
        }
    }

    /**
     * Does nothing before setCurrentSoundBall has stored an activity; when the application's
     * isMore flag is set, phone mode is forced whatever isTablet says.
     */
    public void changeMode(boolean isTablet) {
        if (currentActivity == null) {
            return;
        }

        YLApplication app = (YLApplication) currentActivity.getApplication();
        if (app.isMore) {
            isTablet = false;
        }
        if (currentSoundBall != null) {
            currentSoundBall.changeMode(isTablet);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Entryを設定する時に使う
    /**
     * Detailの一覧を設定
     * 楽曲entryに端末内のtrack情報をマージする
     * @return 引数にわたしたEntryの配列をそのまま返す
     */
    ////////////////////////////////////////////////////////////////////////////////

    public List<YLMusicJSON.Entry> setDetailEntries(YLMusicJSON.Entry album, List<YLMusicJSON.Entry> detailEntries) {
        // Change detection compares the album serialized with Gson and the list's toString with
        // the cached strings; if both match, the stored list is returned without querying
        // MediaStore again. On the first call the caches are null, so the work always runs.
        String newAlbnEntryString    = YLGsonUtil.gson().toJson(album);
        String newDetailEntryString  = detailEntries.toString();

        // 変化ありの場合は、内部保持keyを更新する
        if (! (
               _cached_albumEntryString != null && _cached_albumEntryString.equals(newAlbnEntryString) &&
               _cached_prevDetailEntriesString != null  && _cached_prevDetailEntriesString.equals(newDetailEntryString))
            ) {
            // update change key
            albumEntry = album;

            _cached_albumEntryString     = newAlbnEntryString;
            _cached_prevDetailEntriesString  = newDetailEntryString;
        } else{
            return this.detailEntries;
        }

        // BEGIN: エントリー情報を更新
        String artist = "";
        // Artist is the first author's name, or an empty string when there is none, which the
        // query below then matches exactly.
        if (album.author != null && album.author.size() > 0) {
            artist = album.author.get(0).name;
        }

        ArrayList<HashMap> linkedEntries = new ArrayList<HashMap>();
        // Without the music permission no query runs, linkedEntries stays empty and every link
        // keeps its href.
        YLRuntimePermission perm = new YLRuntimePermission(context, YLRuntimePermission.TYPE_MUSIC);
        if (perm.hasPermission()) {
            // Selects the id and title of device tracks whose artist and album exactly match this
            // album.
            Cursor cur = context.getContentResolver().query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Audio.AudioColumns._ID,
                            MediaStore.Audio.AudioColumns.TITLE},
                    MediaStore.Audio.AudioColumns.ARTIST + "=? and " + MediaStore.Audio.AudioColumns.ALBUM + "=?",
                    new String[] {artist, album.title}, null);
            while(cur.moveToNext()) {
                HashMap <String, String> maps = new HashMap<String, String>();
                maps.put("id", "" + cur.getString(cur.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
                maps.put("title",  cur.getString(cur.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
                linkedEntries.add(maps);
            }
            cur.close();
        }

        // Matching is by exact title, and the first matching device track wins. Only the first
        // link typed audio/mp4 gets its href replaced by a content URI, for example id 42 becomes
        // EXTERNAL_CONTENT_URI/42. Entries with no match keep their href.
        for (YLMusicJSON.Entry entry : detailEntries) {
            for (HashMap <String, String> map : linkedEntries) {
                if (entry.title.equals(map.get("title")) && entry.link != null) {
                    //リンクあったら追加
                    for (YLLink link : entry.link) {
                        if (link._type.equals("audio/mp4")) {
                            link._href = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, map.get("id")).toString();
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // END: エントリー情報を更新
        this.detailEntries = detailEntries;
        // The caller's list is kept and returned, with its entries changed in place.
        return detailEntries;
    }

    public YLMusicJSON.Entry getPlayingEntry() {
        return playingDetailEntry;
    }

    /**
     * Starts playback only when play has loaded an entry, then starts the progress timer and
     * broadcasts "play".
     */
    public void resume() {
        if (playingDetailEntry != null) {
            mediaPlayer.start();
            this.startSoundballProgressTimer();

            Intent intent = new Intent("YLSoundballControlChangedNotification");
            intent.putExtra("controlType", "play");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Does nothing until setCurrentSoundBall has provided both a ball and an activity.
     */
    public void changeImage(String coverImage) {
        if (currentSoundBall == null || currentActivity == null) {
            return;
        }

        currentSoundBall.setJacketImage(currentActivity, coverImage);
    }

    /**
     * Returns false after destroy, because mediaPlayer is null by then.
     */
    public boolean isPlaying() {
        if ( mediaPlayer == null) {
            return false;
        } else {
            return mediaPlayer.isPlaying();
        }
    }

    public void playAtIndex(int index, boolean resume) {
        // An index at or past the list size is ignored.
        if (detailEntries == null || detailEntries.size() <= index) {
            return;
        }

        play(detailEntries.get(index), resume);
    }

    public void play(YLMusicJSON.Entry entry, boolean resume) {
        // Without resume, asking again for the entry already loaded does nothing; with resume, the
        // entry is reloaded and starts from the beginning.
        if (!resume && playingDetailEntry != null && playingDetailEntry.equals(entry)) {
            return;
        }

        playingDetailEntry = entry;
        // The jacket changes before preparing, so it shows the new entry even if loading fails.
        changeImage(playingDetailEntry.content._src);

        // Only the first link is played, so an href rewritten by setDetailEntries is used only
        // when the audio/mp4 link comes first.
        String url = entry.link.get(0)._href;

        try {
            // MediaPlayer をリセットして再準備
            mediaPlayer.reset();
            // setDataSource is valid only in the idle state, which is why reset comes first;
            // prepare then blocks the calling thread until the source is ready.
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();

            // With resume, playback starts and the first-play flag clears; without it, the track
            // stays loaded but paused and a "stop" broadcast keeps the controls showing stopped.
            if (resume) {
                if (isFirstMusicPlay == true) {
                    isFirstMusicPlay = false;
                }
                this.resume();
            } else {
                Intent intent = new Intent("YLSoundballControlChangedNotification");
                intent.putExtra("controlType", "stop");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } catch (IOException e) {
            // The error is only logged, and playingDetailEntry and the jacket already point to the
            // new entry.
            e.printStackTrace();
        }
    }

    public void stop() {
        // Pausing rather than stopping keeps the position, so resume continues from the same
        // place.
        mediaPlayer.pause();
        this.stopSoundballProgressTimer();

        Intent intent = new Intent("YLSoundballControlChangedNotification");
        intent.putExtra("controlType", "stop");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Moves by direction from the playing track, found by id. With 5 tracks: from index 4 with +1,
     * 5 >= 5 broadcasts album completion with the album as JSON; from index 0 with -1, the result
     * -1 broadcasts a move to the previous album; otherwise the neighbour plays at once.
     */
    public void seek(int direction) {
        if (detailEntries == null) {
            return;
        }

        for (int i = 0; i < detailEntries.size(); i++) {
            YLMusicJSON.Entry entry = detailEntries.get(i);

            if (playingDetailEntry != null && entry.id.equals(playingDetailEntry.id)) {
                // シークした結果完了しているかチェック
                if(detailEntries.size() <= i + direction){
                    // 完了
                    // 完了したtrackが含まれるAlbumを通知
                    Intent intent = new Intent("YLSoundballOnAlbumCompletionNotification");
                    String content = YLGsonUtil.gson().toJson(albumEntry);
                    intent.putExtra("currentEntry", content);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }else if (i + direction < 0){
                    // 完了
                    // 前のアルバムへの移動を通知
                    Intent intent = new Intent("YLSoundballOnMovePrevAlbumNotification");
                    String content = YLGsonUtil.gson().toJson(albumEntry);
                    intent.putExtra("currentEntry", content);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    // 完了じゃないよ
                    entry = detailEntries.get(i + direction);
                    this.play(entry, true);
                }
                break;
            }
        }

        // Sent whenever there is a track list, even when no playing track was found; direction 0
        // counts as "next".
        Intent intent = new Intent("YLSoundballControlChangedNotification");
        if (direction < 0) {
            intent.putExtra("controlType", "prev");
        } else {
            intent.putExtra("controlType", "next");
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void destroy() {
        // Cancelling ends the timer thread, and the player is stopped, reset and released, then
        // nulled so that isPlaying returns false.
        if (timer != null) {
            timer.cancel();
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
