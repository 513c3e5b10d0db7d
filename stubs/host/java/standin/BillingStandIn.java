package standin;

import java.util.ArrayList;

import org.json.JSONObject;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

/**
 * Stand-in for the store's in-app billing service (not part of the app), as the host hands it to the
 * app's bind of com.android.vending.billing.InAppBillingService.BIND. It answers for a user who has
 * paid for nothing: the details of the products the app asks about, no purchases, and no purchase
 * flow (a purchase cannot be made here). The launcher and the tests register it as the bound service.
 */
public class BillingStandIn extends IInAppBillingService.Stub {

	/** Store reply codes of billing version 3. */
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** The products the store offers: sku, title, price in micros of US dollars. */
	private static final Object[][] CATALOGUE = {
		{"evaps", "EVAPS", 1990000L},
	};

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle reply = new Bundle();
		ArrayList<String> asked = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (apiVersion < 3 || !"inapp".equals(type) || asked == null) {
			reply.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return reply;
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : asked) {
			for (Object[] item : CATALOGUE) {
				if (item[0].equals(sku)) {
					details.add(describe((String) item[0], (String) item[1], (Long) item[2], type));
				}
			}
		}
		reply.putInt("RESPONSE_CODE", RESULT_OK);
		reply.putStringArrayList("DETAILS_LIST", details);
		return reply;
	}

	/** Nothing can be bought here. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		return reply;
	}

	/** The user owns nothing. */
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE);
		reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		reply.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>());
		return reply;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}

	private static String describe(String sku, String title, long micros, String type) {
		try {
			JSONObject o = new JSONObject();
			o.put("productId", sku);
			o.put("type", type);
			o.put("price", String.format(java.util.Locale.US, "$%.2f", micros / 1000000.0));
			o.put("price_amount_micros", micros);
			o.put("price_currency_code", "USD");
			o.put("title", title);
			o.put("description", title);
			return o.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
