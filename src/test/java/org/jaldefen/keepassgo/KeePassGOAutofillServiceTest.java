/*
 * Tests the app's autofill service under Robolectric, end to end. Each test writes a JSON cache
 * file into the app's files directory. It then either queries AutofillCacheStore.findBestMatch
 * directly or binds the declared autofill service and drives it through its binder stub. Forms
 * come from a real Activity whose root layout reports a web domain, and fill and save results
 * arrive through callback stubs once the main looper is idled. form() reassigns the username and
 * password fields on every call and reads fromBrowser to decide whether the activity is registered
 * as a browser.
 */
package org.jaldefen.keepassgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ResolveInfo;
import android.os.ICancellationSignal;
import android.os.Looper;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IAutoFillService;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeePassGOAutofillServiceTest {
	/**
	 * Path relative to getFilesDir(); cacheFoundInConfigFolder prefixes it with ".config/" to
	 * check that location as well.
	 */
	private static final String CACHE = "keepassgo/autofill-cache.json";

	private final Context context = RuntimeEnvironment.getApplication();
	private EditText username;
	private EditText password;
	/**
	 * True makes form() register the activity as a browsable https handler; tests set it to false
	 * to check that a non-browser app gets no response.
	 */
	private boolean fromBrowser = true;

	@Test
	public void fillsLoginFormFromCacheThroughBoundService() throws Exception {
		// Two entries force the service to choose by host; "other.org" does not match the
		// requested host.
		writeCache(CACHE, entry("Other", "other.org"), entry("Shop", "https://shop.example.com"));

		final FillResponse response = fill("https://shop.example.com/login", true);

		assertEquals(1, response.getDatasets().size());
		final Dataset dataset = response.getDatasets().get(0);
		// Field ids are expected in username-then-password order and must be the ids of the views
		// form() just created.
		assertEquals(List.of(username.getAutofillId(), password.getAutofillId()), dataset.getFieldIds());
		assertEquals(List.of(AutofillValue.forText("Shop-user"), AutofillValue.forText("Shop-pass")),
				dataset.getFieldValues());
	}

	@Test
	public void saveRequestSucceedsAndStoresNothing() throws Exception {
		writeCache(CACHE, entry("Shop", "shop.example.com"));
		final FillContext fillContext = form("https://shop.example.com", true);
		username.setText("new-user");
		// Counts every path under the data directory, so any file written during the save would
		// change this number.
		final long before = Files.walk(context.getDataDir().toPath()).count();
		// Array holder so the anonymous callback can set a flag the test reads afterwards.
		final boolean[] succeeded = new boolean[1];

		bind().onSaveRequest(new SaveRequest(new ArrayList<>(List.of(fillContext)), null, null),
				new ISaveCallback.Stub() {
					@Override
					public void onSuccess(IntentSender intentSender) {
						succeeded[0] = true;
					}

					@Override
					public void onFailure(CharSequence message) {
					}
				});
		// Callbacks are delivered on the main looper; without idling, succeeded[0] would still be
		// false.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(succeeded[0]);
		assertEquals(before, Files.walk(context.getDataDir().toPath()).count());
	}

	@Test
	public void exactHostWinsOverSuffixMatchInEitherOrder() throws Exception {
		writeCache(CACHE, entry("Suffix", "example.com"), entry("Exact", "login.example.com"));
		// "login.example.com" matches both entries and the exact one wins; "mail.example.com" only
		// matches the suffix "example.com".
		assertEquals("Exact", AutofillCacheStore.findBestMatch(context, "login.example.com").title);
		assertEquals("Suffix", AutofillCacheStore.findBestMatch(context, "mail.example.com").title);

		// Reversed entry order shows the winner does not depend on which entry is read first.
		writeCache(CACHE, entry("Exact", "login.example.com"), entry("Suffix", "example.com"));
		assertEquals("Exact", AutofillCacheStore.findBestMatch(context, "login.example.com").title);
	}

	@Test
	public void hostsComparedWithoutSchemePortPathOrCase() throws Exception {
		writeCache(CACHE, entry("Shop", "HTTPS://Shop.Example.com:8443/account"));
		// Scheme, case, port and path all differ from the stored entry, yet the hosts still match.
		assertEquals("Shop", AutofillCacheStore.findBestMatch(context, "http://shop.EXAMPLE.com:80/login").title);
	}

	@Test
	public void noResponseWithoutMatchCachePasswordFieldOrBrowser() throws Exception {
		writeCache(CACHE, entry("Shop", "shop.example.com"));
		// With no browser intent filter registered, the request gets no response even though the
		// host matches.
		fromBrowser = false;
		assertNull(fill("https://shop.example.com", true));
		fromBrowser = true;
		assertNull(fill("https://other.org", true));
		// Here the password view is left out of the layout.
		assertNull(fill("https://shop.example.com", false));

		// A missing cache file must give a null response, not a failure, since fill() asserts no
		// onFailure.
		new File(context.getFilesDir(), CACHE).delete();
		assertNull(fill("https://shop.example.com", true));
	}

	@Test
	public void cacheFoundInConfigFolder() throws Exception {
		writeCache(".config/" + CACHE, entry("Shop", "shop.example.com"));
		assertEquals("Shop", AutofillCacheStore.findBestMatch(context, "shop.example.com").title);
	}

	/**
	 * Username and password are derived from the title, e.g. "Shop" gives "Shop-user" and
	 * "Shop-pass", which the first test checks. Values are inserted unescaped, so they must not
	 * contain quotes.
	 */
	private static String entry(String title, String host) {
		return "{\"title\":\"" + title + "\",\"username\":\"" + title + "-user\",\"password\":\"" + title
				+ "-pass\",\"host\":\"" + host + "\",\"notes\":null}";
	}

	/**
	 * Creates parent folders so ".config/..." paths work, and replaces any earlier file at that
	 * path with a version-1 document.
	 */
	private void writeCache(String path, String... entries) throws Exception {
		final File file = new File(context.getFilesDir(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("{\"version\":1,\"entries\":[" + String.join(",", entries) + "]}")
				.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Resolves the service through the package manager from the autofill interface intent and
	 * asserts it requires BIND_AUTOFILL_SERVICE. It then creates that class and wraps its binder
	 * in an IAutoFillService proxy, building a new instance on every call.
	 */
	private IAutoFillService bind() throws Exception {
		final Intent intent = new Intent(AutofillService.SERVICE_INTERFACE);
		final ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
		assertEquals(Manifest.permission.BIND_AUTOFILL_SERVICE, info.serviceInfo.permission);
		intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
		final Service service = Robolectric.buildService(
				Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create().get();
		return IAutoFillService.Stub.asInterface(service.onBind(intent));
	}

	private FillContext form(String webDomain, boolean withPassword) {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Anonymous subclass adds the web domain to the root node's autofill structure, which is
		// where the service reads the page host.
		final LinearLayout layout = new LinearLayout(activity) {
			@Override
			public void onProvideAutofillStructure(ViewStructure structure, int flags) {
				super.onProvideAutofillStructure(structure, flags);
				structure.setWebDomain(webDomain);
			}
		};
		username = new EditText(activity);
		username.setHint("Username");
		layout.addView(username);
		final TextView label = new TextView(activity);
		label.setText("Password");
		layout.addView(label);
		password = new EditText(activity);
		// The password view is always built so getAutofillId() works for assertions; only adding
		// it to the layout is conditional.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (withPassword) {
			layout.addView(password);
		}
		activity.setContentView(layout);
		// An ACTION_VIEW filter with the BROWSABLE category and the https scheme makes this
		// activity look like a browser to the package manager.
		if (fromBrowser) {
			final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_BROWSABLE);
			filter.addDataScheme("https");
			shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity.getComponentName());
			shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity.getComponentName(), filter);
		}
		// Runs pending layout work before the structure snapshot is taken.
		shadowOf(Looper.getMainLooper()).idle();
		final AssistStructure structure = new AssistStructure(activity, true, View.AUTOFILL_FLAG_INCLUDE_NOT_IMPORTANT_VIEWS);
		// The component is set so the service can identify the calling activity.
		structure.setActivityComponent(activity.getComponentName());
		// Context id 1, with the username field as the focused view.
		return new FillContext(1, structure, username.getAutofillId());
	}

	private FillResponse fill(String webDomain, boolean withPassword) throws Exception {
		// One fill context with request id 1; the remaining arguments are left empty, null or
		// zero.
		final FillRequest request = new FillRequest(1, List.of(form(webDomain, withPassword)), List.of(), null, 0,
				null, null);
		final FillResponse[] response = new FillResponse[1];
		final CharSequence[] failure = new CharSequence[1];

		bind().onFillRequest(request, new IFillCallback.Stub() {
			@Override
			public void onCancellable(ICancellationSignal cancellation) {
			}

			@Override
			public void onSuccess(FillResponse fillResponse) {
				response[0] = fillResponse;
			}

			@Override
			public void onFailure(int requestId, CharSequence message) {
				failure[0] = message;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();

		// Any onFailure fails the test, so a null return means the service replied with no
		// response.
		assertNull(failure[0]);
		return response[0];
	}
}
