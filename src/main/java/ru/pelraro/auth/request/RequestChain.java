package ru.pelraro.auth.request;

import java.util.LinkedList;

/**
 * Класс инкапсулирует в себе последовательность запросов, чтобы объединить их
 * в некоторую логическую операцию.
 */
public abstract class RequestChain extends Request
{

	/**
	 * Requests run in FIFO order and each is removed as it starts, so a finished chain leaves the
	 * queue empty.
	 */
	private LinkedList<HttpRequest> queue;

	private HttpRequest currentRequest;

	public void enqueue(HttpRequest request)
	{
		queue.add(request);
	}

	public void clearQueue()
	{
		queue.clear();
	}

	public RequestChain()
	{
		this.queue = new LinkedList<HttpRequest>();
	}

	/**
	 * Поведение при завершении очередного запроса определяется в этом обработчике
	 * @param request запрос, результат которого рассматривается
	 */
	public abstract void onRequestFinished(HttpRequest request);

	/**
	 * Метод запускает цепочку запросов. Очередь обрабатывается последовательно,
	 * после каждого запроса вызывается обработчик {@link #onRequestFinished(HttpRequest)};
	 * если запрос провалился, оставшаяся очередь очищается
	 */
	@Override
	public void execute()
	{
		HttpRequest current = queue.poll();
		while (null != current)
		{
			current.execute();
			// Set before the callback so onRequestFinished can read getCurrentRequest(), and
			// enqueue or clear further requests.
			currentRequest = current;
			onRequestFinished(current);
			// The chain's status is always the status of the last request run, so a failure ends
			// the chain in that state.
			setStatus(current.getStatus());
			if (current.getStatus() == ResponseStatus.OK)
			{
				current = queue.poll();
			}
			else
			{
				// Any status other than OK stops the chain and drops the requests not yet run.
				clearQueue();
				current = null;
			}
		}
	}

	public HttpRequest getCurrentRequest()
	{
		return currentRequest;
	}

}
