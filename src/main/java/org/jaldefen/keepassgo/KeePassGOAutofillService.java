/*
 * Android autofill service that offers one cached login on browser pages. onFillRequest takes the
 * newest screen snapshot and walks every window's view tree through parseWindow and parseNode.
 * That walk fills a shared ParsedFields with the first password field and the first username-like
 * field, and returns the last web domain seen. A fill is offered only if a password field exists
 * and the app can act as a browser. The entry from AutofillCacheStore then becomes a single
 * dataset. Save requests are acknowledged without storing anything.
 */
package org.jaldefen.keepassgo;

import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.util.Log;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import java.util.List;
import java.util.Locale;

public final class KeePassGOAutofillService extends AutofillService {
	private static final String TAG = "KeePassGOAutofill";

	/**
	 * Each early exit answers with onSuccess(null), which offers no suggestions; any exception is
	 * logged and reported through onFailure instead.
	 */
	@Override
	public void onFillRequest(
			FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {
		try {
			final List<FillContext> fillContexts = request.getFillContexts();
			if (fillContexts.isEmpty()) {
				callback.onSuccess(null);
				return;
			}

			// The last fill context holds the most recent snapshot of the screen.
			final AssistStructure structure = fillContexts.get(fillContexts.size() - 1).getStructure();
			final ParsedFields fields = new ParsedFields();
			final String host = parseWindow(structure, fields);

			// The web domain read from the views is acted on only when the requesting app's
			// package can handle browsable https links.
			if (fields.passwordId == null || !isBrowser(structure.getActivityComponent())) {
				callback.onSuccess(null);
				return;
			}

			final AutofillCacheStore.Entry entry = AutofillCacheStore.findBestMatch(this, host);
			if (entry == null) {
				callback.onSuccess(null);
				return;
			}

			final RemoteViews presentation =
					new RemoteViews(getPackageName(), android.R.layout.simple_list_item_1);
			// The dropdown label combines title and username, for example "Mail (user1)".
			presentation.setTextViewText(android.R.id.text1, entry.title + " (" + entry.username + ")");

			final Dataset.Builder datasetBuilder = new Dataset.Builder(presentation);
			// The username field is optional; the password is always filled because passwordId was
			// checked above.
			if (fields.usernameId != null) {
				datasetBuilder.setValue(fields.usernameId, AutofillValue.forText(entry.username));
			}
			datasetBuilder.setValue(fields.passwordId, AutofillValue.forText(entry.password));

			callback.onSuccess(new FillResponse.Builder().addDataset(datasetBuilder.build()).build());
		} catch (Exception e) {
			Log.e(TAG, "fill request failed", e);
			callback.onFailure(e.getMessage());
		}
	}

	@Override
	public void onSaveRequest(SaveRequest request, SaveCallback callback) {
		// Saving through Android autofill is not supported; nothing is stored.
		callback.onSuccess();
	}

	// Only a browser vouches for the web domain that its views declare.
	private boolean isBrowser(ComponentName activity) {
		// Asks the package manager whether the requesting app's own package has an activity for a
		// browsable https VIEW intent, which is the test for being a browser.
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
				.addCategory(Intent.CATEGORY_BROWSABLE)
				.setPackage(activity.getPackageName());
		return !getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL).isEmpty();
	}

	/**
	 * ParsedFields is shared across all windows, so the first password field found in any window
	 * is kept, while a later window's non-empty domain replaces an earlier one.
	 */
	private static String parseWindow(AssistStructure structure, ParsedFields fields) {
		String host = "";
		final int windowCount = structure.getWindowNodeCount();
		for (int i = 0; i < windowCount; i++) {
			final AssistStructure.WindowNode window = structure.getWindowNodeAt(i);
			final String windowHost = parseNode(window.getRootViewNode(), fields);
			if (!windowHost.isEmpty()) {
				host = windowHost;
			}
		}
		return host;
	}

	/**
	 * Depth-first, parent before children. A descendant's non-empty domain overrides the node's
	 * own, and the last such child wins. A root with "a.com" and a child with "b.com" returns
	 * "b.com".
	 */
	private static String parseNode(AssistStructure.ViewNode node, ParsedFields fields) {
		String host = node.getWebDomain() != null ? node.getWebDomain() : "";

		final AutofillId autofillId = node.getAutofillId();
		if (autofillId != null) {
			// The else-if keeps a node chosen as the password field from also becoming the
			// username field.
			if (fields.passwordId == null && isPasswordNode(node)) {
				fields.passwordId = autofillId;
			} else if (fields.usernameId == null && isUsernameNode(node)) {
				fields.usernameId = autofillId;
			}
		}

		final int childCount = node.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final String childHost = parseNode(node.getChildAt(i), fields);
			if (!childHost.isEmpty()) {
				host = childHost;
			}
		}
		return host;
	}

	/**
	 * Password input-type variations decide first. Otherwise a text field counts if any of its
	 * labels mention "password".
	 */
	private static boolean isPasswordNode(AssistStructure.ViewNode node) {
		final int inputVariation = node.getInputType() & InputType.TYPE_MASK_VARIATION;
		if (inputVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD
				|| inputVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				|| inputVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
			return true;
		}

		return node.getAutofillType() == android.view.View.AUTOFILL_TYPE_TEXT && nodeMatches(node, "password");
	}

	/**
	 * Password-like nodes are excluded, so a field whose id mentions both "user" and "password" is
	 * never taken as the username.
	 */
	private static boolean isUsernameNode(AssistStructure.ViewNode node) {
		if (node.getAutofillType() != android.view.View.AUTOFILL_TYPE_TEXT) {
			return false;
		}

		if (isPasswordNode(node)) {
			return false;
		}

		return nodeMatches(node, "username")
				|| nodeMatches(node, "email")
				|| nodeMatches(node, "login")
				|| nodeMatches(node, "user");
	}

	/**
	 * Case-insensitive substring search over autofill hints, hint text, resource id entry, current
	 * text and content description; an id of "login_email" matches both "login" and "email".
	 */
	private static boolean nodeMatches(AssistStructure.ViewNode node, String match) {
		final String lower = match.toLowerCase(Locale.US);

		final String[] hints = node.getAutofillHints();
		if (hints != null) {
			for (String hint : hints) {
				if (containsLower(hint, lower)) {
					return true;
				}
			}
		}

		return containsLower(node.getHint(), lower)
				|| containsLower(node.getIdEntry(), lower)
				|| containsLower(node.getText(), lower)
				|| containsLower(node.getContentDescription(), lower);
	}

	/**
	 * A null sequence counts as no match.
	 */
	private static boolean containsLower(CharSequence sequence, String lower) {
		return sequence != null && sequence.toString().toLowerCase(Locale.US).contains(lower);
	}

	/**
	 * Filled during a single traversal; a null id means no such field was found.
	 */
	private static final class ParsedFields {
		AutofillId usernameId;
		AutofillId passwordId;
	}
}
