package com.google.android.gms.plus.model.people;

/**
 * Stand-in for Google+'s person (not served here), made from the signed-in account.
 */
public class Person
{
	private final String id;
	private final String displayName;

	public Person(String id, String displayName)
	{
		this.id = id;
		this.displayName = displayName;
	}

	public String getId()
	{
		return id;
	}

	public String getDisplayName()
	{
		return displayName;
	}
}
