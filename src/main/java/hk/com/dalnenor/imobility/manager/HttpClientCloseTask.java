package hk.com.dalnenor.imobility.manager;

import org.apache.http.client.HttpClient;

import android.os.AsyncTask;

/**
 * Shuts a client's connection manager down off the calling thread, which may be the main thread.
 */
public class HttpClientCloseTask extends AsyncTask<Void, Void, Void> {

	private HttpClient httpClient;

	public HttpClientCloseTask(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	@Override
	protected Void doInBackground(Void... params) {
		httpClient.getConnectionManager().shutdown();
		return null;
	}
}
