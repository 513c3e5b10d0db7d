/*
 * Drives the screens that RadarMain's menu opens under Robolectric and checks what each one
 * changes: renderer arrays, files in the app folder, SQL tables, the activity result handed back,
 * or the page a screen opens. Each test first calls start(), which rebuilds the app folder from
 * the served data files, loads the radar sites into SQL, registers the service and brings
 * RadarMain up. Small helpers do the rest. opened() takes the activity a menu action started for a
 * result, pick() clicks a list row by prefix, byName() finds a dialog view by resource name and
 * read() loads an app file. The @After hook stops the app after every test.
 */
package com.BradaNex.Radar.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.BradaNex.Dialogs.DialogFavoriteSelection;
import com.BradaNex.Dialogs.DialogProductSelection;
import com.BradaNex.Dialogs.DialogRadarSelection;
import com.BradaNex.Dialogs.FontSelector;
import com.BradaNex.Dialogs.IconSizeSelector;
import com.BradaNex.Dialogs.LabelPlacement;
import com.BradaNex.Internet.FileUtilities;
import com.BradaNex.Internet.PYKL3WebView;
import com.BradaNex.Sql.RadarSites;
import com.BradaNex.Sql.SqlManager;
import com.BradaNex.ViewsetManagement.LayerSelectionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;
import standin.StartApp;

/**
 * The screens that RadarMain opens from its menu: the viewset and layer editor with its font, label and icon
 * dialogs, the settings actions on their files and tables, the site list with its favourites, the product
 * list, and the text products with their favourite PILs.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Runs after every test, including a failed one, so the service and RadarMain from one test
	 * never carry into the next.
	 */
	@After
	public void stop() {
		StartApp.stop();
	}

	/**
	 * Folder of the served data files; start() copies the site, office and WFO files from it, and
	 * the settings test compares its radar_site.dat byte for byte once the US list is restored.
	 */
	private static final File DATA = new File("stubs/data/www.radar-files.example/files_0f");

	/**
	 * Set by start(); every test calls start() before touching it.
	 */
	private RadarMain rm;

	/** The supplemental files as the first run leaves them, then RadarMain with the service behind its bind. */
	private void start() throws Exception {
		// The servers must be up before any part of the app fetches a file.
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// the app folder and the storage root agree, as on a device (appPath is fixed by the first test)
		ShadowEnvironment.setExternalStorageDirectory(new File(Constants.appPath).getParentFile().toPath());
		// Clearing the folder first matters because Files.copy in copy() throws if the target
		// already exists, and the existence checks in the tests need a known starting state.
		FileUtilities.RemoveAll(Constants.appPath);
		// The database folder holds favorites.json, which the favourites tests check and which
		// killgis is expected to remove.
		new File(Constants.appPath + "database").mkdirs();
		copy(new File(DATA, "radar_site.dat"), "radar_site.dat");
		// Copied under the name officecodes.1.dat, the name the OfficeCodes loader is given
		// elsewhere in these tests.
		copy(new File(DATA, "officecodes.dat"), "officecodes.1.dat");
		copy(new File(DATA, "WFO_LIST.txt"), "wfo.txt");
		copy(new File("stubs/data/radar-files.example/files_0f/products.txt"), "products.txt");
		// The site rows go into RDAINFO here, so the site list and getRadarLocation find them;
		// this handle is closed before RadarMain opens its own.
		SqlManager sql = new SqlManager(app);
		new RadarSites(Constants.appPath + "radar_site.dat", app, sql);
		sql.closeDb();
		// The service must be registered before RadarMain is created so that its bind finds it;
		// idle() then runs the work RadarMain queued on start.
		StartApp.registerService();
		rm = StartApp.radarMain();
		StartApp.idle();
	}

	/**
	 * Target path is relative to Constants.appPath; fails if the file is already there.
	 */
	private static void copy(File from, String to) throws Exception {
		Files.copy(from.toPath(), new File(Constants.appPath + to).toPath());
	}

	/**
	 * Reads a whole app-folder file as UTF-8 text.
	 */
	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(Constants.appPath + name).toPath()), "UTF-8");
	}

	/** The activity that the last menu action started for a result, brought up. */
	private <T extends Activity> T opened(Activity from, Class<T> cls, IntentForResult[] req) {
		// getNextStartedActivityForResult consumes the request; it is kept in req[0] so the caller
		// can hand the screen's result back to the starter with receiveResult and the same intent.
		req[0] = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), req[0].intent.getComponent().getClassName());
		// The activity is built from the request's intent so it receives the extras the menu
		// action put on it.
		return Robolectric.buildActivity(cls, req[0].intent).setup().get();
	}

	/**
	 * Clicks the first row whose text starts with the prefix, with a null view; a missing row
	 * throws instead of passing silently.
	 */
	private static void pick(ListView lv, String prefix) {
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).toString().startsWith(prefix)) {
				lv.performItemClick(null, i, lv.getItemIdAtPosition(i));
				return;
			}
		throw new AssertionError("no row " + prefix);
	}

	/**
	 * Resolves the view id from its resource name at run time, for views addressed by built names
	 * such as "county2" or "viewset0".
	 */
	private static View byName(android.app.Dialog d, String name) {
		return d.findViewById(d.getContext().getResources().getIdentifier(name, "id", d.getContext().getPackageName()));
	}

	@Test
	public void aViewsetEditedInTheLayerScreenReachesTheRendererAndTheXmlAndOutlivesARestart() throws Exception {
		start();
		// Kept from before the edits; the layer screen writes into this same renderer, so the new
		// values are read from it afterwards.
		RadarRenderer rr = rm.radarRenderer;
		shadowOf(rm).clickMenuItem(R.id.menu_viewset_config);
		LayerSelectionActivity layers = (LayerSelectionActivity) ShadowDialog.getLatestDialog();
		// Layer 18 in viewset column 2, the flag the "county2" box toggles; the starting value is
		// recorded so the assertion holds whatever the default is.
		boolean county = rr.displayArray[18][2];
		byName(layers, "county2").performClick();
		((EditText) byName(layers, "viewset0")).setText("Storm chase");
		((EditText) byName(layers, "viewset1")).setText("");

		int size = rr.displayLabelArrayAttrib[19].fontsize;
		byName(layers, "countylabeSettings").performClick();
		FontSelector font = (FontSelector) ShadowDialog.getLatestDialog();
		// b_up raises the font size by one and font_bold turns bold on; both are asserted on the
		// renderer and in the XML.
		font.findViewById(R.id.b_up).performClick();
		font.findViewById(R.id.font_bold).performClick();
		// label_next advances the placement mode by one and wraps after 8, so the expected value
		// is (mode + 1) % 9, for example 8 becomes 0.
		int mode = rr.displayLabelArrayAttrib[19].labelMode;
		font.findViewById(R.id.label_position).performClick();
		LabelPlacement place = (LabelPlacement) ShadowDialog.getLatestDialog();
		place.findViewById(R.id.label_next).performClick();
		place.dismiss();
		font.dismiss();
		float scale = rr.displayIconArrayAttrib[1].iconScale;
		byName(layers, "rdaIconSettings").performClick();
		IconSizeSelector icon = (IconSizeSelector) ShadowDialog.getLatestDialog();
		icon.findViewById(R.id.icon_b_up).performClick();
		icon.dismiss();
		// Back closes the layer screen and writes viewset.xml; idle() lets any posted part of that
		// save run before the file is read.
		layers.onBackPressed();
		StartApp.idle();

		assertFalse(layers.isShowing());
		assertEquals(!county, rr.displayArray[18][2]);
		assertEquals(size + 1, rr.displayLabelArrayAttrib[19].fontsize);
		assertTrue(rr.displayLabelArrayAttrib[19].textBold);
		assertEquals((mode + 1) % 9, rr.displayLabelArrayAttrib[19].labelMode);
		assertTrue(rr.displayIconArrayAttrib[1].iconScale > scale);
		String xml = read("viewset.xml");
		assertTrue(xml, xml.contains("<name>Storm chase</name>"));
		// DOTALL lets the lazy .*? cross lines, so it reaches the first labelPlacement after the
		// entry with index 19 and not a later entry's.
		Matcher label = Pattern.compile("<index>19</index>\\s*<fontsize>(\\d+)</fontsize>.*?<labelPlacement>(\\d+)<", Pattern.DOTALL).matcher(xml);
		assertTrue(label.find());
		assertEquals(size + 1, Integer.parseInt(label.group(1)));
		assertEquals((mode + 1) % 9, Integer.parseInt(label.group(2)));
		// The enabled list holds one comma-separated flag per viewset just before index 18;
		// element [2] is the viewset column toggled above.
		Matcher basic = Pattern.compile("<enabled[^>]*>([a-z, ]+)</enabled>\\s*<index>18</index>").matcher(xml);
		assertTrue(basic.find());
		assertEquals(String.valueOf(!county), basic.group(1).split(", ")[2]);

		// The next start shows the saved names in the viewset menu instead of the default ones.
		RadarMain again = StartApp.radarMain();
		// A plain MenuBuilder lets onCreateOptionsMenu fill a menu whose titles can be read
		// without showing it.
		MenuBuilder menu = new MenuBuilder(again);
		again.onCreateOptionsMenu(menu);
		// The first viewset's saved name titles menu_viewset_1; the blank second name is kept as
		// an empty string and is not replaced by a default.
		assertEquals("Storm chase", menu.findItem(R.id.menu_viewset_1).getTitle().toString());
		assertEquals("", again.radarRenderer.viewsetName[1]);
		assertEquals(!county, again.radarRenderer.displayArray[18][2]);
		assertEquals(size + 1, again.radarRenderer.displayLabelArrayAttrib[19].fontsize);
	}

	@Test
	public void eachSettingsActionWorksOnItsFilesAndTables() throws Exception {
		start();
		shadowOf(rm).clickMenuItem(R.id.preferences);
		IntentForResult[] req = new IntentForResult[1];
		PreferencesFromXml screen = opened(rm, PreferencesFromXml.class, req);
		// The screen is built from the request intent that the preferences menu item started.
		assertEquals("Version: 2.3", screen.findPreference("versionmenu").getSummary().toString());

		// screenshot folder: the row edits the key that the capture code reads
		EditTextPreference shots = (EditTextPreference) screen.findPreference("screenshot_dir");
		// The listener returns false for this row, so the normal edit dialog opens, and the text
		// set here lands in the shared preferences key that the capture code reads.
		assertFalse(click(screen, "screenshot_dir"));
		shots.setText("/sdcard/storms/");
		assertEquals("/sdcard/storms/", rm.getSharedPreferences("com.BradaNex.Radar.Full_preferences", 0).getString("screenshot_dir", null));

		// An empty file is enough: resetViewsets must delete it whatever it contains.
		new File(Constants.appPath + "viewset.xml").createNewFile();
		click(screen, "resetViewsets");
		assertFalse(new File(Constants.appPath + "viewset.xml").exists());

		new File(Constants.appPath + "radarData").mkdirs();
		new File(Constants.appPath + "radarData/ktlx_p94r0").createNewFile();
		click(screen, "clearcache");
		// clearcache empties radarData but leaves the folder itself, since list() must not return
		// null for the length check.
		assertEquals(0, new File(Constants.appPath + "radarData").list().length);

		click(screen, "deleteTables");
		for (String t : new String[] {"radar_site.dat", "officecodes.1.dat", "wfo.txt", "products.txt"})
			assertFalse(t, new File(Constants.appPath + t).exists());

		// The site is shown present first, so the zero row count after deleteRadarSites proves the
		// deletion.
		assertTrue(RadarSites.getRadarLocation(rm.sql, "ktlx").getLatitude() != 0);
		click(screen, "deleteRadarSites");
		assertEquals(0, rm.sql.rawQuery("select * from RDAINFO").getCount());

		// A favourite is written to both the table and favorites.json, so deletefavorites can be
		// seen clearing both.
		rm.sql.db.execSQL("insert into FAVORITES values ('KTLX-Oklahoma City, OK')");
		DialogRadarSelection.SaveFavoritesToJSON(rm.sql);
		assertTrue(new File(Constants.appPath + "database/favorites.json").exists());
		click(screen, "deletefavorites");
		assertEquals(0, rm.sql.rawQuery("select * from FAVORITES").getCount());
		assertFalse(new File(Constants.appPath + "database/favorites.json").exists());

		// the international site list replaces the site file
		CheckBoxPreference intl = (CheckBoxPreference) screen.findPreference("international");
		// The box is ticked before the listener runs, as a real tap changes it first; the listener
		// then downloads the list off the main thread, so the loop polls the summary for up to ten
		// seconds.
		intl.setChecked(true);
		click(screen, "international");
		for (int i = 0; i < 100 && !String.valueOf(intl.getSummary()).startsWith("International Enabled"); i++) {
			StartApp.idle();
			Thread.sleep(100);
		}
		assertTrue(read("radar_site.dat").contains("CWKR,King City,ON"));
		// unticked, the US list comes back
		intl.setChecked(false);
		click(screen, "international");
		for (int i = 0; i < 100 && !String.valueOf(intl.getSummary()).startsWith("International Disabled"); i++) {
			StartApp.idle();
			Thread.sleep(100);
		}
		// Unticking restores the US site file exactly as it was served.
		assertEquals(new String(Files.readAllBytes(new File(DATA, "radar_site.dat").toPath()), "UTF-8"), read("radar_site.dat"));

		// the provider pairs: one feed of each pair
		CheckBoxPreference crw = (CheckBoxPreference) screen.findPreference("caprockweather_radar_enabled");
		CheckBoxPreference ah = (CheckBoxPreference) screen.findPreference("allisonhouse_radar_enabled");
		crw.setChecked(true);
		click(screen, "caprockweather_radar_enabled");
		ah.setChecked(true);
		click(screen, "allisonhouse_radar_enabled");
		assertFalse(crw.isChecked());
		((CheckBoxPreference) screen.findPreference("forceGPS")).setChecked(true);
		click(screen, "forceGPS");
		assertTrue(((CheckBoxPreference) screen.findPreference("map_location_enabled")).isChecked());

		click(screen, "sendlog");
		// The started activity wraps the mail intent in its EXTRA_INTENT extra, and the log file
		// is attached as the stream.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Uri.fromFile(new File(Constants.appPath + "logs/pykl3.log")), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// killgis removes both the gis folder and the database folder.
		new File(Constants.appPath + "gis/ktlx").mkdirs();
		new File(Constants.appPath + "gis/ktlx/county.shp").createNewFile();
		click(screen, "killgis");
		assertFalse(new File(Constants.appPath + "gis").exists());
		assertFalse(new File(Constants.appPath + "database").exists());

		// the screen asks RadarMain to quit without saving over what it removed
		screen.finish();
		// The settings result reaches RadarMain through the request saved in req[0]; after the
		// removals RadarMain finishes.
		shadowOf(rm).receiveResult(req[0].intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertTrue(rm.isFinishing());
	}

	/**
	 * Calls the row's click listener directly and returns what it answered; idle() then runs the
	 * work it posted.
	 */
	private static boolean click(PreferencesFromXml screen, String key) {
		Preference p = screen.findPreference(key);
		boolean r = p.getOnPreferenceClickListener().onPreferenceClick(p);
		StartApp.idle();
		return r;
	}

	@Test
	public void aSiteAndAFavouritePickedFromTheListsAndAProductFromItsListAreShown() throws Exception {
		start();
		IntentForResult[] req = new IntentForResult[1];
		shadowOf(rm).clickMenuItem(R.id.sitelist);
		DialogRadarSelection sites = opened(rm, DialogRadarSelection.class, req);
		ListView lv = sites.getListView();
		// Row 0 is the Favorites entry, ahead of the sites.
		assertEquals("Favorites", lv.getItemAtPosition(0));
		pick(lv, "KAMA");
		// The site screen's result is handed back by hand; RadarMain stores the picked site in
		// lower case.
		shadowOf(rm).receiveResult(req[0].intent, shadowOf(sites).getResultCode(), shadowOf(sites).getResultIntent());
		StartApp.idle();
		assertEquals("kama", rm.mCurrentSelectedRadar);

		// a long press keeps a favourite, and consumes the press so that no click selects the row; the
		// Favorites row lists it and picking it selects it
		shadowOf(rm).clickMenuItem(R.id.sitelist);
		sites = opened(rm, DialogRadarSelection.class, req);
		lv = sites.getListView();
		// The listener runs for every KTLX row, and each call must return true so that the press
		// is consumed.
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).toString().startsWith("KTLX"))
				assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, 0));
		assertTrue(read("database/favorites.json").contains("KTLX-Oklahoma City, OK"));
		pick(lv, "Favorites");
		IntentForResult[] favReq = new IntentForResult[1];
		// The favourites screen is started by the site screen, not by RadarMain, so it gets its
		// own request and req still holds RadarMain's.
		DialogFavoriteSelection favs = opened(sites, DialogFavoriteSelection.class, favReq);
		assertEquals(1, favs.getListView().getCount());
		pick(favs.getListView(), "KTLX");
		// The result passes down the chain: favourites to the site screen, which sets RESULT_OK on
		// itself, then the site screen to RadarMain.
		shadowOf(sites).receiveResult(favReq[0].intent, shadowOf(favs).getResultCode(), shadowOf(favs).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(sites).getResultCode());
		shadowOf(rm).receiveResult(req[0].intent, shadowOf(sites).getResultCode(), shadowOf(sites).getResultIntent());
		StartApp.idle();
		assertEquals("ktlx", rm.mCurrentSelectedRadar);

		shadowOf(rm).clickMenuItem(R.id.productlist);
		DialogProductSelection products = opened(rm, DialogProductSelection.class, req);
		pick(products.getListView(), "Velocity Tilt 1");
		shadowOf(rm).receiveResult(req[0].intent, shadowOf(products).getResultCode(), shadowOf(products).getResultIntent());
		// The product row's result becomes RadarMain's requested product code, 990 for this row.
		assertEquals(990, rm.mRequestedProductCode);
	}

	@Test
	public void aTextProductAndAFavouritePilOpenTheirPages() throws Exception {
		start();
		shadowOf(rm).clickMenuItem(R.id.textproduct);
		// The text product screen is started without a result, so the plain next started activity
		// is used.
		PilRequest pil = Robolectric.buildActivity(PilRequest.class, shadowOf(rm).getNextStartedActivity()).setup().get();
		((Spinner) pil.findViewById(R.id.productspin)).setSelection(1);
		((Spinner) pil.findViewById(R.id.sitespin)).setSelection(1);
		// idle() lets the spinner listeners fill the PIL box; the second product and second site
		// entries give AFDOUN.
		StartApp.idle();
		EditText box = (EditText) pil.findViewById(R.id.pilbox);
		assertEquals("AFDOUN", box.getText().toString());
		pil.findViewById(R.id.pilsubmit).performClick();
		Intent page = shadowOf(pil).getNextStartedActivity();
		// The PIL is split into product and office: AFDOUN gives product=AFD and issuedby=OUN.
		assertEquals("https://forecast.weather.gov/product.php?site=NWS&product=AFD&format=txt&glossary=1&issuedby=OUN",
				page.getStringExtra(PYKL3WebView.EXTRA_URL));
		PYKL3WebView web = Robolectric.buildActivity(PYKL3WebView.class, page).setup().get();
		// The page activity's content view holds the WebView as its first child.
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(page.getStringExtra(PYKL3WebView.EXTRA_URL), shadowOf(view).getLastLoadedUrl());

		// Typed in lower case, but the favourites file stores it upper case with a newline.
		box.setText("hwotsa");
		pil.findViewById(R.id.addfav).performClick();
		assertEquals("HWOTSA\n", read("pilfav.txt"));
		pil.findViewById(R.id.pilfav).performClick();
		AlertDialog favs = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("HWOTSA", shadowOf(favs).getItems()[0].toString());
		shadowOf(favs).clickOnItem(0);
		// The next page is taken and checked in one step; HWOTSA gives product HWO and issuer TSA.
		assertNotEquals(null, page = shadowOf(pil).getNextStartedActivity());
		assertTrue(page.getStringExtra(PYKL3WebView.EXTRA_URL).endsWith("product=HWO&format=txt&glossary=1&issuedby=TSA"));

		pil.findViewById(R.id.clearfav).performClick();
		// Clearing asks for confirmation; the positive button deletes pilfav.txt.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.idle();
		assertFalse(new File(Constants.appPath + "pilfav.txt").exists());

		// a favourites file that cannot be written keeps the screen up
		assertTrue(new File(Constants.appPath + "pilfav.txt").mkdir());
		pil.findViewById(R.id.addfav).performClick();
		assertFalse(pil.isFinishing());
	}
}
