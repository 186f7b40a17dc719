/*
 * Text row that shows a place listing attribution as "listings by" plus the attribution text, and
 * opens the attribution's URL with an ACTION_VIEW intent when tapped.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.places.data.PlaceHtmlAttribution;

public class PlaceHtmlAttributionListItem extends TextView implements View.OnClickListener {
	private PlaceHtmlAttribution attribution;

	public PlaceHtmlAttributionListItem(Context context) {
		super(context);

		setOnClickListener(this);
		// The view handles its own clicks and takes no focus.
		setFocusable(false);
	}

	public PlaceHtmlAttributionListItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnClickListener(this);
		setFocusable(false);
	}

	public void setAttribution(PlaceHtmlAttribution attribution) {
		this.attribution = attribution;

		// The text is the listings_by string, a space, then the attribution text; a null
		// attribution fails here.
		setText(
				getResources().getString(R.string.listings_by)
						.concat(" ")
						.concat(this.attribution.getText()));
	}

	@Override
	public void onClick(View v) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			String url = attribution.getUrl();

			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}

			i.setData(Uri.parse(url));

			// Any exception is swallowed, such as no attribution set, a null URL or no app for the
			// intent, so the tap simply does nothing.
			getContext().startActivity(i);
		} catch (Exception e) {
			// ignore
		}
	}
}
