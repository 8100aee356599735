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
}
