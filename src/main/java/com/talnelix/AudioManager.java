/*
 * Plays sounds loaded from file paths through two back ends chosen by a flag on each call: a
 * SoundPool for short incidental sounds and one prepared MediaPlayer per ongoing sound. Each back
 * end hands out its own ids, so callers must pass the same flag on every later call for an id as
 * they did when loading it. Pause, resume, volume and pause-for-later calls act only on ongoing
 * sounds; the pool supports load, play, restart and unload.
 */
package com.talnelix;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class AudioManager
{
    private IncidentalAudioManager mIncidental;
    private OngoingAudioManager mOngoing;

    class IncidentalAudioManager
    {
        private SoundPool mSoundPool;

        public IncidentalAudioManager()
        {
            // Allows at most 5 simultaneous streams on the music stream; the last argument is the
            // sample-rate conversion quality.
            mSoundPool = new SoundPool(5, android.media.AudioManager.STREAM_MUSIC, 0);
        }

        public void onPause(){}
        public void onResume(){}

        public void deleteAudioResource(int id)
        {
            mSoundPool.unload(id);
        }

        public int getAudioResource(String filename)
        {
            File tmpAudioFile = new File(filename);
            // The returned id comes from SoundPool and is the one play and unload expect; the load
            // priority is 1.
            int id = mSoundPool.load(tmpAudioFile.getAbsolutePath(), 1);
            return id;
        }

        public void playAudioResource(int id)
        {
            // Plays at full volume on both channels, with priority 1, no looping (0) and normal
            // rate 1.0; each call starts a new stream.
            mSoundPool.play(id, 1.0f, 1.0f, 1, 0, 1.0f);
        }

        public void restartAudioResource(int id)
        {
            // There is no single stream to rewind, so restarting just plays the sound again.
            playAudioResource(id);
        }
    }

    class OngoingAudioManager implements MediaPlayer.OnCompletionListener {
        /**
         * Next id to hand out; ids start at 0, only grow, and are not reused after deletion.
         */
        private int mTopId;
        private HashMap<Integer, MediaPlayer> mPlayersById;
        /**
         * Players paused by pauseResourceAudioResource, so resumeResourceAudioResource restarts
         * only these and not players paused another way.
         */
        private ArrayList<MediaPlayer> mPausedPlayers;

        public OngoingAudioManager()
        {
            mTopId = 0;
            mPlayersById = new HashMap<Integer, MediaPlayer>();
            mPausedPlayers = new ArrayList<MediaPlayer>();
        }

        public void onPause(){
        }

        public void onResume(){

        }

        public void setVolume(int id, float left, float right)
        {
            if(mPlayersById.containsKey(id))
                mPlayersById.get(id).setVolume(left, right);
        }

        public void pauseResourceAudioResource(int id){
            MediaPlayer p = mPlayersById.get(id);
            // Only a playing player is paused and recorded; a stopped or already paused one adds
            // nothing.
            if(p.isPlaying())
            {
                p.pause();
                mPausedPlayers.add(p);
            }
        }

        public void resumeResourceAudioResource(int id){
            MediaPlayer p = mPlayersById.get(id);
            if(mPausedPlayers.contains(p))
            {
                p.start();
                mPausedPlayers.remove(p);
            }
        }

        public void deleteAudioResource(int id) {
            if(mPlayersById.containsKey(id))
            {
                mPlayersById.get(id).release();
                mPlayersById.remove(id);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
        }

        public int getAudioResource(String filename)
        {
            File tmpAudioFile = new File(filename);
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(tmpAudioFile);
                mediaPlayer.setDataSource(fis.getFD());
                // prepare runs synchronously, so the player is ready to start once the id is
                // returned. Example: the first two successful loads return 0 and 1; a failed load
                // between them returns -1 and uses no id.
                mediaPlayer.prepare();
                mPlayersById.put(mTopId, mediaPlayer);
                mTopId++;
                return mTopId - 1;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whether loading succeeded or failed.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Reached only after a caught exception; the unused player is released and -1 is
            // returned.
            mediaPlayer.release();
            return -1;
        }

        public void playAudioResource(int mResourceId)
        {
            MediaPlayer p = mPlayersById.get(mResourceId);
            p.start();
        }

        public void pauseAudioResource(int mResourceId)
        {
            // Unlike pauseResourceAudioResource, this pause is not recorded, so
            // resumeResourceAudioResource will not restart the player; playAudioResource will.
            if(mPlayersById.get(mResourceId).isPlaying())
                mPlayersById.get(mResourceId).pause();
        }

        public void restartAudioResource(int mResourceId)
        {
            MediaPlayer p = mPlayersById.get(mResourceId);
            // Seeks back to 0 before starting, so the sound plays from the start whether it was
            // playing, paused or finished.
            p.seekTo(0);
            p.start();
        }
    }

    public AudioManager()
    {
        mIncidental = new IncidentalAudioManager();
        mOngoing = new OngoingAudioManager();
    }

    public int getAudioResource(String filename, boolean isIncidental)
    {
        if(isIncidental)
            return mIncidental.getAudioResource(filename);
        else
            return mOngoing.getAudioResource(filename);
    }

    public void playAudioResource(int mResourceId, boolean isIncidental)
    {
        if(isIncidental)
            mIncidental.playAudioResource(mResourceId);
        else
            mOngoing.playAudioResource(mResourceId);
    }

    /**
     * Takes no flag and always goes to the ongoing back end.
     */
    public void pauseAudioResource(int mResourceId)
    {        
        mOngoing.pauseAudioResource(mResourceId);
    }

    public void restartAudioResource(int mResourceId, boolean isIncidental)
    {        
        if(isIncidental)
            mIncidental.restartAudioResource(mResourceId);
        else
            mOngoing.restartAudioResource(mResourceId);
    }

    public void pauseResourceAudioResource(int mResourceId, boolean isIncidental)
    {        
        if(!isIncidental)
            mOngoing.pauseResourceAudioResource(mResourceId);
    }

    public void resumeResourceAudioResource(int mResourceId, boolean isIncidental)
    {        
        if(!isIncidental)
            mOngoing.resumeResourceAudioResource(mResourceId);
    }

    public void setVolume(int mResourceId, boolean isIncidental, float left, float right)
    {        
        if(!isIncidental)
            mOngoing.setVolume(mResourceId, left, right);
    }

    public void deleteAudioResource(int mResourceId, boolean isIncidental)
    {        
        if(isIncidental)
            mIncidental.deleteAudioResource(mResourceId);
        else
            mOngoing.deleteAudioResource(mResourceId);
    }

    /**
     * Forwards the lifecycle call to both back ends.
     */
    public void onPause(){
        mIncidental.onPause();
        mOngoing.onPause();
    }

    public void onResume(){
        mIncidental.onResume();
        mOngoing.onResume();
    }
}
