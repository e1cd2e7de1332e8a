/*
 * Static helpers shared by screen tests. bindAudioService must run before the activity is built,
 * because the screen binds in onStart. tagAsset registers retriever metadata before the screen
 * reads it, and pick and field drive and read dialogs after the screen shows them.
 */
package com.pelvelix.apv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The steps every screen test takes alike. */
final class ScreenSteps {
	private ScreenSteps() {
	}

	/** Creates AudioService; Android hands its binder to the screen that binds it in onStart. */
	static ServiceController<AudioService> bindAudioService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		// The service is only created and never given a start command; callers can drive the rest
		// of its lifecycle through the returned controller.
		ServiceController<AudioService> player = Robolectric.buildService(AudioService.class, bind).create();
		// From here on, every bindService for this component receives this one instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.get().onBind(bind));
		return player;
	}

	/**
	 * Gives a bundled track ("Folder/file") its artist and year tags. The host's retriever knows a
	 * file by its descriptor and the screen opens its own, so assets are known by their offset.
	 */
	static void tagAsset(String asset, String artist, String year) throws IOException {
		// The transform is global and ignores the descriptor itself, so the screen's own
		// descriptor and this one map to the same key whenever their offsets match.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
		// The key is built from the asset's start offset within the packaged file; its length is
		// passed as well.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Long-presses the row and picks the context menu entry with that title. */
	static void pick(View row, String title) {
		// Fails the test when no long-click listener handled the press.
		assertTrue(row.performLongClick());
		// The cast fails if the most recent dialog is not an AlertDialog, for example when the
		// long press opened no menu.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched by toString(), and the first entry with that title is clicked.
			if (entries.getItem(i).toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no entry " + title);
	}

	/** The text of a field of the track info dialog, "" while it is hidden. */
	static String field(Dialog dialog, int id) {
		// findViewById gives null for an id the dialog lacks, and the next line then throws.
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}
}
