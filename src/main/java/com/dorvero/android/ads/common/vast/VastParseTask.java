/*
 * Parses a trimmed VAST XML string with VastParser in doInBackground and, in onPostExecute, hands
 * the result with the map given at construction to a VastResultListener.
 */
package com.dorvero.android.ads.common.vast;

import com.dorvero.android.ads.api.AdController;
import com.dorvero.android.ads.common.vast.model.Vast;
import com.dorvero.android.ads.common.listener.VastResultListener;
import com.dorvero.android.ads.util.AsyncTask;

import java.util.Map;

public class VastParseTask extends AsyncTask<String, Void, Vast> {

	private VastResultListener listener;

	private Map<String, String> params;

	public VastParseTask(VastResultListener listener,
			Map<String, String> params) {
		this.listener = listener;
		this.params = params;
	}

	private Vast parseXml(String value) {

		VastParser parser = new VastParser();
		Vast parsedData = null;
		try {

			parsedData = parser.parse(value);
		} catch (Exception e) {
			// On any parse error the listener, which must then be an AdController, gets an error
			// report and null goes on to onVastParsed.
			if (listener != null) {
				((AdController)listener).reportError("Error in parsing Vast Ad");
			}
		}
		return parsedData;
	}

	@Override
	protected Vast doInBackground(String... params) {
		return parseXml(params[0].trim());

	}

	@Override
	protected void onPostExecute(Vast result) {

		listener.onVastParsed(result, params);
	}

}
