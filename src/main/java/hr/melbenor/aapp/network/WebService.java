/*
 * Fetches a URL with GET or POST, using the configured headers, form fields and connection
 * timeout, and turns the body into a model with Gson in JSON mode or the Simple XML Persister
 * otherwise, passing it through an optional processing listener. Responses carrying a
 * Cache-Control header record max-age and s-maxage per URL in static tables shared by every
 * instance. When an instance is built with cache use on, a later call for that URL within the age
 * returns the stored model without a request. The async entry point runs the fetch in an
 * AsyncTask: it checks connectivity and shows a progress dialog, fetches in the background, then
 * dismisses the dialog, reports a timeout or message and calls the completion listener. Setters
 * should be called before a request starts, since the background fetch reads these fields when it
 * runs.
 */
package hr.melbenor.aapp.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import hr.melbenor.aapp.R;
import hr.melbenor.aapp.utils.DialogHelper;
import hr.melbenor.aapp.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class WebService {
	// CLASSNAME
	private static final String TAG = WebService.class.getSimpleName();

	/**
	 * Parsed models keyed by the exact URL string; a Hashtable can hold neither null keys nor null
	 * values.
	 */
	private static final Hashtable<String, Object> _cachedResponse = new Hashtable<String, Object>();
	/**
	 * Per-URL freshness data; filled from every response that carries a Cache-Control header, but
	 * read only by instances with cache use on.
	 */
	private static final Hashtable<String, CachePolicy> _cachePolicies = new Hashtable<String, CachePolicy>();

	private String _NoResultTitle;
	private String _NoResultMessage;
	/**
	 * Connection timeout in milliseconds; 0 leaves the client defaults in place.
	 */
	private int _Timeout = 0;
	private HashMap<String, String> _headers = new HashMap<String, String>();
	private List<NameValuePair> _postEntities = new ArrayList<NameValuePair>();
	private boolean _IsPostMethod = false;
	/**
	 * Defaults to false, so responses are parsed as XML unless setIsJson(true) is called.
	 */
	private boolean _isJson;
	private boolean _useCacheControlHeader;

	/**
	 * Instances built with a timeout never use the cache.
	 */
	public WebService(int Timeout) {
		this(false);
		_Timeout = Timeout;
	}

	public WebService(boolean useCacheControlHeader) {
		_useCacheControlHeader = useCacheControlHeader;
	}

	/**
	 * Creates a new client for each call and returns the trimmed body; in XML mode any text before
	 * the first '<' is dropped, so "xx<a/>" becomes "<a/>".
	 */
	private String getXmlFromUrl(String url) throws ParseException, IOException {

		String retVal = "";

		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpUriRequest httpRequest = null;
		if (_IsPostMethod) {
			HttpPost postRequest = new HttpPost(url);
			httpRequest = postRequest;

			// With no fields, the POST is sent without a body.
			if (_postEntities.size() > 0) {
				UrlEncodedFormEntity postBody = new UrlEncodedFormEntity(_postEntities, "UTF-8");
				postRequest.setEntity(postBody);
			}

		} else {
			httpRequest = new HttpGet(url);
		}

		// setHeader replaces any header of the same name on the request.
		if (_headers.size() > 0) {
			for (Map.Entry<String, String> entry : _headers.entrySet()) {
				httpRequest.setHeader(entry.getKey(), entry.getValue());
			}
		}

		// Only the connection timeout is set here, not a read timeout.
		if (this._Timeout != 0) {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, this._Timeout);
			httpRequest.setParams(httpParameters);
		}

		HttpResponse httpResponse = httpClient.execute(httpRequest);

		// Only the first Cache-Control header is read, and the policy is recorded even when this
		// instance does not use the cache.
		if (httpResponse.containsHeader("Cache-Control")) {
			Header hdrCacheControl = httpResponse.getFirstHeader("Cache-Control");
			populateCacheInfo(url, hdrCacheControl);
		}

		// UTF-8 is used when the response declares no charset.
		retVal = EntityUtils.toString(httpResponse.getEntity(), "UTF-8").trim();

		if (!_isJson) {
			if (!retVal.startsWith("<")) {
				int startAt = retVal.indexOf('<');
				// A body with no '<' at all goes to the parser as it is, which reports it.
				if (startAt >= 0) {
					retVal = retVal.substring(startAt);
				}
			}
		}

		return retVal;
	}

	private void populateCacheInfo(String url, Header hdrCacheControl) {

		// The old policy is dropped first, so a header with no positive age leaves no policy for
		// the URL, and a new policy restarts the age clock at now.
		if (_cachePolicies.containsKey(url)) {
			_cachePolicies.remove(url);
		}

		int cacheSecondsMaxAge = 0;
		int cacheSecondsSMaxAge = 0;

		// Directives without exactly one '=', such as no-cache, are ignored. For example, "public,
		// max-age=60, s-maxage=300" gives 60 and 300. A value that is not an integer makes
		// parseInt throw, and the whole request fails.
		String[] splitted = hdrCacheControl.getValue().split("\\,");
		for (String item : splitted) {
			String[] values = item.split("\\=");
			if (values.length == 2) {
				if (values[0].trim().equalsIgnoreCase("max-age")) {
					cacheSecondsMaxAge = Integer.parseInt(values[1].trim());
				} else if (values[0].trim().equalsIgnoreCase("s-maxage")) {
					cacheSecondsSMaxAge = Integer.parseInt(values[1].trim());
				}
			}
		}

		if ((cacheSecondsMaxAge != 0) || (cacheSecondsSMaxAge != 0)) {
			CachePolicy cp = new CachePolicy(cacheSecondsMaxAge, cacheSecondsSMaxAge);
			_cachePolicies.put(url, cp);
		}

	}

	/**
	 * _lastServerHit is the moment the policy was built, which is when the response that carries
	 * it arrived.
	 */
	private class CachePolicy {

		public int _cacheSecondsMaxAge;
		public int _cacheSecondsSMaxAge;
		public Date _lastServerHit;

		public CachePolicy(int cacheSecondsMaxAge, int cacheSecondsSMaxAge) {

			_cacheSecondsMaxAge = cacheSecondsMaxAge;
			_cacheSecondsSMaxAge = cacheSecondsSMaxAge;
			_lastServerHit = new Date();
		}
	}

	/**
	 * Returns the cached model while the URL's policy is fresh. Otherwise it fetches, parses and
	 * post-processes the body, and stores the result when caching is on.
	 */
	private <T> T getModelFromUrl(String url, Class<T> modelClass, boolean strict, WebServiceProcessingEventsListener<T> postProcessListener) throws Exception {
		T model = null;
		boolean hitServer = true;
		if (_useCacheControlHeader) {
			if (_cachePolicies.containsKey(url)) {
				CachePolicy cp = _cachePolicies.get(url);

				if ((cp._cacheSecondsMaxAge > 0) || (cp._cacheSecondsSMaxAge > 0)) {
					long lngSecondsElapsed = HelperMethods.getSecondsElapsed(cp._lastServerHit);
					// A positive s-maxage takes precedence. With max-age=60 and s-maxage=300, a
					// call 100 s later is served from the cache (300 > 100), while a call at 300 s
					// goes to the server.
					int maxSeconds = (cp._cacheSecondsSMaxAge > 0 ? cp._cacheSecondsSMaxAge : cp._cacheSecondsMaxAge);
					if (maxSeconds > lngSecondsElapsed) {
						hitServer = false;
					}
				}
			}

			// A fresh policy without a stored model, for example because the last model was null,
			// still goes to the server.
			if (!hitServer) {
				if (_cachedResponse.containsKey(url)) {
					// Cached hits return the same object every earlier caller received, and no
					// listener hook runs for them.
					model = (T) _cachedResponse.get(url);
				} else {
					hitServer = true;
				}
			}
		}

		if (hitServer) {
			String stringFromUrl = getXmlFromUrl(url);

			if (postProcessListener != null) {
				// The hook can rewrite the raw text before any parsing.
				stringFromUrl = postProcessListener.onWebServiceHttpResponseFinish(stringFromUrl);
			}

			if (_isJson) {
				Gson gson = new Gson();
				model = gson.fromJson(stringFromUrl, modelClass);
			} else {
				// Custom parsing runs first in XML mode only; a null result falls back to the
				// Persister, where strict decides whether every XML element must map onto the
				// class.
				if (postProcessListener != null) {
					model = postProcessListener.doCustomParsing(stringFromUrl);
				}
				if (model == null) {
					Serializer serializer = new Persister();
					model = serializer.read(modelClass, stringFromUrl, strict);
				}
			}

			if (postProcessListener != null) {
				// The hook's return value replaces the model, and can be null.
				model = postProcessListener.onBeforeServiceCompleted(model);
			}

		}

		if (_useCacheControlHeader) {
			// Only a freshly fetched model is stored. The policy checked here was just refreshed
			// in getXmlFromUrl when the response carried the header, so the stored object is the
			// one the final hook returned.
			if (hitServer) {
				if (_cachePolicies.containsKey(url)) {
					CachePolicy cp = _cachePolicies.get(url);
					if (((cp._cacheSecondsMaxAge > 0) || (cp._cacheSecondsSMaxAge > 0)) && model != null) {
						// The model is cached only with a positive age in the policy; a null model,
						// which a Hashtable can't hold, is not cached.
						_cachedResponse.put(url, model);
					}
				}
			}
		}

		return model;
	}

	/**
	 * The first two overloads show the progress dialog; overloads without postProcessListener pass
	 * null.
	 */
	public <T> void getModelFromUrlAsync(final Context ctx, final String url, final Class<T> modelClass, final boolean strict,
			final boolean raiseDialogIfNoInternet, final WebServiceCompletedEventsListener<T> listener) {
		getModelFromUrlAsync(ctx, url, modelClass, strict, true, raiseDialogIfNoInternet, listener, null);
	}

	public <T> void getModelFromUrlAsync(final Context ctx, final String url, final Class<T> modelClass, final boolean strict,
			final boolean raiseDialogIfNoInternet, final WebServiceCompletedEventsListener<T> listener,
			final WebServiceProcessingEventsListener<T> postProcessListener) {
		getModelFromUrlAsync(ctx, url, modelClass, strict, true, raiseDialogIfNoInternet, listener, postProcessListener);
	}

	public <T> void getModelFromUrlAsync(final Context ctx, final String url, final Class<T> modelClass, final boolean strict,
			final boolean showProgressDialog, final boolean raiseDialogIfNoInternet, final WebServiceCompletedEventsListener<T> listener) {
		getModelFromUrlAsync(ctx, url, modelClass, strict, showProgressDialog, raiseDialogIfNoInternet, listener, null);
	}

	public <T> void getModelFromUrlAsync(final Context ctx, final String url, final Class<T> modelClass, final boolean strict,
			final boolean showProgressDialog, final boolean raiseDialogIfNoInternet, final WebServiceCompletedEventsListener<T> listener,
			final WebServiceProcessingEventsListener<T> postProcessListener) {
		AsyncTask<String, Void, T> task = new AsyncTask<String, Void, T>() {
			private ProgressDialog progressDialog;
			// Written in doInBackground and read in onPostExecute; AsyncTask orders these two
			// calls.
			Exception exception = null;

			@Override
			protected void onPreExecute() {
				boolean internetExists = Network.isOnline(ctx);
				// Only a dialog is raised when offline; the task still runs and returns null.
				if (raiseDialogIfNoInternet && !internetExists) {
					DialogHelper.showNetworkRequiredMessage(ctx);
				}
				if (internetExists && showProgressDialog) {
					String msg = ctx.getString(R.string.ucitavanje);
					// Indeterminate and not cancelable by the user.
					progressDialog = ProgressDialog.show(ctx, "", msg, true, false);
				}

				super.onPreExecute();
			}

			@Override
			protected T doInBackground(String... params) {
				String urlArg = params[0];
				T retVal = null;
				// Connectivity is checked again because it can change after onPreExecute. When
				// offline, no request is made and the listener later gets a null result with a
				// null exception.
				if (Network.isOnline(ctx)) {
					try {
						retVal = getModelFromUrl(urlArg, modelClass, strict, postProcessListener);
					} catch (Exception e) {
						// The exception is kept for onPostExecute rather than rethrown, so the
						// listener always runs.
						exception = e;
						String message = "Error in getModelFromUrl()";
						if (e.getMessage() != null) {
							message = message + ": " + e.getMessage();
						}
						Log.e(TAG, message);
					}
				}
				return retVal;
			}

			@Override
			protected void onPostExecute(T result) {
				// Any exception from dismissing is swallowed so that the notifications below still
				// run.
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception ex) {
					// Failures while dismissing the dialog are ignored
				}

				// Only a connection timeout gets a toast; other failures reach just the listener.
				if (exception instanceof ConnectTimeoutException) {
					Toast.makeText(ctx, R.string.MSG_TIMEOUT, Toast.LENGTH_SHORT).show();
				}

				if (!StringUtils.isEmpty(_NoResultMessage)) {
					DialogHelper.showInfoMessage(ctx, _NoResultTitle, _NoResultMessage);
				}

				// The listener can get a null result with a null exception, for example when
				// offline or when parsing or a hook produced null.
				if (listener != null) {
					listener.onServiceCompleted(result, exception);
				}
				super.onPostExecute(result);
			}

		};

		// The URL is the task's only parameter and is read back as params[0].
		task.execute(url);
	}

	public static interface WebServiceCompletedEventsListener<T> {
		public void onServiceCompleted(T result, Exception exception);
	}

	/**
	 * Hooks run in this order: raw text, custom parsing (XML only), final model.
	 */
	public static interface WebServiceProcessingEventsListener<T> {

		/**
		 * Metoda koja se poziva svaki puta kad je vraćen response sa servera. Returns the (optionally modified) response text that will be parsed.
		 */
		public String onWebServiceHttpResponseFinish(String webResponse);

		/**
		 * Poziva se neposredno prije nego što će se vratiti rezultat. U metodi opcionalno imamo neku preinaku T objekta nastalog nakon posla na parsiranju
		 * rezultata sa servera.
		 */
		public T onBeforeServiceCompleted(T objectServiceResponse);

		/**
		 * Custom parsing of a non-Json response, called before the default XML parser. Returning null falls back to the default parsing.
		 */
		public T doCustomParsing(String webResponse);

	}

	/**
	 * Headers persist on this instance for every later request; re-adding a name replaces its
	 * value.
	 */
	public void headerAdd(String name, String value) {
		_headers.put(name, value);
	}

	public void headerRemove(String name) {
		_headers.remove(name);
	}

	public void headersClear() {
		_headers.clear();
	}

	/**
	 * Duplicates are kept, so a key added twice is sent twice.
	 */
	public void postEntityAdd(String key, String value) {
		_postEntities.add(new BasicNameValuePair(key, value));
	}

	/**
	 * Removes every field with that name, not just the first.
	 */
	public void postEntityRemove(String name) {
		Iterator<NameValuePair> iterator = _postEntities.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getName().equals(name)) {
				iterator.remove();
			}
		}
	}

	public void postEntityClear() {
		_postEntities.clear();
	}

	public boolean isPostMethod() {
		return _IsPostMethod;
	}

	/**
	 * Form fields are sent only when this is true; GET requests ignore them.
	 */
	public void setIsPostMethod(boolean usePost) {
		_IsPostMethod = usePost;
	}

	public void setNoResultDialogTitle(String noResultTitle) {
		_NoResultTitle = noResultTitle;
	}

	public String getNoResultDialogTitle() {
		return _NoResultTitle;
	}

	/**
	 * Besides choosing Gson, JSON mode also keeps text before the first '<' in the body.
	 */
	public void setIsJson(boolean isJson) {
		_isJson = isJson;
	}

	public boolean isJson() {
		return _isJson;
	}

	/**
	 * When non-empty, this message is shown with the title after each async completion.
	 */
	public void setNoResultDialogMessage(String noResultMessage) {
		_NoResultMessage = noResultMessage;
	}

	public String getNoResultDialogMessage() {
		return _NoResultMessage;
	}

}
