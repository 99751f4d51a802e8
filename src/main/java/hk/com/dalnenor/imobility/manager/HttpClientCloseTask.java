package hk.com.dalnenor.imobility.manager;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;

import android.os.AsyncTask;

/**
 * Closes a client that has been replaced, off the calling thread, which may be the main thread. Its
 * idle connections are closed now; requests still running on it finish, and their connections are
 * released to a manager that is shut down when it is collected.
 */
public class HttpClientCloseTask extends AsyncTask<Void, Void, Void> {

	private HttpClient httpClient;

	public HttpClientCloseTask(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	@Override
	protected Void doInBackground(Void... params) {
		httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
		return null;
	}
}
