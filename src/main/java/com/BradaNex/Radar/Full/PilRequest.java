/*
 * Lets the user build or pick a text product identifier (PIL) and opens the matching web page in
 * PYKL3WebView. onCreate reads wfo.txt and products.txt from filepath into lists, and
 * SetUpSpinners fills the site and product spinners from them. A spinner selection puts the first
 * three characters of each chosen entry into the edit box, as product followed by site. SubmitPil
 * turns a PIL of six or more characters into a URL, using the alternate feed when the intent asks
 * for it and special forms for MTR and TAF prefixes. Favourites are kept uppercased, one per line,
 * in pilfav.txt under path; they can be appended, listed (first ten), removed or deleted.
 */
package com.BradaNex.Radar.Full;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.BradaNex.Internet.PYKL3WebView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PilRequest extends Activity {
	private static final byte UPDATE_LIST = 100;
	EditText textbox;
	
	ArrayList<String> wfoarray = new ArrayList<String>();
	ArrayList<String> productarray = new ArrayList<String>();
	ArrayList<String> nodearray = new ArrayList<String>();	
	String filepath;
	float lat,lon;
	/**
	 * PIL is always rebuilt as PRODUCT followed by SITE.
	 */
	private String path,PIL="",PRODUCT="",SITE="";
	MySelectedListener productSL, siteSL; 
	ArrayAdapter<CharSequence> productadapter, siteadapter;
	private boolean enable_alternate_text_feed; // use MESONET.agron.iastate.edu for backup text feed
	private static final long longPressTime = ViewConfiguration.getLongPressTimeout(); 
	private Spinner product,site;
	   
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pilrequest);

		// All inputs come from intent extras under the com.BradaNex.Radar prefix; alttext defaults
		// to false.
		Intent i = getIntent();
		lat = i.getFloatExtra("com.BradaNex.Radar.lat",0.0f);
		lon = i.getFloatExtra("com.BradaNex.Radar.lon",0.0f);
		filepath = i.getStringExtra("com.BradaNex.Radar.filepath");
		enable_alternate_text_feed = i.getBooleanExtra("com.BradaNex.Radar.alttext", false);
		path = i.getStringExtra("com.BradaNex.Radar.path");
		lat=34.0f;
		lon=-102.0f;
		textbox = (EditText)findViewById(R.id.pilbox);
		
		Button button = (Button)findViewById(R.id.pilsubmit);
		button.setOnClickListener(pilSubmitListener); 
		
		Button favbutton = (Button)findViewById(R.id.pilfav);
		favbutton.setOnClickListener(pilFavListener); 
		
		Button addfav = (Button)findViewById(R.id.addfav);
		addfav.setOnClickListener(addFavListener);
		
		Button clearfav = (Button)findViewById(R.id.clearfav);
		clearfav.setOnClickListener(clearFavListener);
		
		// Both lists must be loaded before SetUpSpinners reads them.
		LoadWfoList();
		LoadProductList();
		
		productSL = new MySelectedListener();
		siteSL = new MySelectedListener();
		
		SetUpSpinners();
		
		// These calls replace the MySelectedListener instances that SetUpSpinners attached, so
		// selections reach the product and site listeners below.
		product.setOnItemSelectedListener(new ProductSelectedListener());
		site.setOnItemSelectedListener(new SiteSelectedListener());
 		
	}
	
	View.OnClickListener clearFavListener = new View.OnClickListener() 
	{        
		@Override        
		public void onClick(View v)         
		{   
			DeleteFavorites();
		}
	};	
	
	void DeleteFavorites(){
		
		// Deleting favourites needs a confirmation; "No" only cancels the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.PYKL3Theme));
		builder.setMessage("Are you sure you want to delete all favorites?")
		.setCancelable(false)
		.setIcon(R.drawable.rdaicon)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		
				File file = new File(path+"pilfav.txt");
				if(file.exists())file.delete();
				
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.create();
		builder.show();
		
	}

	
	View.OnClickListener addFavListener = new View.OnClickListener() 
	{        
		@Override        
		public void onClick(View v)         
		{   
			String pil = textbox.getText().toString();
			// A PIL under six characters is rejected with a centred toast; otherwise it is
			// appended to the favourites file.
			if(pil.length()<6) {
				Toast toast = Toast.makeText( PilRequest.this, "Invalid PIL length.  Must be 6 or more characters", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show(); }
			else WriteFavoriteToFile(pil);	
		}
	};

	View.OnClickListener pilFavListener = new View.OnClickListener() 
	{       
		@Override        
		public void onClick(View v)         
		{ 
			String pil = textbox.getText().toString();
			// Always ten items; unused slots are empty strings, and choosing one submits "", which
			// SubmitPil ignores.
			final CharSequence[] items = ReadFavoriteFromFile();
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PilRequest.this, R.style.PYKL3Theme));
			builder.setTitle("Select Product");
			builder.setIcon(R.drawable.rdaicon);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String d = items[item].toString();
					textbox.setText(d);
					dialog.dismiss();
					SubmitPil(d);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	View.OnClickListener pilSubmitListener = new View.OnClickListener() 
	{        
		@Override        
		public void onClick(View v)         
		{   
			String pil = textbox.getText().toString();
			SubmitPil(pil);
		}
	};

	void SubmitPil(String pil) {
		// Shorter input is ignored without a message. Example: "ABCDEF" on the default feed sends
		// ABC as the product and DEF as the issuing site; characters past six are dropped there,
		// but the alternate feed gets the whole string.
		if(pil.length()>=6){
			String url="";
			if(enable_alternate_text_feed) {
				url="http://mesonet.agron.iastate.edu/cgi-bin//afos/retrieve.py?pil=";
				url+=pil;
			} else {
				url="https://forecast.weather.gov/product.php?site=NWS&product=";
				url+=pil.substring(0,3);
				url+="&format=txt&glossary=1&issuedby=";
				url+=pil.substring(3,6);
				// The MTR and TAF prefixes replace the default URL with a station query of "k"
				// plus everything after the third character; "MTRXYZ" asks for station kXYZ.
				if(pil.subSequence(0, 3).equals("MTR")) {
					url="https://www.aviationweather.gov/adds/metars/?station_ids=k";
					url+=pil.substring(3);
					url+="&std_trans=translated&chk_metars=on&hoursStr=most+recent+only&submitmet=Submit";
				}
				if(pil.subSequence(0, 3).equals("TAF")) {
					url="https://www.aviationweather.gov/adds/metars/?station_ids=k";
					url+=pil.substring(3);
					url+="&std_trans=standard&chk_metars=on&chk_tafs=on&hoursStr=most+recent+only&submitmet=Submit";
				}
			}
			ShowUrl(url);
		}
	}
	
	public void PopulateEditBox() {
		PIL = PRODUCT + SITE;
		textbox.setText(PIL);
	}
	
	/**
	 * Returns true on failure and false on success; each line is stored unchanged and an
	 * unreadable file leaves the list empty.
	 */
	private boolean LoadWfoList() { // wfo.txt
		FileInputStream fstream = null;
		DataInputStream in = null;
		BufferedReader br = null;
		String fname = filepath+"wfo.txt";
		try {
			fstream = new FileInputStream(fname);
			in = new DataInputStream(fstream);
			br = new BufferedReader(new InputStreamReader(in),8192);     	
			String strLine;
			while ((strLine = br.readLine()) != null)   {
				wfoarray.add(strLine);
			}
			in.close();
			fstream.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}

	/**
	 * Same contract as LoadWfoList, for products.txt.
	 */
	private boolean LoadProductList() {
		FileInputStream  fstream=null;
		DataInputStream in = null;
		BufferedReader br = null;
		String fname = filepath+"products.txt";
		try {
			fstream = new FileInputStream(fname);
			in = new DataInputStream(fstream);
			br = new BufferedReader(new InputStreamReader(in),8192);    	 
			String strLine;
			while ((strLine = br.readLine()) != null)   {
				productarray.add(strLine);
			}
			in.close();
			fstream.close();
			br.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}

	private boolean SetUpSpinners() {
		site = (Spinner) findViewById(R.id.sitespin);
		siteadapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		siteadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		site.setAdapter(siteadapter);
		siteadapter.clear();
		for (int idx=0; idx < wfoarray.size(); idx++){
			// Each site line needs at least 8 characters; characters 4 to 7 are skipped, so
			// "ABCD1234Name" becomes "ABCDName". Entries of five characters or fewer are left out.
			String textline = wfoarray.get(idx).substring(0,4) + wfoarray.get(idx).substring(8);
			if(textline.length()>5) {
				siteadapter.add(textline.trim());	
			}
		}
		site.setOnItemSelectedListener(siteSL);

		product = (Spinner) findViewById(R.id.productspin);
		productadapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		productadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		product.setAdapter(productadapter);
		productadapter.clear();
		for (int idx=0; idx < productarray.size(); idx++) {
			String textline = productarray.get(idx);
			// Product lines of five characters or fewer are left out; the rest are trimmed.
			if(textline.length()>5) {
				productadapter.add(textline.trim());
			}
		}
		product.setOnItemSelectedListener(productSL);
		return false;
	}
	
	public void ShowUrl(String url)
	{
		// The URL reaches the web view as the "com.BradaNex.Radar.webview.url" extra.
		Intent urlActivity = new Intent(this,PYKL3WebView.class);
		urlActivity.setClass(this, PYKL3WebView.class);
		urlActivity.putExtra("com.BradaNex.Radar.webview.url", url);
		Log.d("WEBVIEW", "Webview startActivity>"+url);
	    startActivity(urlActivity);
	}
	
	public void WriteFavoriteToFile(String fav) 
	{
		FileWriter fstream=null;
		try {
			// Opens in append mode, so the file is created if it is missing and existing
			// favourites are kept.
			fstream = new FileWriter(path + "pilfav.txt",true);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		BufferedWriter out = new BufferedWriter(fstream);
		try {
			// Favourites are stored uppercased and terminated by a newline, one per line.
			out.write(fav.toUpperCase());
			out.write("\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			out.close();
			fstream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public CharSequence[] ReadFavoriteFromFile() 
	{
		// Fixed ten slots prefilled with empty strings; lines past the tenth are read but dropped,
		// and a missing file returns all ten empty.
		CharSequence[] ret = new CharSequence[10];
		ret[0]="";
		ret[1]="";
		ret[2]="";
		ret[3]="";
		ret[4]="";
		ret[5]="";
		ret[6]="";
		ret[7]="";
		ret[8]="";
		ret[9]="";
		int maxLines = ret.length;
		File myFile = new File(path + "pilfav.txt");
		StringBuffer fileContents = new StringBuffer();
		String text;
		StringBuffer fileLine;
		int i=0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(myFile));
			while((text = reader.readLine()) != null) {
				fileContents.append(text).append(System.getProperty("line.separator"));
				fileLine = new StringBuffer(text);
				if(i<maxLines) ret[i]=fileLine;
				i++;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(reader!=null) reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public class SiteSelectedListener implements AdapterView.OnItemSelectedListener{
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
			// Position 0 is ignored and keeps the previous SITE, but the edit box is still
			// refreshed; "ABCDName" yields "ABC".
			if(pos > 0) {
				SITE = parent.getItemAtPosition(pos).toString().substring(0,3);
			}
			PopulateEditBox();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
	
	public class ProductSelectedListener implements AdapterView.OnItemSelectedListener{
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
			// Same rule for the product code: position 0 keeps the previous PRODUCT.
			if(pos > 0) {
				PRODUCT = parent.getItemAtPosition(pos).toString().substring(0,3);
			}
			PopulateEditBox();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
	
	/**
	 * Reads the ten slots, deletes the file, then rewrites the kept entries. Matching is exact and
	 * case-sensitive against the uppercased stored text, and every copy of item is dropped.
	 */
	void RemoveItem(String item) {
		File myFile = new File(path+"pilfav.txt");
		CharSequence[] d = ReadFavoriteFromFile();
		if(myFile.exists())myFile.delete();
		for (int i = 0, len = d.length; i < len; i++) {
			// keep every stored favorite except the removed one
			if(d[i].length()>0 && !item.equals(d[i].toString())) WriteFavoriteToFile(d[i].toString());
		}
	}
	
}
