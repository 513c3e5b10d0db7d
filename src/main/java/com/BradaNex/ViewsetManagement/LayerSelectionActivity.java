/*
 * Edits which map layers each of five viewsets shows, and the style of some labels, icons and
 * lines, all held in the main screen's shared RadarRenderer. The renderer's displayArray has one
 * boolean row per layer and one column per viewset. This dialog mirrors 42 of its 44 rows into a
 * grid of checkboxes and radio buttons whose ids are a layer name plus a column number.
 * Construction loads the XML file or fills in defaults, onCreate binds and fills the widgets, and
 * dismiss copies the widgets back, writes the file with the Simple XML Persister and updates the
 * main screen's zoom, control and home buttons. Style buttons open font or icon-size dialogs whose
 * results replace one row's ColorStyleManager and are saved at once, while loading flags each row
 * found in the file and clamps styles to fixed ranges.
 */
package com.BradaNex.ViewsetManagement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.BradaNex.Dialogs.FontSelector;
import com.BradaNex.Dialogs.IconSizeSelector;
import com.BradaNex.Radar.Full.ColorStyleManager;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Full.RadarRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * A Dialog shown over the main screen. It holds one column of widgets per viewset and reads and
 * writes the renderer's arrays directly, so any change made here is live for the renderer as soon
 * as dismiss or a style callback stores it.
 */
public class LayerSelectionActivity extends Dialog{

	final static boolean verbose=false;
	/**
	 * The main screen. Every read and write of display settings goes through its radarRenderer,
	 * and dismiss uses its layer object to refresh the on-screen buttons.
	 */
	RadarMain rm;
	/**
	 * Tag for the Logger that saveViewsetXML uses to record write exceptions.
	 */
	private final String mLogTag = LayerSelectionActivity.class.getSimpleName();
	/**
	 * Set to the same object as rm. It is used as the context for the font and icon-size dialogs.
	 */
	private Context mContext;
	/**
	 * Appended to Constants.appPath to form the single file path. saveViewsetXML rewrites that
	 * file, loadViewsetXML reads it and clearData deletes it.
	 */
	static String xmlfile="viewset.xml";
	/**
	 * Number of viewset columns. Every widget array has this length, every widget loop runs to it,
	 * and column i of the grid edits column i of each displayArray row and viewsetName[i].
	 */
	private int mNumViewsets;
	/**
	 * One flag per displayArray row, 44 rows. A flag turns true when loadViewsetXML finds that row
	 * in the file, and setDefaultArray then skips that row's defaults. clearData sets these flags
	 * back to false before it applies the defaults.
	 */
	private boolean[] activeBasic;
	/**
	 * Flags of the same kind as activeBasic, for line, label and icon entries in the file.
	 * setDefaultArray checks activeLabel for rows 2, 19, 21 and 42 and activeIcon for rows 1, 15
	 * and 20. All three flag arrays also select which rows get clamped at the end of
	 * loadViewsetXML.
	 */
	private boolean[] activeLine;
	private boolean[] activeLabel;
	private boolean[] activeIcon;
	/**
	 * Each array below holds one widget per column for one layer. PopulateTableGrid and
	 * ReadTableGrid fix which displayArray row each array edits, and that row number does not
	 * follow field order: for example, rda is row 0, sfc is row 13 and snlabel is row 42.
	 */
	private CheckBox[] rda;
	private CheckBox[] rdaicons;
	private CheckBox[] rdatext;
	private CheckBox[] pri;
	private CheckBox[] sec;
	private CheckBox[] sfc;
	private CheckBox[] tor;
	private CheckBox[] svr;
	private CheckBox[] ffl;
	private CheckBox[] smw;
	private CheckBox[] sps;
	private CheckBox[] watches;
	private CheckBox[] swody;
	private CheckBox[] scit;
	private CheckBox[] hail;
	private CheckBox[] meso;
	private CheckBox[] ahlightning;
	private CheckBox[] sn;
	private CheckBox[] snlabel;
	private CheckBox[] lsr;
	private CheckBox[] county;
	private CheckBox[] state;
	private CheckBox[] countyname;
	private CheckBox[] city;
	private CheckBox[] cityname;
	private CheckBox[] cwa;
	private CheckBox[] maj;
	private CheckBox[] min;
	private CheckBox[] usr;
	private CheckBox[] hailtext;
	private CheckBox[] scittext;
	/**
	 * Editable viewset titles. They are copied to viewsetName on dismiss, and saveViewsetXML reads
	 * them straight from these fields.
	 */
	private EditText[] viewset;
	private CheckBox[] warningtext;
	private CheckBox[] artcc;
	private CheckBox[] terrain;
	private CheckBox[] usrtext;
	/**
	 * Observation mode choices for rows 37 to 40. In each column they are enabled only while that
	 * column's sfc box is checked.
	 */
	private RadioButton[] obsvsall;
	private RadioButton[] obsvstemp;
	private RadioButton[] obsvswind;
	private RadioButton[] obsvswx;
	/**
	 * Rows 30, 31 and 43. dismiss pushes the current viewset's values for these rows to the main
	 * screen's control, zoom and home buttons.
	 */
	private CheckBox[] controls;
	private CheckBox[] zoomctrl;
	private CheckBox[] homectrl;
	private ScrollView scrollview;
	/**
	 * Tap targets that each open a font or icon-size dialog for a single style row. Their
	 * listeners are attached in InitializeTableGrid.
	 */
	private ImageView rdaIconSettings;
	private ImageView rdaIconTextSettings;
	private ImageView snIconSettings;
	private ImageView cityiconSettings;
	private ImageView citylabelSettings;
	private ImageView countylabelSettings;
	private ImageView snlabelSettings;
	private ImageView stateLineSettings;
	// Constructor
    protected LayerSelectionActivity(final Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        // Only forwards to the Dialog constructor. The widget arrays, the flags and rm are set up
        // by the public constructor alone.
        super(context, cancelable, cancelListener);
    }
	
    /**
     * Creates every flag array with 44 slots, one per displayArray row, and every widget array
     * with mNumViewsets slots. It then loads the saved settings into rr, so displayArray is filled
     * before onCreate copies it into the widgets.
     */
    public LayerSelectionActivity(RadarMain rma, RadarRenderer rr) {
		super(rma);
		this.mContext=rma;
		rm = rma;
		mNumViewsets = 5;
		// Keeps at least five columns, because setDefaultArray writes five viewset names and
		// default values up to column 4.
		if (mNumViewsets<5) {mNumViewsets=5;}
		// The 44 here matches the row loops in saveViewsetXML and loadViewsetXML. A file entry
		// whose index is 44 or more throws when its flag is set.
		activeBasic = new boolean[44];
		activeLine = new boolean[44];
		activeLabel = new boolean[44];
		activeIcon = new boolean[44];
		rda = new CheckBox[mNumViewsets];
		rdaicons = new CheckBox[mNumViewsets];
		rdatext = new CheckBox[mNumViewsets];
		pri = new CheckBox[mNumViewsets];
		sec = new CheckBox[mNumViewsets];
		sfc = new CheckBox[mNumViewsets];
		tor = new CheckBox[mNumViewsets];
		svr = new CheckBox[mNumViewsets];
		ffl = new CheckBox[mNumViewsets];
		smw = new CheckBox[mNumViewsets];
		sps = new CheckBox[mNumViewsets];
		watches = new CheckBox[mNumViewsets];
		swody = new CheckBox[mNumViewsets];
		scit = new CheckBox[mNumViewsets];
		hail = new CheckBox[mNumViewsets];
		meso = new CheckBox[mNumViewsets];
		ahlightning = new CheckBox[mNumViewsets];
		sn = new CheckBox[mNumViewsets];
		snlabel = new CheckBox[mNumViewsets];
		lsr = new CheckBox[mNumViewsets];
		county = new CheckBox[mNumViewsets];
		state = new CheckBox[mNumViewsets];
		countyname = new CheckBox[mNumViewsets];
		city = new CheckBox[mNumViewsets];
		cityname = new CheckBox[mNumViewsets];
		cwa = new CheckBox[mNumViewsets];
		maj = new CheckBox[mNumViewsets];
		min = new CheckBox[mNumViewsets];
		usr = new CheckBox[mNumViewsets];
		hailtext = new CheckBox[mNumViewsets];
		scittext = new CheckBox[mNumViewsets];
		viewset = new EditText[mNumViewsets];
		warningtext = new CheckBox[mNumViewsets];
		artcc = new CheckBox[mNumViewsets];
		terrain = new CheckBox[mNumViewsets];
		usrtext = new CheckBox[mNumViewsets];
		obsvsall = new RadioButton[mNumViewsets];
		obsvstemp = new RadioButton[mNumViewsets];
		obsvswind = new RadioButton[mNumViewsets];
		obsvswx = new RadioButton[mNumViewsets];
		controls = new CheckBox[mNumViewsets];
		zoomctrl = new CheckBox[mNumViewsets];
		homectrl = new CheckBox[mNumViewsets];
		// Uses a fade-in animation resource for the dialog window. The loadViewsetXML call that
		// follows must finish before the first onCreate, which reads displayArray.
		getWindow().getAttributes().windowAnimations = R.anim.quickfadein;
		// Load viewsets from XML (or defaults if not set)
		loadViewsetXML(rr);
	}
	
	/**
	 * Runs for every way of closing, because onBackPressed calls it and Dialog.cancel also goes
	 * through dismiss. The order matters: the widgets are copied into displayArray first, then
	 * observation plotting is updated and the file is written, and only then are the buttons set
	 * from the column for the renderer's current viewSet.
	 */
	@Override
	public void dismiss() {
		// Must come before the save, because saveViewsetXML serializes displayArray and the style
		// arrays rather than the checkboxes.
		ReadTableGrid();
		HandleVariableSetting();
		saveViewsetXML();
		rm.radarRenderer.setMetarMode();
		rm.resetMenu();
	    // Row 31 sets the zoom button, row 30 the radar control button and row 43 the home button.
	    // Each is indexed by the active viewset column, so an edit to another column does not
	    // change the visible buttons.
	    rm.layer.setZoomButtonState(rm.radarRenderer.displayArray[31][rm.radarRenderer.viewSet]);
	    rm.layer.setRadarControlButtonState(rm.radarRenderer.displayArray[30][rm.radarRenderer.viewSet]);
	    rm.layer.setHomeButtonState(rm.radarRenderer.displayArray[43][rm.radarRenderer.viewSet]);
		rm.radarRenderer.setMetarMode(); 
		super.dismiss();
	}

	
	/**
	 * The layout must be set before InitializeTableGrid can find views in it. The widgets must be
	 * bound before PopulateTableGrid fills them, and HandleVariableSetting then applies row 13 as
	 * it is now.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires the window feature to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layerselector);
        InitializeTableGrid();
        PopulateTableGrid();
        HandleVariableSetting();
    }
	
	/**
	 * Routes the back key to dismiss, so pressing back also saves the grid.
	 */
	@Override
	public void onBackPressed() {
		dismiss();
	}
	
	/**
	 * Passes row 13, the row the sfc boxes edit, through rm.fieldEnabled into the metar plot
	 * switch. It then asks the GL view for a new frame so the change shows at once.
	 */
	private void HandleVariableSetting() {
		rm.radarRenderer.bdm.SetMetarPlotEnabled(rm.fieldEnabled(rm.radarRenderer.displayArray[13]));
		rm.mGLView.requestRender();
	}
	
	/**
	 * Dialog.cancel calls the cancel listener and then dismiss, so this path also runs the
	 * overridden dismiss and saves.
	 */
	public void onCancel(DialogInterface dialog) {
		cancel();
	}
	
	/**
	 * Finds each widget by an id name built from a layer prefix and the column number.
	 * getIdentifier looks the name up in the app package, so the layerselector layout must define
	 * every prefix for every index below mNumViewsets, or that array slot stays empty.
	 */
	private void InitializeTableGrid() {
	     scrollview = (ScrollView) findViewById(R.id.ScrollViewTable);
	     String pkgname = rm.getPackageName();
	     int resID;
	     for (int i=0;i<mNumViewsets;i++) {
	    	 // Locale.US keeps the digit ASCII on any device locale. For example, i = 2 gives the
	    	 // name "rda2", which is resolved to its numeric id and then to the CheckBox.
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"rda%d",i), "id", pkgname);
	    	 rda[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"rdaicons%d",i), "id", pkgname);
	    	 rdaicons[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"rdatext%d",i), "id", pkgname);
	    	 rdatext[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"pri%d",i), "id", pkgname);
	    	 pri[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"sec%d",i), "id", pkgname);
	    	 sec[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"sfc%d",i), "id", pkgname);
	    	 sfc[i]=(CheckBox)findViewById(resID);
	    	 // A click on any column's sfc box rechecks all columns, enabling or disabling the
	    	 // four observation mode buttons to match each column's sfc state.
	    	 sfc[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					updateSfcViewsets();
					
				}
			});
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"obsvsall%d",i), "id", pkgname);
	    	 obsvsall[i]=(RadioButton)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"obsvstemp%d",i), "id", pkgname);
	    	 obsvstemp[i]=(RadioButton)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"obsvswind%d",i), "id", pkgname);
	    	 obsvswind[i]=(RadioButton)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"obsvswx%d",i), "id", pkgname);
	    	 obsvswx[i]=(RadioButton)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"tor%d",i), "id", pkgname);
	    	 tor[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"svr%d",i), "id", pkgname);
	    	 svr[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"ffl%d",i), "id", pkgname);
	    	 ffl[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"smw%d",i), "id", pkgname);
	    	 smw[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"sps%d",i), "id", pkgname);
	    	 sps[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"watches%d",i), "id", pkgname);
	    	 watches[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"swody%d",i), "id", pkgname);
	    	 swody[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"ahlightning%d",i), "id", pkgname);
			 ahlightning[i]=(CheckBox)findViewById(resID);
			 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"scit%d",i), "id", pkgname);
	    	 scit[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"hail%d",i), "id", pkgname);
	    	 hail[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"meso%d",i), "id", pkgname);
	    	 meso[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"sn%d",i), "id", pkgname);
	    	 sn[i]=(CheckBox)findViewById(resID);
	    	 // Clicking any sn box updates which snlabel boxes are usable, in the same way as the
	    	 // sfc listener.
	    	 sn[i].setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						updateSNLabels();
						
					}
				});
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"snlabel%d",i), "id", pkgname);
	    	 snlabel[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"lsr%d",i), "id", pkgname);
	    	 lsr[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"county%d",i), "id", pkgname);
	    	 county[i]=(CheckBox)findViewById(resID);
	    	 // Clicking any county box enables or disables the county name box in each column.
	    	 county[i].setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 updateCountyLabels();	
					}
				});
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"state%d",i), "id", pkgname);
	    	 state[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"countyname%d",i), "id", pkgname);
	    	 countyname[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"city%d",i), "id", pkgname);
	    	 city[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"cityname%d",i), "id", pkgname);
	    	 cityname[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"cwa%d",i), "id", pkgname);
	    	 cwa[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"maj%d",i), "id", pkgname);
	    	 maj[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"min%d",i), "id", pkgname);
	    	 min[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"usr%d",i), "id", pkgname);
	    	 usr[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"hailtext%d",i), "id", pkgname);
	    	 hailtext[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"scittext%d",i), "id", pkgname);
	    	 scittext[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"viewset%d",i), "id", pkgname);
	    	 viewset[i]=(EditText)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"warningtext%d",i), "id", pkgname);
	    	 warningtext[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"artcc%d",i), "id", pkgname);
	    	 artcc[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"terrain%d",i), "id", pkgname);
	    	 terrain[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"usrtext%d",i), "id", pkgname);
	    	 usrtext[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"controls%d",i), "id", pkgname);
	    	 controls[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"zoomctrl%d",i), "id", pkgname);
	    	 zoomctrl[i]=(CheckBox)findViewById(resID);
	    	 resID = scrollview.getResources().getIdentifier(String.format(Locale.US,"homectrl%d",i), "id", pkgname);
	    	 homectrl[i]=(CheckBox)findViewById(resID);	    	 
    	 }
	    // ICON STYLE BUTTONS
	    rdaIconSettings = (ImageView) findViewById(R.id.rdaIconSettings);
	    // Opens the icon-size dialog on style row 1 together with the renderer's rda object.
	    // onParameterChange applies each change live and forces a redraw. onDone stores the result
	    // and writes the file at once, without waiting for dismiss.
	    rdaIconSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IconSizeSelector is = new IconSizeSelector(mContext,rm.radarRenderer.displayIconArrayAttrib[1],rm.radarRenderer.rda);
				is.show();
				is.setOnIconDialogListener(new IconSizeSelector.OnIconDialogListener() {
				@Override
				public void onDone(ColorStyleManager result) {
					rm.radarRenderer.displayIconArrayAttrib[1] = result;
					saveViewsetXML();
				}
				@Override
				public void onParameterChange(ColorStyleManager result) {
					// Live preview: the new style replaces row 1 before reRender, forceMapReRender
					// and requestRender are called. The same sequence follows for rows 15 and 20
					// below.
					rm.radarRenderer.displayIconArrayAttrib[1] = result;
					rm.radarRenderer.reRender();
					rm.radarRenderer.forceMapReRender();
					Log.i("RadarRenderer","Parameter Change Re-render (RDAICON)");
					rm.requestRender();
				}
				});
				}
			});
	    // The font dialog for style row 2 has only an onDone callback, so there is no live preview
	    // and the result is applied and saved in one step.
	    rdaIconTextSettings = (ImageView) findViewById(R.id.rdaIconTextSettings);
	    rdaIconTextSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FontSelector fs = new  FontSelector(mContext,rm.radarRenderer.displayLabelArrayAttrib[2]);
				fs.show();
				fs.setOnFontDialogListener(new FontSelector.OnFontDialogListener() {
				@Override
				public void onDone(ColorStyleManager result) {
					rm.radarRenderer.displayLabelArrayAttrib[2] = result;
					saveViewsetXML();
					}
				});
				}
			});
	    // Same pattern as the rda icon button, applied to icon style row 15 and the renderer's sn
	    // object.
	    snIconSettings = (ImageView) findViewById(R.id.snIconSettings);
	    snIconSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IconSizeSelector is = new IconSizeSelector(mContext,rm.radarRenderer.displayIconArrayAttrib[15],rm.radarRenderer.sn);
				is.show();
				is.setOnIconDialogListener(new IconSizeSelector.OnIconDialogListener() {
				@Override
				public void onDone(ColorStyleManager result) {
					rm.radarRenderer.displayIconArrayAttrib[15] = result;
					saveViewsetXML();
				}
				@Override
				public void onParameterChange(ColorStyleManager result) {
					rm.radarRenderer.displayIconArrayAttrib[15] = result;
					rm.radarRenderer.reRender();
					rm.radarRenderer.forceMapReRender();
					Log.i("RadarRenderer","Parameter Change Re-render (SNICON)");
					rm.requestRender();
				}
				});
				}
			});
	    // Font dialog for label style row 42, the row the snlabel boxes toggle.
	    snlabelSettings = (ImageView) findViewById(R.id.snlabelSettings);
	    snlabelSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FontSelector fs = new  FontSelector(mContext,rm.radarRenderer.displayLabelArrayAttrib[42]);
				fs.show();
				fs.setOnFontDialogListener(new FontSelector.OnFontDialogListener() {
				@Override
				public void onDone(ColorStyleManager result) {
					rm.radarRenderer.displayLabelArrayAttrib[42] = result;
					saveViewsetXML();
					} 
				});
				}
			});
	    // Icon-size dialog for style row 20, the city row, with the renderer's cityplot object.
	    cityiconSettings = (ImageView) findViewById(R.id.cityiconSettings);
	    cityiconSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IconSizeSelector is = new IconSizeSelector(mContext,rm.radarRenderer.displayIconArrayAttrib[20],rm.radarRenderer.cityplot);
				is.show();
				is.setOnIconDialogListener(new IconSizeSelector.OnIconDialogListener() {
				@Override
				public void onDone(ColorStyleManager result) {
					rm.radarRenderer.displayIconArrayAttrib[20] = result;
					saveViewsetXML();
				}
				@Override
				public void onParameterChange(ColorStyleManager result) {
					rm.radarRenderer.displayIconArrayAttrib[20] = result;
					rm.radarRenderer.reRender();
					rm.radarRenderer.forceMapReRender();
					Log.i("RadarRenderer","Parameter Change Re-render (CITYICON)");
					rm.requestRender();	
				}
				});
				}
			});
	    // Font dialog for label style row 21, the row the cityname boxes toggle.
	    citylabelSettings = (ImageView) findViewById(R.id.citylabelSettings);
	    citylabelSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FontSelector fs = new  FontSelector(mContext,rm.radarRenderer.displayLabelArrayAttrib[21]);
				fs.show();
				fs.setOnFontDialogListener(new FontSelector.OnFontDialogListener() {
				@Override
				public void onDone(ColorStyleManager result) {
					rm.radarRenderer.displayLabelArrayAttrib[21] = result;
					saveViewsetXML();
					}
				});
				}
			});
	    // Font dialog for label style row 19, the row the countyname boxes toggle.
	    countylabelSettings = (ImageView) findViewById(R.id.countylabeSettings);
	    countylabelSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FontSelector fs = new  FontSelector(mContext,rm.radarRenderer.displayLabelArrayAttrib[19]);
				fs.show();
				fs.setOnFontDialogListener(new FontSelector.OnFontDialogListener() {
				@Override
				public void onDone(ColorStyleManager result) {
					rm.radarRenderer.displayLabelArrayAttrib[19] = result;
					saveViewsetXML();
					}
				});
				}
			});

	}
	
	/**
	 * Disabling a box does not change its checked state. A disabled snlabel that is still checked
	 * is therefore still saved as true by ReadTableGrid.
	 */
	protected void updateSNLabels() {
		
		for (int i=0;i<mNumViewsets;i++) {
			snlabel[i].setEnabled(sn[i].isChecked());
		}
	}

	/**
	 * The four mode buttons follow sfc in the same column. As with the labels, disabled buttons
	 * keep their checked state and are still read back.
	 */
	protected void updateSfcViewsets() {
		
		for (int i=0;i<mNumViewsets;i++) {
			obsvsall[i].setEnabled(sfc[i].isChecked());
			obsvstemp[i].setEnabled(sfc[i].isChecked());
			obsvswind[i].setEnabled(sfc[i].isChecked());
			obsvswx[i].setEnabled(sfc[i].isChecked());
		}
	}


	protected void updateCountyLabels() {
		for (int i=0;i<mNumViewsets;i++) {
			countyname[i].setEnabled(county[i].isChecked());
		}
	}
	
	/**
	 * Copies column i of each displayArray row into column i of the widgets, and viewsetName[i]
	 * into the title field. For example, displayArray[13][2] sets the third column's sfc box.
	 */
	private void PopulateTableGrid() {
		 for (int i=0;i<mNumViewsets;i++) {
			 
		    	// viewsetName must have at least mNumViewsets entries. Each displayArray row used
		    	// here must likewise have at least that many columns.
		    	viewset[i].setText(rm.radarRenderer.viewsetName[i]);
		    	rda[i].setChecked(rm.radarRenderer.displayArray[0][i]);
		    	rdaicons[i].setChecked(rm.radarRenderer.displayArray[1][i]);
		    	rdatext[i].setChecked(rm.radarRenderer.displayArray[2][i]);
		    	pri[i].setChecked(rm.radarRenderer.displayArray[24][i]);
		    	sec[i].setChecked(rm.radarRenderer.displayArray[25][i]);
		    	sfc[i].setChecked(rm.radarRenderer.displayArray[13][i]);
		    	obsvsall[i].setChecked(rm.radarRenderer.displayArray[37][i]);
		    	obsvstemp[i].setChecked(rm.radarRenderer.displayArray[38][i]);
		    	obsvswind[i].setChecked(rm.radarRenderer.displayArray[39][i]);
		    	obsvswx[i].setChecked(rm.radarRenderer.displayArray[40][i]);
		    	tor[i].setChecked(rm.radarRenderer.displayArray[3][i]);
		    	svr[i].setChecked(rm.radarRenderer.displayArray[4][i]);
		    	ffl[i].setChecked(rm.radarRenderer.displayArray[29][i]);
		    	smw[i].setChecked(rm.radarRenderer.displayArray[5][i]);
		    	sps[i].setChecked(rm.radarRenderer.displayArray[6][i]);
		    	watches[i].setChecked(rm.radarRenderer.displayArray[7][i]);
		    	swody[i].setChecked(rm.radarRenderer.displayArray[8][i]);
		    	scit[i].setChecked(rm.radarRenderer.displayArray[10][i]);
		    	hail[i].setChecked(rm.radarRenderer.displayArray[11][i]);
		    	meso[i].setChecked(rm.radarRenderer.displayArray[12][i]);
		    	ahlightning[i].setChecked(rm.radarRenderer.displayArray[14][i]);
		    	sn[i].setChecked(rm.radarRenderer.displayArray[15][i]);
		    	snlabel[i].setChecked(rm.radarRenderer.displayArray[42][i]);
		    	lsr[i].setChecked(rm.radarRenderer.displayArray[16][i]);
		    	county[i].setChecked(rm.radarRenderer.displayArray[18][i]);
		    	state[i].setChecked(rm.radarRenderer.displayArray[17][i]);
		    	countyname[i].setChecked(rm.radarRenderer.displayArray[19][i]);
		    	city[i].setChecked(rm.radarRenderer.displayArray[20][i]);
		    	cityname[i].setChecked(rm.radarRenderer.displayArray[21][i]);
		    	cwa[i].setChecked(rm.radarRenderer.displayArray[23][i]);
		    	maj[i].setChecked(rm.radarRenderer.displayArray[26][i]);
		    	min[i].setChecked(rm.radarRenderer.displayArray[27][i]);
		    	usr[i].setChecked(rm.radarRenderer.displayArray[28][i]);
		    	hailtext[i].setChecked(rm.radarRenderer.displayArray[32][i]);
		    	scittext[i].setChecked(rm.radarRenderer.displayArray[33][i]);
		    	warningtext[i].setChecked(rm.radarRenderer.displayArray[34][i]);
		    	artcc[i].setChecked(rm.radarRenderer.displayArray[35][i]);
		    	terrain[i].setChecked(rm.radarRenderer.displayArray[41][i]);
		    	usrtext[i].setChecked(rm.radarRenderer.displayArray[36][i]);
		    	controls[i].setChecked(rm.radarRenderer.displayArray[30][i]);
		    	zoomctrl[i].setChecked(rm.radarRenderer.displayArray[31][i]);
		    	homectrl[i].setChecked(rm.radarRenderer.displayArray[43][i]);	    	 
	    	 }
		 	// setChecked does not fire OnClickListeners, so the enable rules are applied here
		 	// after all boxes are set. Without this, dependent buttons would be usable no matter
		 	// what their parent box shows.
		 	updateSfcViewsets();
		 	updateCountyLabels();
	    	updateSNLabels();
	}

	/**
	 * The exact inverse of PopulateTableGrid, using the same row for each widget array. Rows 9 and
	 * 22 have no widget, so they change only through setDefaultArray or the file.
	 */
	private void ReadTableGrid() {
		 for (int i=0;i<mNumViewsets;i++) {
			    rm.radarRenderer.viewsetName[i] = viewset[i].getText().toString();
		    	rm.radarRenderer.displayArray[0][i] = rda[i].isChecked();
		    	rm.radarRenderer.displayArray[1][i] = rdaicons[i].isChecked();
		    	rm.radarRenderer.displayArray[2][i] = rdatext[i].isChecked();
		    	rm.radarRenderer.displayArray[24][i] = pri[i].isChecked();
		    	rm.radarRenderer.displayArray[25][i] = sec[i].isChecked();
		    	rm.radarRenderer.displayArray[13][i]= sfc[i].isChecked();
		    	rm.radarRenderer.displayArray[37][i] = obsvsall[i].isChecked();
		    	rm.radarRenderer.displayArray[38][i] = obsvstemp[i].isChecked();
		    	rm.radarRenderer.displayArray[39][i] = obsvswind[i].isChecked();
		    	rm.radarRenderer.displayArray[40][i] = obsvswx[i].isChecked();
		    	rm.radarRenderer.displayArray[3][i] = tor[i].isChecked();
		    	rm.radarRenderer.displayArray[4][i] = svr[i].isChecked();
		    	rm.radarRenderer.displayArray[29][i] = ffl[i].isChecked();
		    	rm.radarRenderer.displayArray[5][i] = smw[i].isChecked();
		    	rm.radarRenderer.displayArray[6][i] = sps[i].isChecked();
		    	rm.radarRenderer.displayArray[7][i] = watches[i].isChecked();
		    	rm.radarRenderer.displayArray[8][i] = swody[i].isChecked();
		    	rm.radarRenderer.displayArray[10][i] = scit[i].isChecked();
		    	rm.radarRenderer.displayArray[11][i] = hail[i].isChecked();
		    	rm.radarRenderer.displayArray[12][i] = meso[i].isChecked();
		    	rm.radarRenderer.displayArray[14][i] = ahlightning[i].isChecked();
		    	rm.radarRenderer.displayArray[15][i] = sn[i].isChecked();
		    	rm.radarRenderer.displayArray[42][i] = snlabel[i].isChecked();
		    	rm.radarRenderer.displayArray[16][i] = lsr[i].isChecked();
		    	rm.radarRenderer.displayArray[18][i] = county[i].isChecked();
		    	rm.radarRenderer.displayArray[17][i] = state[i].isChecked();
		    	rm.radarRenderer.displayArray[19][i] = countyname[i].isChecked();
		    	rm.radarRenderer.displayArray[20][i] = city[i].isChecked();
		    	rm.radarRenderer.displayArray[21][i] = cityname[i].isChecked();
		    	rm.radarRenderer.displayArray[23][i] = cwa[i].isChecked();
		    	rm.radarRenderer.displayArray[26][i] = maj[i].isChecked();
		    	rm.radarRenderer.displayArray[27][i] = min[i].isChecked();
		    	rm.radarRenderer.displayArray[28][i] = usr[i].isChecked();
		    	rm.radarRenderer.displayArray[32][i] = hailtext[i].isChecked();
		    	rm.radarRenderer.displayArray[33][i] = scittext[i].isChecked();
		    	rm.radarRenderer.displayArray[34][i] = warningtext[i].isChecked();
		    	rm.radarRenderer.displayArray[35][i] = artcc[i].isChecked();
		    	rm.radarRenderer.displayArray[41][i] = terrain[i].isChecked();
		    	rm.radarRenderer.displayArray[36][i] = usrtext[i].isChecked();
		    	rm.radarRenderer.displayArray[30][i] = controls[i].isChecked();
		    	rm.radarRenderer.displayArray[31][i] = zoomctrl[i].isChecked();
		    	rm.radarRenderer.displayArray[43][i] = homectrl[i].isChecked();
	    }
		
	}

	/**
	 * Returns every setting to its default. The file is removed, all four flag arrays are replaced
	 * by new arrays of the same length filled with false, and so every guarded block in
	 * setDefaultArray runs. The widgets and the file are not updated here.
	 */
	public void clearData() {
			
			File vs = new File(Constants.appPath+xmlfile);
			if(vs.exists()) {
				vs.delete();
			}
			activeBasic = new boolean[activeBasic.length];
			activeLine = new boolean[activeLine.length];
			activeLabel = new boolean[activeLabel.length];
			activeIcon = new boolean[activeIcon.length];
			setDefaultArray(rm.radarRenderer);
	}

	/**
	 * Each block fills one displayArray row or one style row, and runs only when the matching flag
	 * is false. Most rows set columns 0 to 3. Rows 1, 13, 15 to 21, 24 and 37 to 40 also set
	 * column 4, and all other rows leave column 4 as it was.
	 */
	public void setDefaultArray(RadarRenderer rr) {
		new Logger("SET DEFAULT PREFERENCES");
		// The following are default settings that should NOT be overriden 
		// if they are present in the existing XML in any of the viewsets
				if(activeBasic[0]==false) {
				rr.displayArray[0][0]=true;
				rr.displayArray[0][1]=true;
				rr.displayArray[0][2]=true;
				rr.displayArray[0][3]=true;
				}
				if(activeBasic[1]==false) {
				rr.displayArray[1][0]=true;
				rr.displayArray[1][1]=true;
				rr.displayArray[1][2]=true;
				rr.displayArray[1][3]=true;
				rr.displayArray[1][4]=true;
				}
				if(activeIcon[1]==false) {
				// A scale of 0.6 and a transparency of 255 both lie within the ranges
				// checkIconBounds enforces, which are 0.25 to 4 and 10 to 255.
				rr.displayIconArrayAttrib[1].iconScale = 0.6f;
				rr.displayIconArrayAttrib[1].iconTransparency=255;
			 	rr.displayIconArrayAttrib[1].active=true;
			 	}
				if(activeBasic[2]==false) {
				rr.displayArray[2][0]=true;
				rr.displayArray[2][1]=true;
				rr.displayArray[2][2]=true;
				rr.displayArray[2][3]=true;
				}
				if(activeLabel[2]==false) {
				// The normal typeface matches textBold and textItalic both being false, the same
				// pairing that getTypeface rebuilds when these values come back from the file.
				rr.displayLabelArrayAttrib[2].color = Constants.DEFAULT_RDA_TEXT_COLOR;
				rr.displayLabelArrayAttrib[2].typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
				rr.displayLabelArrayAttrib[2].textBold = false;
				rr.displayLabelArrayAttrib[2].textItalic = false;
				rr.displayLabelArrayAttrib[2].textShadow = true;
				rr.displayLabelArrayAttrib[2].textShadowColor = Constants.DEFAULT_SHADOW_COLOR;
				rr.displayLabelArrayAttrib[2].fontsize = 10;
				rr.displayLabelArrayAttrib[2].labelMode=4;
				rr.displayLabelArrayAttrib[2].labelYOffset=-11;
				rr.displayLabelArrayAttrib[2].labelXOffset=-11;
			 	rr.displayLabelArrayAttrib[2].active=true;
				}
				if(activeBasic[3]==false) {
				// In column 0, every row from 3 to 29 starts off. Only rows 0 to 2, the control
				// rows 30, 31 and 43, and mode row 37 start on there.
				rr.displayArray[3][0]=false;
				rr.displayArray[3][1]=true;
				rr.displayArray[3][2]=true;
				rr.displayArray[3][3]=true;
				}
				if(activeBasic[4]==false) {
				rr.displayArray[4][0]=false;
				rr.displayArray[4][1]=true;
				rr.displayArray[4][2]=true;
				rr.displayArray[4][3]=true;
				}
				if(activeBasic[5]==false) {
				rr.displayArray[5][0]=false;
				rr.displayArray[5][1]=true;
				rr.displayArray[5][2]=true;
				rr.displayArray[5][3]=true;
				}
				if(activeBasic[6]==false) {
				rr.displayArray[6][0]=false;
				rr.displayArray[6][1]=true;
				rr.displayArray[6][2]=true;
				rr.displayArray[6][3]=true;
				}
				if(activeBasic[7]==false) {
				rr.displayArray[7][0]=false;
				rr.displayArray[7][1]=false;
				rr.displayArray[7][2]=true;
				rr.displayArray[7][3]=true;
				}
				if(activeBasic[8]==false) {
				// Row 8 starts on only in column 3. Rows 32, 33, 36 and 42 follow the same
				// pattern.
				rr.displayArray[8][0]=false;
				rr.displayArray[8][1]=false;
				rr.displayArray[8][2]=false;
				rr.displayArray[8][3]=true;
				}
				if(activeBasic[9]==false) {
				rr.displayArray[9][0]=false;
				rr.displayArray[9][1]=false;
				rr.displayArray[9][2]=true;
				rr.displayArray[9][3]=true;
				}
				if(activeBasic[10]==false) {
				rr.displayArray[10][0]=false;
				rr.displayArray[10][1]=false;
				rr.displayArray[10][2]=true;
				rr.displayArray[10][3]=true;
				}
				if(activeBasic[11]==false) {
				rr.displayArray[11][0]=false;
				rr.displayArray[11][1]=false;
				rr.displayArray[11][2]=true;
				rr.displayArray[11][3]=true;
				}
				if(activeBasic[12]==false) {
				rr.displayArray[12][0]=false;
				rr.displayArray[12][1]=false;
				rr.displayArray[12][2]=true;
				rr.displayArray[12][3]=true;
				}
				if(activeBasic[13]==false) {
				rr.displayArray[13][0]=false;
				rr.displayArray[13][1]=false;
				rr.displayArray[13][2]=true;
				rr.displayArray[13][3]=true;
				rr.displayArray[13][4]=true;
				}
				if(activeBasic[14]==false) {
				rr.displayArray[14][0]=false;
				rr.displayArray[14][1]=false;
				rr.displayArray[14][2]=true;
				rr.displayArray[14][3]=true;
				}
				if(activeBasic[15]==false) {
				rr.displayArray[15][0]=false;
				rr.displayArray[15][1]=false;
				rr.displayArray[15][2]=false;
				rr.displayArray[15][3]=true;
				rr.displayArray[15][4]=true;
				}
				if(activeIcon[15]==false) {
				rr.displayIconArrayAttrib[15].iconScale = 0.8f;
			 	rr.displayIconArrayAttrib[15].active=true;
				rr.displayIconArrayAttrib[15].iconTransparency=255;
				}
				if(activeBasic[16]==false) {
				rr.displayArray[16][0]=false;
				rr.displayArray[16][1]=false;
				rr.displayArray[16][2]=false;
				rr.displayArray[16][3]=true;
				rr.displayArray[16][4]=false;
				}
				if(activeBasic[17]==false) {
				rr.displayArray[17][0]=false;
				rr.displayArray[17][1]=true;
				rr.displayArray[17][2]=true;
				rr.displayArray[17][3]=true;
				rr.displayArray[17][4]=true;
				}
				if(activeBasic[18]==false) {
				rr.displayArray[18][0]=false;
				rr.displayArray[18][1]=true;
				rr.displayArray[18][2]=true;
				rr.displayArray[18][3]=true;
				rr.displayArray[18][4]=true;
				}
				if(activeBasic[19]==false) {
				rr.displayArray[19][0]=false;
				rr.displayArray[19][1]=false;
				rr.displayArray[19][2]=true;
				rr.displayArray[19][3]=true;
				rr.displayArray[19][4]=false;
				}
				if(activeLabel[19]==false) {
				rr.displayLabelArrayAttrib[19].color = Constants.DEFAULT_COUNTY_TEXT_COLOR;
				// The italic typeface is paired with textItalic set to true, so a save and reload
				// through getTypeface gives the same face.
				rr.displayLabelArrayAttrib[19].typeface = Typeface.defaultFromStyle(Typeface.ITALIC);
				rr.displayLabelArrayAttrib[19].textBold = false;
				rr.displayLabelArrayAttrib[19].textItalic = true;
				rr.displayLabelArrayAttrib[19].textShadow = true;
				rr.displayLabelArrayAttrib[19].textShadowColor = Constants.DEFAULT_SHADOW_COLOR;
				rr.displayLabelArrayAttrib[19].fontsize = 12;
				rr.displayLabelArrayAttrib[19].labelMode=0;
				rr.displayLabelArrayAttrib[19].labelYOffset=0;
				rr.displayLabelArrayAttrib[19].labelXOffset=0;
			 	rr.displayLabelArrayAttrib[19].active=true;
				}
				if(activeBasic[20]==false) {
				rr.displayArray[20][0]=false;
				rr.displayArray[20][1]=true;
				rr.displayArray[20][2]=true;
				rr.displayArray[20][3]=true;
				rr.displayArray[20][4]=true;
				}
				if(activeIcon[20]==false) {
				rr.displayIconArrayAttrib[20].iconScale = 0.5f;
			 	rr.displayIconArrayAttrib[20].active=true;
				rr.displayIconArrayAttrib[20].iconTransparency=255;
				}
				if(activeBasic[21]==false) {
				rr.displayArray[21][0]=false;
				rr.displayArray[21][1]=true;
				rr.displayArray[21][2]=true;
				rr.displayArray[21][3]=true;
				rr.displayArray[21][4]=true;
				}
				if(activeLabel[21]==false) {
				rr.displayLabelArrayAttrib[21].color = Constants.DEFAULT_CITY_TEXT_COLOR;
				rr.displayLabelArrayAttrib[21].typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
				rr.displayLabelArrayAttrib[21].textBold = false;
				rr.displayLabelArrayAttrib[21].textItalic = false;
				rr.displayLabelArrayAttrib[21].textShadow = true;
				rr.displayLabelArrayAttrib[21].textShadowColor = Constants.DEFAULT_SHADOW_COLOR;
				rr.displayLabelArrayAttrib[21].fontsize = 20;
				rr.displayLabelArrayAttrib[21].labelMode=5;
				rr.displayLabelArrayAttrib[21].labelYOffset=-22;
				rr.displayLabelArrayAttrib[21].labelXOffset=0;
			 	rr.displayLabelArrayAttrib[21].active=true;
				}
				if(activeBasic[22]==false) {
				rr.displayArray[22][0]=false;
				rr.displayArray[22][1]=true;
				rr.displayArray[22][2]=true;
				rr.displayArray[22][3]=true;
				}
				if(activeBasic[23]==false) {
				rr.displayArray[23][0]=false;
				rr.displayArray[23][1]=true;
				rr.displayArray[23][2]=true;
				rr.displayArray[23][3]=true;
				}
				if(activeBasic[24]==false) {
				rr.displayArray[24][0]=false;
				rr.displayArray[24][1]=true;
				rr.displayArray[24][2]=true;
				rr.displayArray[24][3]=true;
				rr.displayArray[24][4]=true;
				}
				if(activeBasic[25]==false) {
				rr.displayArray[25][0]=false;
				rr.displayArray[25][1]=true;
				rr.displayArray[25][2]=true;
				rr.displayArray[25][3]=true;
				}
				if(activeBasic[26]==false) {
				rr.displayArray[26][0]=false;
				rr.displayArray[26][1]=true;
				rr.displayArray[26][2]=true;
				rr.displayArray[26][3]=true;
				}
				if(activeBasic[27]==false) {
				rr.displayArray[27][0]=false;
				rr.displayArray[27][1]=true;
				rr.displayArray[27][2]=true;
				rr.displayArray[27][3]=true;
				}
				if(activeBasic[28]==false) {
				rr.displayArray[28][0]=false;
				rr.displayArray[28][1]=true;
				rr.displayArray[28][2]=true;
				rr.displayArray[28][3]=true;
				}
				if(activeBasic[29]==false) {
				rr.displayArray[29][0]=false;
				rr.displayArray[29][1]=true;
				rr.displayArray[29][2]=true;
				rr.displayArray[29][3]=true;
				}
				if(activeBasic[30]==false) {
				// Rows 30, 31 and 43 start on in columns 0 to 3, so a new install shows the
				// control, zoom and home buttons in those viewsets.
				rr.displayArray[30][0]=true;
				rr.displayArray[30][1]=true;
				rr.displayArray[30][2]=true;
				rr.displayArray[30][3]=true;
				}
				if(activeBasic[31]==false) {
				rr.displayArray[31][0]=true;
				rr.displayArray[31][1]=true;
				rr.displayArray[31][2]=true;
				rr.displayArray[31][3]=true;
				}
				if(activeBasic[43]==false) {
				rr.displayArray[43][0]=true;
				rr.displayArray[43][1]=true;
				rr.displayArray[43][2]=true;
				rr.displayArray[43][3]=true;
				}
				if(activeBasic[32]==false) {
				rr.displayArray[32][0]=false;
				rr.displayArray[32][1]=false;
				rr.displayArray[32][2]=false;
				rr.displayArray[32][3]=true;
				}
				if(activeBasic[33]==false) {
				rr.displayArray[33][0]=false;
				rr.displayArray[33][1]=false;
				rr.displayArray[33][2]=false;
				rr.displayArray[33][3]=true;
				}
				if(activeBasic[34]==false) {
				rr.displayArray[34][0]=false;
				rr.displayArray[34][1]=true;
				rr.displayArray[34][2]=true;
				rr.displayArray[34][3]=true;
				}
				if(activeBasic[35]==false) {
				rr.displayArray[35][0]=false;
				rr.displayArray[35][1]=false;
				rr.displayArray[35][2]=false;
				rr.displayArray[35][3]=false;
				}
				if(activeBasic[36]==false) {
				rr.displayArray[36][0]=false;
				rr.displayArray[36][1]=false;
				rr.displayArray[36][2]=false;
				rr.displayArray[36][3]=true;
				}
				if(activeBasic[37]==false) {
				// Row 37 is true and rows 38 to 40 are false in every column, so each column
				// starts with exactly one observation mode selected.
				rr.displayArray[37][0]=true;
				rr.displayArray[37][1]=true;
				rr.displayArray[37][2]=true;
				rr.displayArray[37][3]=true;
				rr.displayArray[37][4]=true;
				}
				if(activeBasic[38]==false) {
				rr.displayArray[38][0]=false;
				rr.displayArray[38][1]=false;
				rr.displayArray[38][2]=false;
				rr.displayArray[38][3]=false;
				rr.displayArray[38][4]=false;
				}
				if(activeBasic[39]==false) {
				rr.displayArray[39][0]=false;
				rr.displayArray[39][1]=false;
				rr.displayArray[39][2]=false;
				rr.displayArray[39][3]=false;
				rr.displayArray[39][4]=false;
				}
				if(activeBasic[40]==false) {
				rr.displayArray[40][0]=false;
				rr.displayArray[40][1]=false;
				rr.displayArray[40][2]=false;
				rr.displayArray[40][3]=false;
				rr.displayArray[40][4]=false;
				}
		// Overwritable defaults
				rr.viewsetName[0] = "Radar only";
				// Names have no flag and are overwritten on every call. The title fields only show
				// the new names after the next PopulateTableGrid.
				rr.viewsetName[1] = "Simple radar view";
				rr.viewsetName[2] = "Radar+obs";
				rr.viewsetName[3] = "Radar+obs+spotters";
				rr.viewsetName[4] = "No radar simplistic";
				
				if(activeBasic[41]==false) {
				rr.displayArray[41][0]=false;
				rr.displayArray[41][1]=true;
				rr.displayArray[41][2]=true;
				rr.displayArray[41][3]=true;
				}
				if(activeBasic[42]==false) {
				rr.displayArray[42][0]=false;
				rr.displayArray[42][1]=false;
				rr.displayArray[42][2]=false;
				rr.displayArray[42][3]=true;
				}
				if(activeLabel[42]==false) {
				// The label colour is white at an alpha of 200 out of 255.
				rr.displayLabelArrayAttrib[42].color = Color.argb(200, 255, 255, 255);
				rr.displayLabelArrayAttrib[42].typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
				rr.displayLabelArrayAttrib[42].textBold = false;
				rr.displayLabelArrayAttrib[42].textItalic = false;
				rr.displayLabelArrayAttrib[42].fontsize = 12;
				rr.displayLabelArrayAttrib[42].textShadow = true;
				rr.displayLabelArrayAttrib[42].textShadowColor = Constants.DEFAULT_SHADOW_COLOR;
				rr.displayLabelArrayAttrib[42].labelMode = 2;
				rr.displayLabelArrayAttrib[42].labelYOffset=13;
				rr.displayLabelArrayAttrib[42].labelXOffset=0;
				rr.displayLabelArrayAttrib[42].active=true;
				}

	}
	/**
	 * Writes each style field to the log under the given tag, one Log.i call per field. The
	 * typeface and active fields are not logged.
	 */
	public static void displayParameters(String tag,ColorStyleManager attr) {
		Log.i(tag,"Color " + attr.color);
		Log.i(tag,"ShadowColor " + attr.textShadowColor);
		Log.i(tag,"Shadow Enabled " + attr.textShadow);
		Log.i(tag,"Icon Scale " + attr.iconScale);
		Log.i(tag,"LineWidth " + attr.lineWidth);
		Log.i(tag,"Icon Transparency"+attr.iconTransparency);
		Log.i(tag,"Label Mode " + attr.labelMode);
		Log.i(tag,"Lab X " + attr.labelXOffset);
		Log.i(tag,"Lab Y " + attr.labelYOffset);
		Log.i(tag,"Text Size " + attr.fontsize);
		Log.i(tag,"Blink " +attr.blink);
		Log.i(tag,"Text Bold " +attr.textBold);
		Log.i(tag,"Text Italic " +attr.textItalic);
	}

	/**
	 * Builds five lists and writes them to the file. Names come from the title fields, so
	 * InitializeTableGrid must have run before this is called. All 44 rows get a basic entry and a
	 * line entry, while label and icon entries are written only for styles that end up active.
	 */
	public void saveViewsetXML() {
		  List<ViewsetLabel> l_vslabel = new ArrayList<ViewsetLabel>();
		  List<ViewsetLine> l_vsline = new ArrayList<ViewsetLine>();
	      List<ViewsetIcon> l_vsicon = new ArrayList<ViewsetIcon>();
	      List<ViewsetBasic> l_vsbasic = new ArrayList<ViewsetBasic>();
	      List<ViewsetName> l_vsname = new ArrayList<ViewsetName>();
	      l_vsname.clear();
	      l_vsbasic.clear();
	      l_vslabel.clear();
	      l_vsicon.clear();
	      l_vsline.clear();
	      
		  Logger log = new Logger(mLogTag);
		  for (int i=0;i<mNumViewsets;i++) { 
			  ViewsetName vsn = new ViewsetName(viewset[i].getText().toString(),i);
			  l_vsname.add(vsn);
		  }
		  // All four attribute arrays on the renderer must have at least 44 entries, because each
		  // one is indexed by the same row number here.
		  for (int i=0;i<44;i++) {
			  insertBasic(l_vsbasic,rm.radarRenderer.displayArray[i],i);
			  insertLabel(l_vslabel,rm.radarRenderer.displayLabelArrayAttrib[i],i);
			  insertIcon(l_vsicon,rm.radarRenderer.displayIconArrayAttrib[i],i);
			  insertLine(l_vsline,rm.radarRenderer.displayLineArrayAttrib[i],i);
		  }
		  ViewsetData vdata = new ViewsetData("Viewsets", l_vslabel, l_vsline, l_vsicon, l_vsbasic,l_vsname);
		  Serializer serializer = new Persister();
		  // The old file is deleted before the write. If the write then throws, no file is left
		  // and the next loadViewsetXML falls back to defaults.
		  File result = new File(Constants.appPath+xmlfile);
	      if (result.exists()) {
	    	  result.delete();
	      }
		  try {
			  // Write the viewset data out as XML
			  serializer.write(vdata, result);
		  } catch (Exception e) { 
			  log.writeException(e);
			  e.printStackTrace();
		  }
		  System.out.println("Now reading");
		
	}
	
	/**
	 * Only the colour and line width are stored for a line. Every row gets an entry, whether or
	 * not that style was ever set.
	 */
	private void insertLine(List<ViewsetLine> l_vsline,
			ColorStyleManager cm, int dispArrayIndex) {
		  l_vsline.add(new ViewsetLine(dispArrayIndex, cm.color, cm.lineWidth));
	}

	/**
	 * Marks the style active as a side effect whenever its scale or transparency is nonzero. For
	 * example, a row with scale 0, transparency 0 and active false is left out of the file, so a
	 * later load does not set its activeIcon flag.
	 */
	private void insertIcon(List<ViewsetIcon> l_vsicon,
			ColorStyleManager cm, int dispArrayIndex) {
		ViewsetIcon vsi = new ViewsetIcon(dispArrayIndex, cm.blink, cm.iconTransparency, cm.iconScale);
		if (cm.iconScale!=0 || cm.iconTransparency!=0) {
			cm.active=true;
		}
		if (cm.active) {
		  l_vsicon.add(vsi);
		}
	}

	/**
	 * A nonzero colour makes the label active, and only active labels are written. The typeface
	 * itself is not stored, because the load rebuilds it from the bold and italic flags.
	 */
	private void insertLabel(List<ViewsetLabel> l_vslabel,
			ColorStyleManager cm, int dispArrayIndex) {
		  ViewsetLabel vsl = new ViewsetLabel(dispArrayIndex, cm.fontsize, cm.color, cm.blink, cm.textBold, cm.textItalic, cm.textShadow, cm.textShadowColor, cm.labelMode, cm.labelXOffset, cm.labelYOffset);
		  if (cm.color != 0) {
				cm.active=true;
		  }
		  if (cm.active) {
			  l_vslabel.add(vsl);
		  }
	}

	/**
	 * Stores the whole boolean row as it is, with all of its columns.
	 */
	private void insertBasic(List<ViewsetBasic> l_vsbasic,
			boolean[] bs, int dispArrayIndex) {
		  ViewsetBasic vsb = new ViewsetBasic(dispArrayIndex, bs);
		  l_vsbasic.add(vsb);
	}
	/**
	 * A missing file or a failed parse leads to defaults. Otherwise names, basic rows, labels,
	 * icons and lines are applied in separate try blocks, so an exception in one section keeps the
	 * entries already applied and lets the later sections still run. Indices from the file are
	 * used directly as row numbers.
	 */
	public void loadViewsetXML(RadarRenderer rr) {
		  List<ViewsetLabel> l_vslabel = new ArrayList<ViewsetLabel>();
		  List<ViewsetLine> l_vsline = new ArrayList<ViewsetLine>();
	      List<ViewsetIcon> l_vsicon = new ArrayList<ViewsetIcon>();
	      List<ViewsetBasic> l_vsbasic = new ArrayList<ViewsetBasic>();
	      List<ViewsetName> l_vsname = new ArrayList<ViewsetName>();
		  Logger log = new Logger("LOAD VIEWSET XML");

		  l_vsname.clear();
	      l_vsbasic.clear();
	      l_vslabel.clear();
	      l_vsicon.clear();
	      l_vsline.clear();
	      
		  Serializer serializer = new Persister(); 
		  ViewsetData vdata=null;
		  File source = new File(Constants.appPath+xmlfile); 
	      if (!source.exists()) {
	    	  setDefaultArray(rr);
	      } else {
				try {
					// Any exception from the Persister leaves vdata null, and that case gets the
					// defaults just below.
					vdata = serializer.read(ViewsetData.class, source);
				} catch (Exception e) {
					e.printStackTrace();
					log.writeException(e);
				} 
				// A file that exists but cannot be parsed gets the defaults from setDefaultArray
				// and returns here, and no active flag is set.
				if (vdata == null) { log.writeLog("Null pointer exception reading vdata in XML Preference serializer"); setDefaultArray(rr); return; }
				try {
				// Each entry replaces the name at its stored index. Names missing from the file
				// keep their current values.
				for (ViewsetName vname: vdata.getViewsetNames()) {
					rr.viewsetName[vname.getIndex()]=vname.getName();
				}
				} catch (Exception e) { log.writeException(e); e.printStackTrace ();}
				try { 
					for (ViewsetBasic vbasic: vdata.getViewsetBasic()) {
						// Make sure new attrib's are accomodated
						int origsize = rr.displayArray[vbasic.getIndex()].length;
						rr.displayArray[vbasic.getIndex()] = vbasic.getEnabled();
						if (origsize>rr.displayArray[vbasic.getIndex()].length) {
							boolean[] temp = vbasic.getEnabled();
							rr.displayArray[vbasic.getIndex()] = new boolean[origsize];
							System.arraycopy(temp, 0, rr.displayArray[vbasic.getIndex()], 0, temp.length);
						}
						activeBasic[vbasic.getIndex()]=true;
					}
				} catch (Exception e) { log.writeException(e); e.printStackTrace ();}
				try { 
					for (ViewsetLabel vlabels: vdata.getViewsetLabels()) {
						// Labels are not clamped inside this loop. Their font size and colour are
						// checked by the loop over all rows at the end.
						rr.displayLabelArrayAttrib[vlabels.getIndex()].active=true;
						rr.displayLabelArrayAttrib[vlabels.getIndex()].blink = vlabels.getBlink();
						rr.displayLabelArrayAttrib[vlabels.getIndex()].color = vlabels.getColor();
						rr.displayLabelArrayAttrib[vlabels.getIndex()].labelMode = vlabels.getLabelMode();
						rr.displayLabelArrayAttrib[vlabels.getIndex()].labelXOffset = vlabels.getLabelXoffset();
						rr.displayLabelArrayAttrib[vlabels.getIndex()].labelYOffset = vlabels.getLabelYoffset();
						rr.displayLabelArrayAttrib[vlabels.getIndex()].fontsize = vlabels.getFontSize();
						rr.displayLabelArrayAttrib[vlabels.getIndex()].textBold = vlabels.getBold();
						rr.displayLabelArrayAttrib[vlabels.getIndex()].textItalic = vlabels.getItalic();
						// Rebuilt from the stored bold and italic flags, since the file holds no
						// typeface.
						rr.displayLabelArrayAttrib[vlabels.getIndex()].typeface = getTypeface(vlabels.getBold(),vlabels.getItalic());
						rr.displayLabelArrayAttrib[vlabels.getIndex()].textShadow = vlabels.getShadow();
						rr.displayLabelArrayAttrib[vlabels.getIndex()].textShadowColor = vlabels.getShadowColor();
						activeLabel[vlabels.getIndex()]=true;
					}
				} catch(Exception e) { log.writeException(e); e.printStackTrace (); }
				try { 
					for (ViewsetIcon vicon: vdata.getViewsetIcons()) {
						rr.displayIconArrayAttrib[vicon.getIndex()].active=true;
						rr.displayIconArrayAttrib[vicon.getIndex()].blink = vicon.getBlink();
						rr.displayIconArrayAttrib[vicon.getIndex()].iconTransparency = vicon.getIconTransparency();
						rr.displayIconArrayAttrib[vicon.getIndex()].iconScale = vicon.getScale();
						// Clamped right away, and again in the final loop because activeIcon is
						// now set for this row.
						checkIconBounds(rr.displayIconArrayAttrib[vicon.getIndex()]);
						activeIcon[vicon.getIndex()]=true;
					}
				} catch(Exception e) { log.writeException(e); e.printStackTrace (); }
				try { 
					for (ViewsetLine vline: vdata.getViewsetLines()) {
						rr.displayLineArrayAttrib[vline.getIndex()].active=true;
						rr.displayLineArrayAttrib[vline.getIndex()].color = vline.getColor();
						rr.displayLineArrayAttrib[vline.getIndex()].lineWidth = vline.getLineWidth();
						activeLine[vline.getIndex()]=true;
					}

				} catch(Exception e) { log.writeException(e); e.printStackTrace (); }
				// Any row with at least one flag gets all three checks. This means a row found
				// only as a basic entry can still have a zero label or line colour replaced by the
				// fixed value in checkFontBounds or checkLineBounds.
				for (int i=0;i<44;i++) {
					if (activeBasic[i] || activeLabel[i] || activeLine[i] || activeIcon[i]) {
						checkFontBounds(rr.displayLabelArrayAttrib[i]);
						checkIconBounds(rr.displayIconArrayAttrib[i]);
						checkLineBounds(rr.displayLineArrayAttrib[i]);
					}
				}
	      }
	}

	/**
	 * Maps the four combinations of bold and italic onto the default typeface styles. Neither flag
	 * set leaves the normal face.
	 */
	private Typeface getTypeface(boolean bold, boolean italic) {
		Typeface tf = Typeface.defaultFromStyle(Typeface.NORMAL);
		if (bold && !italic) { tf = Typeface.defaultFromStyle(Typeface.BOLD); }
		if (!bold && italic) { tf = Typeface.defaultFromStyle(Typeface.ITALIC); }
		if (bold && italic) { tf = Typeface.defaultFromStyle(Typeface.BOLD_ITALIC); }
		return tf;
	}
	/**
	 * Clamps the scale to the range 0.25 to 4 and the transparency to 10 to 255. For example, a
	 * scale of 0 becomes 0.25, and a transparency of 300 becomes 255.
	 */
	public static void checkIconBounds(ColorStyleManager cm) {
		if (cm.iconScale>=4) {cm.iconScale=4;}
		if (cm.iconScale<=0.25) {cm.iconScale=(float) 0.25;}
		if (cm.iconTransparency>255) {cm.iconTransparency=255;}
		if (cm.iconTransparency<10) {cm.iconTransparency=10;}
	}

	/**
	 * Clamps the font size to the range 6 to 45 and replaces a zero colour with a fixed nonzero
	 * value. For example, a size of 50 becomes 45.
	 */
	public static void checkFontBounds(ColorStyleManager cm) {
		if (cm.fontsize>45) {cm.fontsize=45;}
		if (cm.fontsize<6) {cm.fontsize=6;}
		if (cm.color==0) {cm.color=-2136298838;}
	}
	
	/**
	 * Clamps the line width to the range 1 to 15 and replaces a zero colour with a fixed nonzero
	 * value. For example, a width of 0 becomes 1.
	 */
	public static void checkLineBounds(ColorStyleManager cm) {
		if (cm.lineWidth>15) {cm.lineWidth=15;}
		if (cm.lineWidth<1) {cm.lineWidth=1;}
		if (cm.color==0) {cm.color=-861230422;}
	}

}
