/*
 * Base activity for these screens. While started, it is subscribed to the event bus and hides the
 * sound ball area when the application has no music. While its window has focus, it connects the
 * shared music player to this activity's sound ball and listens for locally broadcast control
 * changes. A reload event calls reloadData, which subclasses can override, and may also show an
 * update toast.
 */
package li.yapp.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.event.YLReloadFragmentEvent;
import li.yapp.sdk.model.YLMusicPlayer;
import li.yapp.sdk.view.YLActionBar;
import li.yapp.sdk.view.YLSoundBall;
import li.yapp.sdk.view.YLSupportFragmentActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class YLActivity extends YLSupportFragmentActivity {
    protected boolean hasTabBar = false;
    public YLActionBar navigationBar;
    private YLSoundBall soundBall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set; subclasses call super.onCreate
        // before setContentView, which keeps that order.
        requestWindowFeature(1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events reach only started activities.
        EventBus.getDefault().register(this);
        if (!((YLApplication) getApplication()).hasMusic) {
            View soundBallArea = findViewById(R.id.soundBallArea);
            if (soundBallArea != null) {
                soundBallArea.setVisibility(View.GONE);
            }
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            // The receiver is registered on focus gain and removed on focus loss, so only the
            // focused activity reacts to control broadcasts.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver);
            return;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(controlReceiver, new IntentFilter("YLSoundballControlChangedNotification"));
        YLApplication application = (YLApplication) getApplication();
        if (application.hasMusic) {
            YLMusicPlayer player = application.getMusicPlayer();
            if (this.soundBall == null) {
                // The sound ball is created once per activity and reused; if the player returns
                // none, the progress and current-ball setup is skipped.
                this.soundBall = player.initSoundBall(this, this.hasTabBar);
                if (this.soundBall == null) {
                    return;
                }
            }
            player.initSoundBallProgress(this);
            player.setCurrentSoundBall(this.soundBall, this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(YLReloadFragmentEvent event) {
        reloadData();
        // The default reloadData already shows this toast, so a flagged event adds a second one
        // unless a subclass overrides it.
        if (event.getShowUpdateMessage()) {
            showUpdatedToast();
        }
    }

    private void showUpdatedToast() {
        Toast.makeText(this, getString(R.string.message_updated), Toast.LENGTH_SHORT).show();
    }

    public void reloadData() {
        showUpdatedToast();
    }

    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String controlType = intent.getStringExtra("controlType");
            // Next and previous both select the play button.
            if (controlType.equals("next") || controlType.equals("prev")) {
                controlType = "play";
            }
            YLActivity.this.soundBall.selectControlButton(controlType);
        }
    };
}
