/*
 * Collects the names of the device's accounts that match Android's email-address pattern into a
 * set, through a lazily created shared instance whose context comes from AbstractHelper.
 */
package com.obravia.android.core.helper2.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Patterns;

import com.obravia.android.core.helper2.AbstractHelper;
import com.obravia.android.core.helper2.LogcatHelper;

import java.util.HashSet;
import java.util.regex.Pattern;

public class AccountHelper extends AbstractHelper {

	private static String TAG = "obravia_account";
	private static AccountHelper _instance;

	public static AccountHelper get() {
		if (_instance == null)
			_instance = new AccountHelper();

		return _instance;
	}

	private AccountHelper() {
	}

	/**
	 * Reads all email addresses from user accounts on the device
	 * 
	 * @return a set of all existing email addresses, regardless of the type of
	 *         account
	 */
	public HashSet<String> getEmailAddresses() {
		HashSet<String> emailAddresses = new HashSet<String>();

		Pattern emailPattern = Patterns.EMAIL_ADDRESS;

		// Reading accounts throws SecurityException when the GET_ACCOUNTS permission is missing;
		// that case is logged and gives an empty set.
		try {
			Account[] accounts = AccountManager.get(getContext()).getAccounts();

			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches() && !emailAddresses.contains(account.name)) {
					emailAddresses.add(account.name);
				}
			}
		} catch (SecurityException e) {
			LogcatHelper.Logcat.d(TAG, "You need permission: android.permission.GET_ACCOUNTS, Respect My Authoritah!");
			// Any addresses added before the exception are dropped, so the caller gets either the
			// full set or none.
			emailAddresses = new HashSet<String>();
		}
		return emailAddresses;
	}

}
