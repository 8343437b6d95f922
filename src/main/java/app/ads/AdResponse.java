/*
 * Deprecated abstract model of a loaded ad: text, links, image, actions, format, price with
 * currency, metadata and an untyped payload. OnLoadListener is the callback type that receives a
 * finished instance.
 */
package app.ads;

import java.util.List;

import app.admodel.AdMetadata;

@Deprecated
public abstract class AdResponse {
	public abstract String getTitle();

	public abstract String getDescription();

	public abstract String getUrl();

	public abstract String getImageUrl();

	public abstract AdAction getAction();

	public abstract List<AdAction> getItems();

	public abstract String getFormat();

	public abstract Double getPrice();

	public abstract String getCurrency();

	@Deprecated
	public abstract AdMetadata getMetadata();

	public abstract Object getPayload();

	@Deprecated
	public interface OnLoadListener {
		void onLoaded(AdResponse response);
	}
}
