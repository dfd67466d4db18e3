/*
 * Wraps one shared GoogleApiClient with the Plus and Games APIs for the current Unity activity,
 * covering sign-in, connection state, leaderboards and achievements. connectGoogle builds the
 * client once and connects it. On success, the registered GoogleLoginCallback gets the Plus person
 * id. On a resolvable failure, a resolution is started under the GoogleBridge.GooglePlusSignin
 * request code. Every API method goes through canInvokeAPI, so calls made before the connection
 * completes do nothing. The level, tower and rank methods map numeric thresholds to achievement
 * IDs and unlock each threshold reached.
 */
package com.brarotra.googleplatform;

import android.content.IntentSender;
import android.os.Bundle;

import com.brarotra.legend.GoogleBridge;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.unity3d.player.UnityPlayer;

public class GoogleConnector
{
	/**
	 * The only instance, since the constructor is private.
	 */
	public static final GoogleConnector instance = new GoogleConnector();
    /**
     * Request codes passed to startActivityForResult, so the results of the leaderboard and
     * achievement screens can be told apart.
     */
    public static final int GOOGLE_REQUEST_LEADERBOARDS = 12345;
    public static final int GOOGLE_REQUEST_ACHIEVEMENTS = 12346;
    /**
     * Built lazily by connectGoogle and then reused; null means connectGoogle has not built it
     * yet.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * May be null, in which case onConnected skips it; set it before connecting to receive the id
     * from the first connection.
     */
    private GoogleLoginCallback loginCallback;
    
    public void setLoginCallback(GoogleLoginCallback callback)
    {
        loginCallback = callback;
    }
    
    private GoogleConnector()
	{
	}
    
    /**
     * Does nothing when Play services are unavailable. Callbacks are registered only when the
     * client is first built, so later calls reconnect the same client with the same listeners.
     */
    public void connectGoogle()
    {        
        if (isGooglePlayAvailable())
        {
            if (mGoogleApiClient == null)
            {
                // The builder is bound to whichever UnityPlayer.currentActivity exists at the
                // first call.
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(UnityPlayer.currentActivity);
                builder.addApi(Plus.API);
                builder.addScope(Plus.SCOPE_PLUS_LOGIN);
                builder.addApi(Games.API);
                builder.addScope(Games.SCOPE_GAMES);
                mGoogleApiClient = builder.build();
                
                GoogleApiClient.ConnectionCallbacks defaultGoogleCallback = new GoogleApiClient.ConnectionCallbacks()
                {
                    
                    @Override
                    public void onConnected(Bundle connectionHint)
                    {
                        // getGoogleId can return null, so the callback may receive null.
                        String gid = getGoogleId();
                        if (loginCallback != null)
                        {
                            loginCallback.onLoginFinished(gid);
                        }
                    }
                    
                    @Override
                    public void onConnectionSuspended(int cause)
                    {
                    }
                };      
                mGoogleApiClient.registerConnectionCallbacks(defaultGoogleCallback);
                
                GoogleApiClient.OnConnectionFailedListener googleConnectFailedCallback = new GoogleApiClient.OnConnectionFailedListener()
                {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult)
                    {                           
                        // Failures without a resolution are dropped; the client stays disconnected
                        // until connectGoogle is called again.
                        if (connectionResult.hasResolution())
                        {
                            try
                            {
                                // Starts the sign-in or other resolution UI; its result comes back
                                // under the GoogleBridge.GooglePlusSignin request code.
                                connectionResult.startResolutionForResult(UnityPlayer.currentActivity, GoogleBridge.GooglePlusSignin);
                            }
                            catch (IntentSender.SendIntentException e)
                            {

                                // When the resolution intent cannot be sent, a plain reconnect is
                                // tried instead, unless an attempt is already pending.
                                if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting())
                                {
                                    mGoogleApiClient.connect();
                                }   
                            }
                        }
                    }
                };
                mGoogleApiClient.registerConnectionFailedListener(googleConnectFailedCallback);
            }

            // Prevents a second connection attempt from starting while one is still pending.
            if (!mGoogleApiClient.isConnecting())
            {
                mGoogleApiClient.connect();
            }
        }
    }
    
    /**
     * Connecting is checked before connected. A built client that failed or was disconnected
     * reports disconnected, the same as one never built.
     */
    public ConnectState getGoogleConnectState()
    {
        if (mGoogleApiClient == null)
        {
            return ConnectState.disconnected;
        }
        else if (mGoogleApiClient.isConnecting())
        {
            return ConnectState.connecting;
        }
        else if (mGoogleApiClient.isConnected())
        {
            return ConnectState.connected;
        }
        
        return ConnectState.disconnected;
    }
    
    /**
     * Does nothing when the client was never built or is not connected; the client is kept, so
     * connectGoogle can reconnect it.
     */
    public void disconnectGoogle()
    {                
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
            mGoogleApiClient.disconnect();
        }
    }
    
    /**
     * Any status other than SUCCESS counts as unavailable, and any exception thrown by the check
     * also yields false.
     */
    public boolean isGooglePlayAvailable()
    {
        try
        {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
            if (status == ConnectionResult.SUCCESS)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {            
            return false;
        }
    }
    
    /**
     * Clears the Plus default account only while connected; it does not disconnect the client.
     */
    public void cleanDefaultAccount()
    {
        if (canInvokeAPI())
        {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
        }
    }
    
    /**
     * Submits the level as a score on the level leaderboard, then unlocks every level achievement
     * the value reaches.
     */
    public void sendPlayerLevelToGoogleServer(int level)
    {
        if (canInvokeAPI())
        {
            // The pending result is not read, so a failed submission goes unreported.
            Games.Leaderboards.submitScore(mGoogleApiClient, LV_LEADERBOARD_ID, level);
            
            hitLevel(level);
        }
    }
    
    public void showGoogleLeaderBoard()
    {
        if (canInvokeAPI())
        {
            // Opens the list of all leaderboards, not only the level one.
            UnityPlayer.currentActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), GOOGLE_REQUEST_LEADERBOARDS);
        }
    }
    
    public void showGoogleAchievementUI()
    {
        if (canInvokeAPI())
        {
            UnityPlayer.currentActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), GOOGLE_REQUEST_ACHIEVEMENTS);
        }
    }
    
    //Level related leader board    
    private final String LV_LEADERBOARD_ID = "CgkI38e-sYQJEAIQDw";
    
    //Level related achievement ID    
    private final String LV30_ACHIEVE_ID = "CgkI38e-sYQJEAIQAA";
    private final String LV40_ACHIEVE_ID = "CgkI38e-sYQJEAIQAQ";
    private final String LV50_ACHIEVE_ID = "CgkI38e-sYQJEAIQAg";
    private final String LV60_ACHIEVE_ID = "CgkI38e-sYQJEAIQAw";
    private final String LV70_ACHIEVE_ID = "CgkI38e-sYQJEAIQBA";
    
    //DOJO related achievement ID
    private final String DOJO1000_ACHIEVE_ID = "CgkI38e-sYQJEAIQBQ";
    private final String DOJO500_ACHIEVE_ID = "CgkI38e-sYQJEAIQBg";
    private final String DOJO200_ACHIEVE_ID = "CgkI38e-sYQJEAIQBw";
    private final String DOJO100_ACHIEVE_ID = "CgkI38e-sYQJEAIQCA";
    private final String DOJO50_ACHIEVE_ID = "CgkI38e-sYQJEAIQCQ";
    
    //Tower related achievement ID    
    private final String TOWER30_ACHIEVE_ID = "CgkI38e-sYQJEAIQCg";
    private final String TOWER45_ACHIEVE_ID = "CgkI38e-sYQJEAIQCw";
    private final String TOWER60_ACHIEVE_ID = "CgkI38e-sYQJEAIQDA";
    private final String TOWER75_ACHIEVE_ID = "CgkI38e-sYQJEAIQDQ";
    private final String TOWER90_ACHIEVE_ID = "CgkI38e-sYQJEAIQDg";
    
    /**
     * The thresholds are cumulative, not else-if: level 55 unlocks the 30, 40 and 50 achievements,
     * while a level below 30 unlocks nothing. Earned achievements are unlocked again on every
     * call.
     */
    private void hitLevel(int level)
    {
        if (level >= 30)
        {
            unlockGoogleAchievement(LV30_ACHIEVE_ID);
        }
        if (level >= 40)
        {
            unlockGoogleAchievement(LV40_ACHIEVE_ID);
        }
        if (level >= 50)
        {
            unlockGoogleAchievement(LV50_ACHIEVE_ID);
        }
        if (level >= 60)
        {
            unlockGoogleAchievement(LV60_ACHIEVE_ID);
        }
        if (level >= 70)
        {
            unlockGoogleAchievement(LV70_ACHIEVE_ID);
        }
    }
    
    /**
     * Uses the same cumulative scheme as hitLevel, so tower 80 unlocks 30, 45, 60 and 75. Unlike
     * sendPlayerLevelToGoogleServer, it submits no score.
     */
    public void hitTowerLevel(int level)
    {
        if (level >= 30)
        {
            unlockGoogleAchievement(TOWER30_ACHIEVE_ID);
        }
        if (level >= 45)
        {
            unlockGoogleAchievement(TOWER45_ACHIEVE_ID);
        }
        if (level >= 60)
        {
            unlockGoogleAchievement(TOWER60_ACHIEVE_ID);
        }
        if (level >= 75)
        {
            unlockGoogleAchievement(TOWER75_ACHIEVE_ID);
        }
        if (level >= 90)
        {
            unlockGoogleAchievement(TOWER90_ACHIEVE_ID);
        }
    }
    
    /**
     * The comparisons run downward because a lower rank is better. Rank 150 unlocks 1000, 500 and
     * 200; rank 50 or below (including zero or negative) unlocks all five; above 1000 unlocks
     * none.
     */
    public void hitDOJORankLevel(int rankLevel)
    {
        if (rankLevel <= 1000)
        {
            unlockGoogleAchievement(DOJO1000_ACHIEVE_ID);
        }
        if (rankLevel <= 500)
        {
            unlockGoogleAchievement(DOJO500_ACHIEVE_ID);
        }
        if (rankLevel <= 200)
        {
            unlockGoogleAchievement(DOJO200_ACHIEVE_ID);
        }
        if (rankLevel <= 100)
        {
            unlockGoogleAchievement(DOJO100_ACHIEVE_ID);
        }
        if (rankLevel <= 50)
        {
            unlockGoogleAchievement(DOJO50_ACHIEVE_ID);
        }
    }
    
    /**
     * Returns null when not connected or when no current Plus person is available.
     */
    public String getGoogleId()
    {
        String id = null;
        if (canInvokeAPI())
        {
            Person p = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
            if (p != null)
            {
                id = p.getId();
            }
        }

        return id;
    }
    
    /**
     * Follows the same null rules as getGoogleId.
     */
    public String getDisplayName()
    {
        String name = null;
        if (canInvokeAPI())
        {
            Person p = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
            if (p != null)
            {
                name = p.getDisplayName();
            }
        }
        return name;
    }
    
    /**
     * Gate for every Plus and Games call: Play services must be present and the client must be
     * built and connected.
     */
    private boolean canInvokeAPI()
    {
        return isGooglePlayAvailable() && mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }
    
    /**
     * Ignored when not connected; nothing is queued for later.
     */
    public void unlockGoogleAchievement(String achievementID)
    {
        if (canInvokeAPI())
        {
            Games.Achievements.unlock(mGoogleApiClient, achievementID);
        }
    }
    
    /**
     * Called after each successful connection with the Plus id, which may be null.
     */
    public interface GoogleLoginCallback
    {
        public void onLoginFinished(String gid);
    }
}
