package ru.pelraro.util.address;

/**
 * One mail address as {@link AddressParser} splits it: display name, address and comment.
 */
public class Address
{
	private final String mPersonal;
	private final String mAddress;

	public Address(String personal, String address, String comment)
	{
		mPersonal = personal;
		mAddress = address;
	}

	public String getPersonal()
	{
		return mPersonal;
	}

	public String getAddress()
	{
		return mAddress;
	}

	/**
	 * getName and getEmail return the same fields as getPersonal and getAddress.
	 */
	public String getName()
	{
		return mPersonal;
	}

	public String getEmail()
	{
		return mAddress;
	}

	/**
	 * The form {@link AddressParser} reads back: {@code "Name" <address>}, or the bare address when
	 * there is no name or the name is the address itself.
	 */
	@Override
	public String toString()
	{
		if (mPersonal == null || mPersonal.trim().length() == 0 || mPersonal.equals(mAddress))
		{
			return mAddress;
		}
		return "\"" + mPersonal + "\" <" + mAddress + ">";
	}
}
