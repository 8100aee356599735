/*
 * Base command holding a ServerRequest status that starts as OK until someone sets another.
 */
package ru.pelraro.mailbox.cmd;

public abstract class ServerCommandWithStatus extends Command implements ServerRequest
{
	private Status mStatus = Status.OK;

	@Override
	public Status getStatus()
	{
		return mStatus;
	}

	@Override
	public void setStatus(Status status) {
		mStatus = status;
	}
}
