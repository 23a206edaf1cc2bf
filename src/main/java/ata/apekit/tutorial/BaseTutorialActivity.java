/*
 * Abstract authenticator-activity base that only adds a shared refresh-token key constant.
 */
package ata.apekit.tutorial;

import ata.apekit.base.BaseAccountAuthenticatorActivity;

public abstract class BaseTutorialActivity extends BaseAccountAuthenticatorActivity {
	public static final String KEY_REFRESH_TOKEN = "refresh_token";
	
}
