package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' client (not served here). connect() signs in, once the main
 * looper runs, the device's first Google account; with none the connection fails with the
 * account chooser as its resolution.
 */
public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final Context context;

		public Builder(Context context)
		{
			this.context = context;
		}

		/**
		 * The API and scope are ignored here; they are strings, where the real Builder takes Api
		 * and Scope objects.
		 */
		public Builder addApi(String api)
		{
			return this;
		}

		public Builder addScope(String scope)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(context);
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
	private boolean connecting;
	private Account account;

	private GoogleApiClient(Context context)
	{
		this.context = context;
	}

	public void registerConnectionCallbacks(ConnectionCallbacks callback)
	{
		callbacks.add(callback);
	}

	public void registerConnectionFailedListener(OnConnectionFailedListener listener)
	{
		failedListeners.add(listener);
	}

	public void connect()
	{
		if (connecting || account != null)
			return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				connecting = false;
				// The first Google account on the device is signed in with no consent step.
				Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
				if (accounts.length > 0)
				{
					account = accounts[0];
					System.out.println("GoogleApiClient signed in " + account.name);
					for (ConnectionCallbacks callback : callbacks)
						callback.onConnected(null);
				}
				else
				{
					ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null));
					for (OnConnectionFailedListener listener : failedListeners)
						listener.onConnectionFailed(result);
				}
			}
		});
	}

	public void disconnect()
	{
		System.out.println("GoogleApiClient signed out");
		account = null;
	}

	public boolean isConnecting()
	{
		return connecting;
	}

	public boolean isConnected()
	{
		return account != null;
	}

	/** The signed-in account, for the Plus stand-in. */
	public Account getAccount()
	{
		return account;
	}
}
