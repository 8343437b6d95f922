/*
 * Deprecated ad contract exposing a label, plus ready and change callbacks.
 */
package app.ads;

@Deprecated
public interface AdItem {
	interface OnAdReadyListener {
		void OnReady(AdItem ad);
	}

	interface OnAdChangeListener {
		void OnChange(AdItem ad, String message);
	}

	String getLabel();
}
