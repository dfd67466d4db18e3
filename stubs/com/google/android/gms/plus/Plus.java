package com.google.android.gms.plus;

import android.accounts.Account;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for Google+ sign-in (not served here): the current person is the signed-in account,
 * its name as id and the part before '@' as display name.
 */
public final class Plus
{
	public static final String API = "Plus.API";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

	public static final class AccountApi
	{
		public static void clearDefaultAccount(GoogleApiClient client)
		{
			System.out.println("Plus clearDefaultAccount " + client.getAccount().name);
		}
	}

	public static final class PeopleApi
	{
		public static Person getCurrentPerson(GoogleApiClient client)
		{
			Account account = client.getAccount();
			if (account == null)
				return null;
			int at = account.name.indexOf('@');
			// The id is the account name here, not a Google+ profile id.
			return new Person(account.name, at < 0 ? account.name : account.name.substring(0, at));
		}
	}
}
