/*
 * Shows recent local storm reports from the LSR table of the app's database as a sortable table of
 * clickable rows. onCreate shows a spinner and starts a TablePopulator, whose worker thread runs
 * FillDataThread to query reports newer than the expiry window, build one row per report with
 * AddRow, and hand the views to the UI thread through UpdateUI. Tapping a header button clears the
 * rows and refills them, with lastsort and inverted deciding the sort direction. Tapping a row's
 * location returns its coordinates to the calling activity, and tapping its type opens LsrDisplay
 * through ShowLsrPopup. resetAlignment sizes the header buttons to the measured column widths.
 */
package com.BradaNex.Tables;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.BradaNex.OnScreenButtons.OnScreenAttributes;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Sql.SqlManager;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The arrays below are index-aligned by row position and are written by the worker thread in
 * FillDataThread and read by the UI click handlers created in AddRow.
 */
public class LsrTable extends Activity {

  Button b_location;
  Button b_time;
  Button b_type;
  /**
   * Coordinates of each report, indexed by row position like lsrarray; the location click handler
   * in AddRow reads from here.
   */
  Location[] lsrlocation;
  LinearLayout.LayoutParams tableRowParams;
  // SQL data
  private SqlManager sql;
  /**
   * Column of the previous fill; starting empty means the first FillData call never counts as a
   * repeat of the same column.
   */
  String lastsort = "";
  /**
   * Current sort direction, true meaning DESC; FillDataThread sets or toggles it before each
   * query.
   */
  boolean inverted = false;
  // the Location class needs a non-nil string for the constructor
  Location destinationLocation = new Location("");

  /**
   * Maps row position to the report's itemNumber; it is null when the query found no reports,
   * which the type click handlers check before indexing.
   */
  int[] lsrarray = null;
  /**
   * Row count of the last query; resetAlignment does nothing while it is zero, since only the
   * placeholder row is shown.
   */
  private int lsrCount;
  /**
   * Age limit in hours for listed reports, read from the EXPIRY extra with a default of 6.
   */
  public int lsr_expiration_time;
  private static final boolean verbose = false;
  /**
   * Row views of the current fill, one per report or a single placeholder.
   */
  LinearLayout[] tr;

  LinearLayout tl;

  // explicitly setting the width of each column
  private int[] widths;

  /**
   * Alternates with each added row to stripe the backgrounds; every header click resets it to
   * false so a refill starts with tableBackground2.
   */
  private boolean bgcolortoggle;
  /**
   * Display width in pixels taken in onCreate; resetAlignment stretches the header buttons to fill
   * it.
   */
  private int width;

  private String mLogTag = LsrTable.class.getSimpleName();
  /**
   * Progress dialog shown while the table is being populated.
   */
  private ProgressDialog spinnerDialog;

  View.OnClickListener ocl;
  private int height;

  /**
   * Builds the shared row params once, with 10-pixel margins on every side; AddRow and UpdateUI
   * apply this same instance to every row.
   */
  public LsrTable() {
    int leftMargin = 10;
    int topMargin = 10;
    int rightMargin = 10;
    int bottomMargin = 10;
    tableRowParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    tableRowParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
  }

  /**
   * Offers two actions for row position id: the positive button returns the coordinates held in
   * destinationLocation to the caller, the negative one opens the detail screen for lsrarray[id].
   * An id of -1, the placeholder row's index, only logs a warning.
   */
  private void UserSelection(final int id) {
    final int selectedEntry = id;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.storm_report);
    builder.setIcon(R.drawable.rdaicon);
    builder.setPositiveButton(R.string.display_on_map, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (selectedEntry == -1) {
          Log.w(mLogTag, "Invalid ID returned");
        } else {
          showExitToast();
          exitToRda(destinationLocation.getLatitude(), destinationLocation.getLongitude());
        }
      }
    });
    builder.setNegativeButton(R.string.display_product, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (selectedEntry == -1) {
          Log.w(mLogTag, "Invalid ID returned");
        } else {
          if (lsrarray != null) {
            ShowLsrPopup(lsrarray[selectedEntry]);
          }
        }
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Looks up the report by itemNumber, passed as a bound argument, and starts LsrDisplay with its
   * fields as extras; one activity starts per matching row, and none if no row matches.
   */
  private void ShowLsrPopup(int id) {
    String query =
        String.format(Locale.US, "SELECT * FROM LSR where itemNumber = ?;", Integer.valueOf(id));

    Cursor cur = sql.db.rawQuery(query, new String[] {String.format(Locale.US, "%d", id)});
    while (cur.moveToNext()) {
      try {
        String state = cur.getString(cur.getColumnIndex("state"));
        String city = cur.getString(cur.getColumnIndex("city"));
        String county = cur.getString(cur.getColumnIndex("county"));
        String type = cur.getString(cur.getColumnIndex("type"));
        String remarks = cur.getString(cur.getColumnIndex("remarks"));
        String mag = cur.getString(cur.getColumnIndex("magnitude"));
        long time = cur.getLong(cur.getColumnIndex("issueEpoch"));
        double lat = cur.getDouble(cur.getColumnIndex("lat"));
        double lon = cur.getDouble(cur.getColumnIndex("lon"));
        Format formatter = new SimpleDateFormat("dd MMM yyyy HH:mm z ", Locale.US);
        // Same seconds-to-milliseconds step as in FillDataThread, but the pattern adds the year
        // and drops the line break for the detail screen.
        String s = formatter.format(1000 * time);
        Intent intent = new Intent();
        intent.putExtra("time", s);
        intent.putExtra("city", city);
        intent.putExtra("lat", lat);
        intent.putExtra("lon", lon);
        intent.putExtra("state", state);
        intent.putExtra("county", county);
        intent.putExtra("mag", mag);
        intent.putExtra("remarks", remarks);
        intent.putExtra("type", type);
        intent.setClass(LsrTable.this, LsrDisplay.class);
        startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    try {
      cur.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Realigns the header when the window gains or loses focus, by which point the rows have been
   * laid out and report real widths.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    resetAlignment();
  }

  /**
   * The immediate resetAlignment call runs before the new layout, so a one-shot layout listener
   * repeats it once the rotated widths exist.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    resetAlignment();

    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int x = size.x;
    int y = size.y;

    final View view = findViewById(R.id.ScrollViewTable);
    ViewTreeObserver vto = view.getViewTreeObserver();
    // Realigns after the next layout pass, once the new orientation's widths are available.
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Removed first so the listener fires only once per configuration change rather than on
        // every later layout pass.
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        resetAlignment();
      }
    });

  }

  /**
   * Copies the measured widths of the row columns onto the three header buttons so the headings
   * line up with the data beneath them.
   */
  private void resetAlignment() {
    if (lsrCount > 0) {
      LinearLayout tl_header = (LinearLayout) findViewById(R.id.lsrtableheader);

      // widths is recreated for every row, so after the loop it holds the column widths of the
      // last row.
      int numRecords = tl_header.getChildCount();
      for (int j = 0; j < numRecords; j++) {
        LinearLayout row = (LinearLayout) tl_header.getChildAt(j);
        int colcount = row.getChildCount();
        widths = new int[colcount];

        for (int i = 0; i < colcount; i++) {
          View col = row.getChildAt(i);
          widths[i] = the_max(col.getWidth(), widths[i]);
        }
      }

      // Each row holds four views in UpdateUI's order: time, icon, type, location; so the time
      // button spans column 0, the type button spans icon plus type, and the location button spans
      // column 3.
      if (widths.length == 4) {
        int height = b_time.getHeight();
        b_time.setLayoutParams(new LinearLayout.LayoutParams(widths[0], height));
        b_type.setLayoutParams(new LinearLayout.LayoutParams(widths[1] + widths[2], height));

        // If there is extra space, assign it to the location column
        int sumwidth = widths[0] + widths[1] + widths[2] + widths[3];
        // For a 1080-pixel display and widths 200, 60, 300, 400 the sum is 960, so widths[3]
        // becomes 1080 - 560 = 520 and the buttons fill the screen.
        if (sumwidth < width) {
          widths[3] = width - (widths[0] + widths[1] + widths[2]);
        }
        b_location.setLayoutParams(new LinearLayout.LayoutParams(widths[3], height));
      } else {
        Log.e(mLogTag, "How did we get this number of elements? " + widths.length);
      }
    }
  }

  /**
   * @see Activity#onCreate
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lsrlist);
    // The spinner stays up until TablePopulator.onPostExecute cancels it after the first fill.
    ShowSpinner(getString(R.string.gathering_data));

    Intent intent = getIntent();

    lsr_expiration_time = intent.getIntExtra("EXPIRY", 6);

    Display display = getWindowManager().getDefaultDisplay();
    width = display.getWidth();
    height = display.getHeight();

    b_location = (Button) findViewById(R.id.b_location);
    b_type = (Button) findViewById(R.id.b_lsrtype);
    b_time = (Button) findViewById(R.id.b_time);
    setTitle(R.string.local_storm_reports);

    sql = new SqlManager(this);
    // Starts with newest reports first; the button handlers below only refill and do not show the
    // spinner again.
    FillData("issueEpoch");

    b_location.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        bgcolortoggle = false;
        // Rows must be removed before the refill, because FillDataThread appends to the existing
        // layout.
        ClearTable();
        FillData("location");

      }
    });

    b_type.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        bgcolortoggle = false;
        ClearTable();
        FillData("type");

      }
    });

    b_time.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        bgcolortoggle = false;
        ClearTable();
        FillData("issueEpoch");
      }
    });
  }

  @Override
  public void onBackPressed() {
    // Closes the database before finishing; no result is set, so the caller gets the default
    // canceled result instead of coordinates.
    if (sql != null) {
      sql.closeDb();
    }
    finish();
  }

  private int the_max(int a, int b) {
    if (a < b) {
      return (b);
    } else {
      return (a);
    }
  }

  /**
   * The cast holds because FillDataThread only creates TableRow instances as rows. Each row's
   * children are removed, then the rows themselves.
   */
  private void ClearTable() {
    LinearLayout tl = (LinearLayout) findViewById(R.id.lsrtableheader);
    for (int i = 0; i < tl.getChildCount(); i++) {
      TableRow row = (TableRow) tl.getChildAt(i);
      row.removeAllViews();
    }
    tl.removeAllViews();
  }

  /**
   * Each call needs a new task, since an AsyncTask instance can execute only once.
   */
  private void FillData(String order) {
    TablePopulator oct = new TablePopulator();
    oct.execute(order);
  }

  /**
   * Runs on the TablePopulator worker thread: it queries and builds row views here but leaves
   * attaching them to UpdateUI on the UI thread.
   */
  private void FillDataThread(String order) {
    // First fill with issueEpoch: lastsort is empty, so inverted becomes true and the query sorts
    // DESC; tapping time again flips it to false (ASC). Switching to type or location starts ASC
    // and a second tap gives DESC.
    if (lastsort.equals(order)) {
      // Invert the order if the same column is selected again
      inverted = !inverted;
    } else if (order.equals("issueEpoch")) {
      // We always display times in newest first
      inverted = true;
    } else {
      inverted = false;
    }

    // Cutoff in epoch seconds: with the default 6 hours it is now minus 21,600 s, and only reports
    // issued after it are listed.
    long expiryepoch = (System.currentTimeMillis() / 1000) - (lsr_expiration_time * 3600);
    // Stored before the query runs, so the next call detects a repeated column even if this query
    // fails.
    lastsort = order;
    try {

      String query;
      // Location sorts by state, then county, then city, matching how the location text is built;
      // other orders name a single column, which here comes only from the fixed strings passed by
      // onCreate and the buttons.
      if (order.equals("location")) {
        if (inverted) {
          query =
              String.format(Locale.US,
                  "SELECT * FROM LSR where issueEpoch > %d ORDER BY state DESC,county DESC,city DESC;",
                  expiryepoch, order);
        } else {
          query =
              String.format(Locale.US,
                  "SELECT * FROM LSR where issueEpoch > %d ORDER BY state ASC,county ASC,city ASC;",
                  expiryepoch, order);
        }
      } else {
        if (inverted) {
          query =
              String
                  .format(Locale.US,
                      "SELECT * FROM LSR where issueEpoch > %d ORDER BY %s DESC;",
                      expiryepoch,
                      order);
        } else {
          query =
              String.format(Locale.US,
                  "SELECT * FROM LSR where issueEpoch > %d ORDER BY %s ASC;",
                  expiryepoch,
                  order);
        }
      }

      Log.d(mLogTag, (query + "  (" + lsr_expiration_time + ")"));

      // Open a cursor and get the data
      Cursor cur = sql.db.rawQuery(query, new String[0]);

      // The count sizes the index-aligned arrays before the cursor is walked.
      lsrCount = cur.getCount();

      // Used to keep track of which LSR we got
      lsrarray = new int[lsrCount];

      // The rows are added to this layout
      tl = (LinearLayout) findViewById(R.id.lsrtableheader);

      // With no reports a single placeholder row is added with index -1, which AddRow leaves
      // without click listeners.
      if (lsrCount == 0) {
        TableRow trs = new TableRow(this);
        // There are no records
        lsrarray = null;
        tr = new TableRow[1];
        tr[0] = trs;
        // Since I am now painting with LinearLayouts, I need to pass the parent layout
        AddRow(tl, tr[0], "No reports", " ", " ", " ", " ", width, -1);
      } else {
        tr = new TableRow[lsrCount];

        // Lets keep track of the location objects
        lsrlocation = new Location[lsrCount];

        int count = 0;
        while (cur.moveToNext()) {
          TableRow trs = new TableRow(this);
          tr[count] = trs;
          Location locs = new Location("");
          lsrlocation[count] = locs;
          // Location text puts state and county on the first line and city on the second.
          String location = cur.getString(cur.getColumnIndex("state"));
          location += " " + cur.getString(cur.getColumnIndex("county"));
          location += "\n" + cur.getString(cur.getColumnIndex("city")) + " ";
          String type = cur.getString(cur.getColumnIndex("type")) + " ";
          String remarks = cur.getString(cur.getColumnIndex("remarks"));
          String mag = cur.getString(cur.getColumnIndex("magnitude")) + " ";
          long time = cur.getLong(cur.getColumnIndex("issueEpoch"));
          double lat = cur.getDouble(cur.getColumnIndex("lat"));
          double lon = cur.getDouble(cur.getColumnIndex("lon"));
          // The itemNumber stored at this row position lets a type tap fetch the full report
          // later.
          lsrarray[count] = cur.getInt(cur.getColumnIndex("itemNumber"));
          Format formatter = new SimpleDateFormat("dd MMM\nHH:mmz ", Locale.US);
          // Since it is already stored as Unix time (seconds), java values need to be multiplied
          // by 1000
          String s = formatter.format(1000 * time);
          AddRow(tl, tr[count], s, location, type, mag, remarks, width, count);
          lsrlocation[count].setLatitude(lat);
          lsrlocation[count].setLongitude(lon);
          // The row's view id is its position in the arrays.
          tr[count].setId(count);
          count = count + 1;
        }

        try {
          cur.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showExitToast() {
    Toast.makeText(this, "Displaying the report location!", Toast.LENGTH_SHORT).show();

  }

  /**
   * Hands the coordinates back as extras lat and lon with RESULT_OK to the activity that started
   * this one, then closes the table.
   */
  private void exitToRda(double lat, double lon) {
    Intent intent = new Intent();
    intent.putExtra("lat", lat);
    intent.putExtra("lon", lon);
    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * Builds and styles one row's views on the calling thread, then defers attaching them through
   * UpdateUI; count is the row's array index, or -1 for the placeholder.
   */
  private void AddRow(LinearLayout tl, LinearLayout tr, String s, String location, String type,
      String mag, String remarks, int width, int count) {
    tr.setOrientation(LinearLayout.HORIZONTAL);
    tr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    TextView tv0 = new TextView(this); // date/time
    TextView tv2 = new TextView(this); // location
    TextView tv1 = new TextView(this); // Type
    final int itemidx = count;
    tv0.setText(s);
    tv2.setText(location);
    tv1.setText(type);
    ImageView iv1 = new ImageView(this); // Icon

    // The listeners capture only the index, so they read lsrlocation and lsrarray at tap time.
    if (itemidx >= 0) {
      tv2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showExitToast();
          exitToRda(lsrlocation[itemidx].getLatitude(), lsrlocation[itemidx].getLongitude());
        }
      });
    }
    if (itemidx >= 0) {
      tv1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (lsrarray != null) {
            ShowLsrPopup(lsrarray[itemidx]);
          }
        }
      });
    }

    iv1.setImageDrawable(getIconDrawable(type));

    int color;
    // Background striping: consecutive rows alternate between the two table colors, and the toggle
    // advances once per row.
    if (bgcolortoggle) {
      color = OnScreenAttributes.tableBackground1;
    } else {
      color = OnScreenAttributes.tableBackground2;
    }
    bgcolortoggle = !bgcolortoggle;

    tv0.setBackgroundColor(color);
    tv2.setBackgroundColor(color);
    tv1.setBackgroundColor(color);
    iv1.setBackgroundColor(color);

    tv0.setMaxLines(2);
    tv0.setGravity(Gravity.LEFT);
    tv2.setGravity(Gravity.LEFT);
    tv1.setGravity(Gravity.LEFT);

    int textcolor = 0xFFFFFF00;
    tv0.setTextColor(textcolor);
    tv2.setTextColor(textcolor);
    tv1.setTextColor(textcolor);

    tv0.setWidth(0);
    tv2.setWidth(0);
    tv1.setWidth(0);

    tv0.setMinEms(2);

    iv1.setScaleType(ImageView.ScaleType.CENTER);
    tv0.setMaxLines(2);
    tv2.setMaxLines(2);
    tv1.setMaxLines(2);

    // Weights 1, 3 and 2 share the row's spare width among time, location and type; the icon's
    // weight of 0 gives it none of the spare width.
    tv0.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
        TableRow.LayoutParams.MATCH_PARENT, 1.0f));
    tv2.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
        TableRow.LayoutParams.MATCH_PARENT, 3.0f));
    tv1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
        TableRow.LayoutParams.MATCH_PARENT, 2.0f));
    iv1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
        TableRow.LayoutParams.MATCH_PARENT, 0.0f));
    iv1.setAdjustViewBounds(true);

    tv0.setPadding(5, 5, 5, 5);
    iv1.setPadding(0, 0, 0, 0);
    tv2.setPadding(5, 5, 5, 5);
    tv1.setPadding(5, 5, 5, 5);

    // Replaces the params set at the top of this method with the shared margin params.
    tr.setLayoutParams(tableRowParams);
    UpdateUI(tl, tr, tv0, tv2, tv1, iv1);
  }

  /**
   * Views may only be attached on the UI thread, so the adds are posted there; the child order
   * time, icon, type, location is what resetAlignment's width indexes rely on.
   */
  private void UpdateUI(final LinearLayout tl, final LinearLayout tr, final TextView tv0,
      final TextView tv2, final TextView tv1, final ImageView iv1) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        tr.addView(tv0);
        tr.addView(iv1);
        tr.addView(tv1);
        tr.addView(tv2);

        tl.addView(tr, tableRowParams);

      }
    });

  }

  /**
   * The first match wins, so longer phrases are tested before shorter ones they contain: FLASH
   * FLOOD before FLOOD, HEAVY SNOW before SNOW, NON-TSTM WND GST before TSTM WND GST. A type
   * matching none gets the unknown icon, and the trailing space added in FillDataThread does not
   * affect contains.
   */
  private Drawable getIconDrawable(String type) {
    Drawable icon;
    if (type.contains("TORNADO")) {
      icon = getResources().getDrawable(R.drawable.ic_tornadolsr);
    } else if (type.contains("FUNNEL")) {
      icon = getResources().getDrawable(R.drawable.ic_funnelcloud);
    } else if (type.contains("WATER SPOUT")) {
      icon = getResources().getDrawable(R.drawable.ic_waterspout);
    } else if (type.contains("FLASH FLOOD")) {
      icon = getResources().getDrawable(R.drawable.ic_flashflood);
    } else if (type.contains("FLOOD")) {
      icon = getResources().getDrawable(R.drawable.ic_flooding);
    } else if (type.contains("AVALANCHE")) {
      icon = getResources().getDrawable(R.drawable.ic_avalanche);
    } else if (type.contains("RIP CURRENT")) {
      icon = getResources().getDrawable(R.drawable.ic_ripcurrents);
    } else if (type.contains("NON-TSTM WND GST")) {
      icon = getResources().getDrawable(R.drawable.ic_nonthunderstormwindgust);
    } else if (type.contains("NON-TSTM WND DMG")) {
      icon = getResources().getDrawable(R.drawable.ic_nonthunderstormwinddamage);
    } else if (type.contains("HIGH SUST")) {
      icon = getResources().getDrawable(R.drawable.ic_highsustainedwinds);
    } else if (type.contains("TSTM WND GST")) {
      icon = getResources().getDrawable(R.drawable.ic_thunderstormwindgust);
    } else if (type.contains("TSTM WND DMG")) {
      icon = getResources().getDrawable(R.drawable.ic_thunderstormwinddamage);
    } else if (type.contains("HAIL")) {
      icon = getResources().getDrawable(R.drawable.ic_hail);
    } else if (type.contains("TROPICAL STORM")) {
      icon = getResources().getDrawable(R.drawable.ic_tropicalstorm);
    } else if (type.contains("HURRICANE")) {
      icon = getResources().getDrawable(R.drawable.ic_hurricane);
    } else if (type.contains("LIGHTNING")) {
      icon = getResources().getDrawable(R.drawable.ic_lightning);
    } else if (type.contains("HEAVY RAIN")) {
      icon = getResources().getDrawable(R.drawable.ic_heavyrain);
    } else if (type.contains("HEAVY SNOW")) {
      icon = getResources().getDrawable(R.drawable.ic_heavysnow);
    } else if (type.contains("SNOW")) {
      icon = getResources().getDrawable(R.drawable.ic_snow);
    } else if (type.contains("HIGH ASTR TIDES")) {
      icon = getResources().getDrawable(R.drawable.ic_highastrtides);
    } else if (type.contains("MARINE TSTM WIND")) {
      icon = getResources().getDrawable(R.drawable.ic_marinewinds);
    } else if (type.contains("SEICHE")) {
      icon = getResources().getDrawable(R.drawable.ic_seiche);
    } else if (type.contains("DOWNBURST")) {
      icon = getResources().getDrawable(R.drawable.ic_downburst);
    } else if (type.contains("MICROBURST")) {
      icon = getResources().getDrawable(R.drawable.ic_downburst);
    } else if (type.contains("STORM SURGE")) {
      icon = getResources().getDrawable(R.drawable.ic_stormssurge);
    } else if (type.contains("HIGH SURF")) {
      icon = getResources().getDrawable(R.drawable.ic_highsurf);
    } else if (type.contains("SNEAKER WAVE")) {
      icon = getResources().getDrawable(R.drawable.ic_highsurf);
    } else if (type.contains("BLIZZARD")) {
      icon = getResources().getDrawable(R.drawable.ic_blizzard);
    } else if (type.contains("DROUGHT")) {
      icon = getResources().getDrawable(R.drawable.ic_drought);
    } else if (type.contains("EXCESSIVE HEAT")) {
      icon = getResources().getDrawable(R.drawable.ic_excessiveheat);
    } else if (type.contains("EXTR WIND CHILL")) {
      icon = getResources().getDrawable(R.drawable.ic_extremewindchill);
    } else if (type.contains("EXTREME COLD")) {
      icon = getResources().getDrawable(R.drawable.ic_extremecold);
    } else if (type.contains("FOG")) {
      icon = getResources().getDrawable(R.drawable.ic_fog);
    } else if (type.contains("FREEZE")) {
      icon = getResources().getDrawable(R.drawable.ic_freeze);
    } else if (type.contains("MARINE WINDS")) {
      icon = getResources().getDrawable(R.drawable.ic_marinewinds);
    } else if (type.contains("TSUNAMI")) {
      icon = getResources().getDrawable(R.drawable.ic_seiche);
    } else if (type.contains("SLEET")) {
      icon = getResources().getDrawable(R.drawable.ic_sleet);
    } else if (type.contains("FREEZING RAIN")) {
      icon = getResources().getDrawable(R.drawable.ic_icestorm);
    } else if (type.contains("WILDFIRE")) {
      icon = getResources().getDrawable(R.drawable.ic_wildfire);
    } else if (type.contains("EARTHQUAKE")) {
      icon = getResources().getDrawable(R.drawable.ic_earthquake);
    } else if (type.contains("DUST STORM")) {
      icon = getResources().getDrawable(R.drawable.ic_duststorm);
    } else {
      icon = getResources().getDrawable(R.drawable.ic_unknown);
    }
    return (icon);
  }

  /**
   * Every test runs and the last match wins: "FLASH FLOOD" gets the FLOOD color, "MARINE TSTM
   * WIND" the WIND color, "EXCESSIVE HEAT" the HEAT color; a type matching nothing keeps the
   * default.
   */
  private int GetTextColor(String type) {
    int textcolor = 0xFFAAAAAA;
    if (type.contains("FLOOD")) {
      textcolor = 0xFF0077BB;
    }
    if (type.contains("TORNADO")) {
      textcolor = 0xFFFF0000;
    }
    if (type.contains("FUNNEL")) {
      textcolor = 0xFFFF0000;
    }
    if (type.contains("SPOUT")) {
      textcolor = 0xFFFF0000;
    }
    if (type.contains("RAIN")) {
      textcolor = 0xFF0077BB;
    }
    if (type.contains("HAIL")) {
      textcolor = 0xFF00FF00;
    }
    if (type.contains("WIND")) {
      textcolor = 0xFF0000FF;
    }
    if (type.contains("WND")) {
      textcolor = 0xFF0000FF;
    }
    if (type.contains("HEAT")) {
      textcolor = 0xFFFF8C00;
    }

    return (textcolor);
  }

  /**
   * Creates the dialog only if none exists, so repeated calls keep one dialog; failures are logged
   * instead of thrown.
   */
  private void ShowSpinner(String text) {
    try {
      if (spinnerDialog == null) {
        spinnerDialog = ProgressDialog.show(this, "PYKL3 Radar", text, true);
      }
      spinnerDialog.setIcon(R.drawable.rdaicon);
    } catch (Exception e) {
      Log.e(mLogTag, "Exception trying to start the Spinner");
      e.printStackTrace();
    }
  }

  /**
   * Clears the reference so a later ShowSpinner builds a fresh dialog; with no dialog present it
   * does nothing.
   */
  private void CancelSpinner() {
    try {
      if (spinnerDialog != null) {
        spinnerDialog.cancel();
        spinnerDialog = null;
      }
    } catch (Exception e) {
      Log.e(mLogTag, "Exception trying to cencell the Spinner");
      e.printStackTrace();
    }
  }

  /**
   * params[0] is the sort column; doInBackground runs FillDataThread on a worker thread and
   * onPostExecute, on the UI thread, dismisses the spinner.
   */
  public class TablePopulator extends AsyncTask<String, Object, Object> {

    @Override
    protected void onPostExecute(Object result) {
      CancelSpinner();
      super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(String... params) {
      // A named thread is easier to pick out in logs and thread lists.
      Thread.currentThread().setName("LsrTable Table Populate");
      FillDataThread(params[0]);
      return null;
    }

  }
}
