/*
 * Wraps the provider of an account; the value is set once and only read back.
 */
package data.accounts.model;

/**
 * What the account service knows of an account.
 */
public final class AccountData
{
	private final Provider provider;


	public AccountData(Provider provider)
	{
		this.provider = provider;
	}


	public Provider provider()
	{
		return provider;
	}
}
