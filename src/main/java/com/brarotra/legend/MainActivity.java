/*
 * Runs the Unity player activity and ties it to the native bridges. It sets them up on creation
 * and passes results of activities it starts on to GoogleBridge.
 */
package com.brarotra.legend;

import android.content.Intent;
import android.os.Bundle;

import com.brarotra.Common;
import com.brarotra.UtilsBridge;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Common.InitCommon(this);
		// getDataString gives the launch URI as text, or null when the activity was started
		// without one.
		UtilsBridge.SendStartUpParams(getIntent().getDataString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The base class handles the result first, then GoogleBridge gets it whatever its request
		// code.
		GoogleBridge.handleActivityResult(requestCode, resultCode, data);
	}
}
