/*
 * Shows an about dialog built from the dialog_about layout. The version line is rendered from an
 * HTML string resource. A tappable row opens a page through the Facebook app's URL when that app
 * is installed, otherwise a web URL. An OK button dismisses the dialog. newInstance passes no
 * arguments, so the fragment holds no state of its own.
 */
package app.cheers.about;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.cheers.R;

public class AboutDialogFragment extends DialogFragment {

	public static AboutDialogFragment newInstance() {
		AboutDialogFragment fragment = new AboutDialogFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root is used because the view is handed to the AlertDialog through setView rather
		// than attached to a parent here.
		View dialogView = inflater.inflate(R.layout.dialog_about, null);
		TextView tv = (TextView) dialogView.findViewById(R.id.versionName);
		dialogView.findViewById(R.id.version_like_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = null;
				try {
					// getPackageInfo throws when the Facebook app is not installed. Any exception
					// in this block, including a failed startActivity, switches to the web URL in
					// the catch.
					getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
					intent =new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getString(R.string.about_fb_version_thousand_like)));
					startActivity(intent);
					//catches and opens a url to the desired page
				} catch (Exception e) {
					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getActivity().getString(R.string.about_url_version_thousand_like)));
					startActivity(intent);
				}
			}
		});
		String versionNo = getActivity().getResources().getString(R.string.version);
		// Parsed as HTML so markup inside the version string renders as styled text.
		tv.setText(Html.fromHtml(versionNo));

		return new AlertDialog.Builder(getActivity())
				.setTitle(null)
				.setView(dialogView)
				.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
	}
}
